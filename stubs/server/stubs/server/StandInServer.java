/*
 * Stand-in for the app's server: a small in-memory HTTP server that answers the routes the app
 * calls (routing, configuration, language, resources, editions with page PDFs, articles, favorites,
 * orders, credits, receipts, purchase links, push tokens, the user and a login page that makes one,
 * the splash slideshow, templates, and an echo and a redirect for the network layer), with plain
 * placeholder content and real state kept in memory until reset().
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipOutputStream;

/**
 * Runs on its own (main: port from the arguments or 8790) or from tests (start / stop / reset).
 * The owner of purchases, favorites and push tokens is the user of the bearer token, or else the
 * app id (app_id parameter, then X-App-Id header, then "1").
 * Play receipts (order_verify): any non-empty purchase token that was never used before is
 * accepted for a pending order; a reused or empty token is refused.
 */
public class StandInServer {
    public static final int DEFAULT_PORT = 8790;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String LAST_UPDATE = "1";
    private static final String[] APPS = {"home", "kiosk", "menu", "article", "summary"};
    private static final String[] IMAGES = {"splashscreen", "logo", "topbar.menu", "topbar.close",
            "reader.article", "reader.fluid", "reader.heart", "reader.light_edition", "reader.multimedia",
            "reader.share", "reader.summary", "reader.overlay.overlay_article", "reader.overlay.overlay_file",
            "reader.overlay.overlay_goto", "reader.overlay.overlay_link", "reader.overlay.overlay_photo",
            "reader.overlay.overlay_video", "back"};
    /** Editions: id, title, label, price in credits (0 = free), pages, the page with multimedia, the page with a fluid version. */
    private static final String[][] EDITIONS = {{"1", "Daily News", "Edition 1", "0", "3", "2", "1"},
            {"2", "Daily News", "Edition 2", "1", "3", "2", "1"}, {"3", "Weekly", "Edition 3", "0", "6", "3", "5"}};
    private static final int LOGIN_CREDITS = 5;

    private static StandInServer instance;
    private static String overlayVisibility = null;

    private static final AtomicInteger ids = new AtomicInteger(1);
    private static final Map<String, Map<String, Object>> users = new HashMap<>();   // token -> user
    private static final Map<String, Set<String>> owned = new HashMap<>();            // owner -> edition ids
    private static final Map<String, Map<String, Map<String, Object>>> favorites = new HashMap<>();
    private static final Map<String, Map<String, String>> orders = new HashMap<>();  // order id -> order
    private static final Set<String> usedReceipts = new HashSet<>();
    private static final List<String> pushTokens = new ArrayList<>();

    private final HttpServer server;
    private final String base;

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StandInServer s = new StandInServer(port);
        System.out.println("Stand-in server listening on " + s.base);
        Thread.currentThread().join();
    }

    // ---- test helpers ----

    /** Starts the server on 127.0.0.1:8790 once; later calls return the running instance. */
    public static synchronized StandInServer start() {
        if (instance == null) {
            try {
                instance = new StandInServer(DEFAULT_PORT);
            } catch (IOException e) {
                throw new IllegalStateException("cannot bind 127.0.0.1:" + DEFAULT_PORT, e);
            }
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance = null;
        }
    }

    /** Clears users, purchases, orders, receipts, favorites, push tokens and the overlay flag. */
    public static synchronized void reset() {
        users.clear();
        owned.clear();
        favorites.clear();
        orders.clear();
        usedReceipts.clear();
        pushTokens.clear();
        overlayVisibility = null;
    }

    public String baseUrl() {
        return base;
    }

    /** Creates a user with that many credits and returns its bearer token. */
    public static synchronized String createUser(String name, int credits) {
        String id = String.valueOf(ids.getAndIncrement());
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", id);
        user.put("externalId", "ext-" + id);
        user.put("name", name);
        user.put("email", name.toLowerCase().replace(' ', '.') + "@example.com");
        user.put("credits", credits);
        String token = "token-" + id + "-" + Long.toHexString(System.nanoTime());
        users.put(token, user);
        return token;
    }

    /** Credits left to the user of that token, or -1 for an unknown token. */
    public static synchronized int credits(String token) {
        Map<String, Object> user = users.get(token);
        return user == null ? -1 : (Integer) user.get("credits");
    }

    /** The push tokens received so far, oldest first. */
    public static synchronized List<String> pushTokens() {
        return new ArrayList<>(pushTokens);
    }

    /** Overlay visibility in the configuration ("all", "android", "ios", "none"); null leaves it out. */
    public static synchronized void setOverlay(String visibility) {
        overlayVisibility = visibility;
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath();
            String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            Object answer;
            synchronized (StandInServer.class) {
                answer = route(ex, parts, p);
            }
            if (answer == null) {
                send(ex, 404, "application/json", json(Map.of("error", "not found")));
            } else if (answer instanceof Reply) {
                Reply r = (Reply) answer;
                r.headers.forEach(ex.getResponseHeaders()::set);
                send(ex, r.status, r.type, r.body);
            } else {
                send(ex, 200, "application/json", json(answer));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "application/json", json(Map.of("error", String.valueOf(e))));
        }
    }

    private Object route(HttpExchange ex, String[] s, Map<String, String> p) {
        String owner = owner(ex, p);
        Map<String, Object> user = user(ex);
        switch (s[0]) {
            case "routing": return Map.of("routes", routes());
            case "configuration": return configuration(p.getOrDefault("overlay", overlayVisibility));
            case "language": return Map.of("lang", "en", "strings", strings());
            case "resources": return resources(p.get("last_update"));
            case "issue": return s.length == 2 ? issue(s[1], owner, user) : null;
            case "articles": return s.length == 2 ? articles(s[1], owner) : null;
            case "favorites": return favorites(s.length > 1 ? s[1] : "", owner, p);
            case "me": return user != null ? user : new Reply(401, "application/json", json(Map.of("error", "unauthorized")));
            case "order": return order(s.length > 1 ? s[1] : "", owner, user, p);
            case "purchase": return s.length != 2 || !s[1].equals("link") ? null : Map.of("status", true, "purchaseLink", base + "page/buy?product="
                    + enc(p.getOrDefault("productId", "")) + "&edition=" + enc(p.getOrDefault("editionId", "")));
            case "push": return push(p);
            case "splash": return splash(p);
            case "apps": return s.length == 2 && Arrays.asList(APPS).contains(s[1].replace(".zip", ""))
                    ? new Reply(200, "application/zip", zip(html(s[1].replace(".zip", "")))) : null;
            case "images": return s.length == 2 && Arrays.asList(IMAGES).contains(s[1].replace(".png", ""))
                    ? new Reply(200, "image/png", png(64, 64, colour(s[1]), Arrays.asList(IMAGES).indexOf(s[1].replace(".png", "")))) : null;
            case "editions": return pageFile(s);
            case "echo": return echo(ex, p);
            case "redirect": return new Reply(302, "text/plain", new byte[0]).header("Location", base + p.getOrDefault("to", ""));
            case "templates": return s.length == 2 && s[1].matches("[a-z0-9_-]+\\.tar\\.gz")
                    ? new Reply(200, "application/gzip", tarGz(s[1].replace(".tar.gz", ""))) : null;
            case "page": return s.length == 2 ? new Reply(200, "text/html; charset=utf-8", page(s[1], p).getBytes(StandardCharsets.UTF_8)) : null;
            default: return null;
        }
    }

    private Map<String, String> routes() {
        Map<String, String> r = new LinkedHashMap<>();
        String[][] names = {{"configuration", "configuration"}, {"language", "language"}, {"resources", "resources"},
                {"issue", "issue/{issue}"}, {"article", "articles/{issue}"}, {"favorites_get", "favorites"},
                {"favorites_add", "favorites/add"}, {"favorites_delete", "favorites/delete"}, {"me", "me"},
                {"order", "order"}, {"order_scale", "order/scale"}, {"order_verify", "order/verify"},
                {"purchase_link", "purchase/link"}, {"push", "push"}};
        for (String[] n : names) {
            r.put(n[0], base + n[1]);
        }
        return r;
    }

    private Map<String, Object> configuration(String overlay) {
        Map<String, Object> theme = new LinkedHashMap<>();
        theme.put("color_primary", "#1E5AA8");
        theme.put("color_status_bar", "#17457F");
        theme.put("color_text_primary", "#222222");
        theme.put("color_button_png", "#FFC107");
        theme.put("color_splashscreen_background", "#FFFFFF");
        theme.put("color_splashscreen_progress", "#1E5AA8");
        theme.put("reader_background", "#333333");
        theme.put("reader_pdf_background", "#FFFFFF");
        theme.put("reader_overlay_alpha", 40);
        String[][] overlayColours = {{"article", "#1E5AA8"}, {"file", "#6B6B6B"}, {"goto", "#2E8B57"}, {"link", "#D2691E"},
                {"news", "#8A2BE2"}, {"photo", "#C71585"}, {"video", "#B22222"}};
        for (String[] c : overlayColours) {
            theme.put("reader_overlay_" + c[0] + "_color", c[1]);
        }
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("start_tab", "home");
        c.put("ga4_android", "1");
        c.put("allow_screenshots", false);
        c.put("theme", theme);
        c.put("tabs", List.of(Map.of("id", "home", "app", "home", "args", Map.of("title", "Home")),
                Map.of("id", "kiosk", "app", "kiosk", "args", Map.of("title", "Kiosk"))));
        c.put("menu", Map.of("app", "menu", "args", Map.of()));
        if (overlay != null && !overlay.isEmpty()) {
            c.put("overlay", Map.of("visibility", overlay, "closable", true, "url", base + "page/overlay"));
        }
        return c;
    }

    private static Map<String, String> strings() {
        Map<String, String> t = new LinkedHashMap<>();
        t.put("action.ok", "OK");
        t.put("action.yes", "Yes");
        t.put("action.no", "No");
        t.put("connection.bar.offline.message", "You are offline");
        t.put("purchase.error.already", "A purchase is already in progress");
        t.put("purchase.error.general", "The purchase could not be completed");
        t.put("purchase.error.webservice", "The store could not be reached");
        t.put("reader.buy_message", "Buy this edition to read it");
        t.put("reader.buy_question", "Do you want to buy this edition?");
        t.put("reader.buy_with_credits", "Do you want to use one credit for this edition?");
        t.put("reader.buy_with_credits_success", "The edition is yours");
        t.put("reader.not_available", "This edition is not available");
        t.put("reader.workstation_message", "This edition cannot be bought here");
        return t;
    }

    /** Everything is listed for a client older than LAST_UPDATE; an up-to-date client gets empty lists. */
    private Map<String, Object> resources(String lastUpdate) {
        boolean upToDate = lastUpdate != null && lastUpdate.matches("[0-9.Ee+]+")
                && Double.parseDouble(lastUpdate) >= Double.parseDouble(LAST_UPDATE);
        List<Map<String, String>> apps = new ArrayList<>();
        List<Map<String, String>> images = new ArrayList<>();
        if (!upToDate) {
            for (String a : APPS) {
                apps.add(Map.of("id", a, "url", base + "apps/" + a + ".zip"));
            }
            for (String i : IMAGES) {
                images.add(Map.of("id", i, "url", base + "images/" + i + ".png"));
            }
        }
        return Map.of("last_update", LAST_UPDATE, "apps", apps, "images", images);
    }

    // ---- editions ----

    private static String[] edition(String id) {
        for (String[] e : EDITIONS) {
            if (e[0].equals(id)) {
                return e;
            }
        }
        return null;
    }

    private static boolean readable(String[] e, String owner) {
        return "0".equals(e[3]) || owned.getOrDefault(owner, Collections.emptySet()).contains(e[0]);
    }

    private Object issue(String id, String owner, Map<String, Object> user) {
        String[] e = edition(id);
        if (e == null) {
            return null;
        }
        boolean readable = readable(e, owner);
        int price = Integer.parseInt(e[3]);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", e[0]);
        r.put("edition_slug", "edition-" + e[0]);
        r.put("title_slug", "daily-news");
        r.put("editionName", e[1]);
        r.put("label", e[2]);
        r.put("isReadable", readable);
        r.put("workstationStatus", true);
        r.put("hasArticles", true);
        r.put("hasCredits", !readable && user != null && (Integer) user.get("credits") >= price);
        r.put("shop", Map.of("id", "edition-" + e[0], "price", price));
        r.put("shareIssueURL", base + "page/share?edition=" + e[0]);
        r.put("shareImageURL", base + "editions/" + e[0] + "/thumbs/1.png");
        r.put("enrichmentURL", "");
        r.put("summary", List.of(
                Map.of("voce", "News", "children", List.of(Map.of("voce", "Front page", "numero_pagina", 1),
                        Map.of("voce", "Politics", "numero_pagina", 2))),
                Map.of("voce", "Sport", "children", List.of(Map.of("voce", "Football", "numero_pagina", 3)))));
        // An edition that cannot be read yet shows only its cover.
        List<Map<String, Object>> pages = new ArrayList<>();
        for (int n = 1; n <= (readable ? Integer.parseInt(e[4]) : 1); n++) {
            Map<String, Object> pg = new LinkedHashMap<>();
            pg.put("number", n);
            pg.put("pdf", base + "editions/" + e[0] + "/pages/" + n + ".pdf");
            pg.put("preview", base + "editions/" + e[0] + "/thumbs/" + n + ".png");
            pg.put("shareLink", base + "page/share?edition=" + e[0] + "&page=" + n);
            boolean multimedia = e[5].equals(String.valueOf(n));
            pg.put("hasMultimedia", multimedia);
            pg.put("urlMultimedia", multimedia ? base + "page/multimedia?edition=" + e[0] : "");
            pg.put("fluidIssueUrl", e[6].equals(String.valueOf(n)) ? base + "page/fluid?edition=" + e[0] + "&page=" + n : "");
            pg.put("enrichments", n == 1 && readable ? enrichments(e[0]) : List.of());
            pages.add(pg);
        }
        r.put("pages", pages);
        return r;
    }

    /** Page 1's enrichments: a web link, a jump to page 3 and an article. Geometry in percent of the page. */
    private List<Map<String, Object>> enrichments(String id) {
        return List.of(
                Map.of("id", "link-1", "type", "link", "action", "web", "x", 10, "y", 10, "width", 40, "height", 10,
                        "iconPosition", Map.of("x", 0, "y", 0), "data", Map.of("url", base + "page/link")),
                Map.of("id", "goto-1", "type", "jumppage", "action", "jumppage", "x", 10, "y", 30, "width", 40, "height", 10,
                        "data", Map.of("id", id, "page", 3)),
                Map.of("id", 101, "type", "article", "action", "article", "x", 10, "y", 50, "width", 80, "height", 20,
                        "iconPosition", Map.of("x", 100, "y", 0), "data", Map.of()));
    }

    private Object articles(String id, String owner) {
        String[] e = edition(id);
        if (e == null) {
            return null;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        if (readable(e, owner)) {
            Object[][] a = {{101, "Front page story", 1}, {102, "Local news", 1}, {103, "Politics today", 2}};
            for (Object[] x : a) {
                list.add(Map.of("id", x[0], "title", x[1], "page", x[2], "edition", e[0],
                        "summary", "Placeholder text of " + x[1].toString().toLowerCase() + ".", "url", base + "page/article?id=" + x[0]));
            }
        }
        return Map.of("articles", list);
    }

    private Object pageFile(String[] s) {
        // editions/<id>/pages/<n>.pdf or editions/<id>/thumbs/<n>.png
        if (s.length != 4 || edition(s[1]) == null || !s[3].matches("[1-9][0-9]*\\.(pdf|png)")) {
            return null;
        }
        int n = Integer.parseInt(s[3].substring(0, s[3].indexOf('.')));
        if (n > Integer.parseInt(edition(s[1])[4])) {
            return null;
        }
        if (s[2].equals("pages") && s[3].endsWith(".pdf")) {
            return new Reply(200, "application/pdf", pdf(edition(s[1])[2] + " - page " + n));
        }
        if (s[2].equals("thumbs") && s[3].endsWith(".png")) {
            return new Reply(200, "image/png", png(100, 140, 0xE0E0E0 - n * 0x101010));
        }
        return null;
    }

    // ---- favorites, orders, push ----

    private Object favorites(String action, String owner, Map<String, String> p) {
        Map<String, Map<String, Object>> list = favorites.computeIfAbsent(owner, k -> new LinkedHashMap<>());
        if (action.isEmpty()) {
            return new ArrayList<>(list.values());
        }
        String editionId = p.get("editionId");
        String page = p.get("page");
        if (editionId == null || editionId.isEmpty() || page == null || !page.matches("[0-9]+")) {
            return Map.of("status", false, "error", "editionId and page are required");
        }
        String key = editionId + "/" + page;
        if (action.equals("add")) {
            String[] e = edition(editionId);
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("id", editionId);
            f.put("page", Integer.parseInt(page));
            f.put("label", e == null ? "" : e[2]);
            f.put("titleHumanReadable", e == null ? "" : e[1]);
            f.put("thumb", e == null ? "" : base + "editions/" + editionId + "/thumbs/" + page + ".png");
            list.put(key, f);
        } else if (action.equals("delete")) {
            list.remove(key);
        } else {
            return null;
        }
        return Map.of("status", true);
    }

    private Object order(String action, String owner, Map<String, Object> user, Map<String, String> p) {
        if (action.isEmpty()) {
            // A new order for a product ("edition-<id>") or an edition id.
            String product = p.getOrDefault("productId", "");
            String[] e = edition(product.startsWith("edition-") ? product.substring(8) : p.getOrDefault("editionId", ""));
            if (e == null || "0".equals(e[3])) {
                return Map.of("status", false, "error", "unknown product");
            }
            String orderId = "order-" + ids.getAndIncrement();
            orders.put(orderId, new HashMap<>(Map.of("owner", owner, "edition", e[0], "state", "pending")));
            return Map.of("status", true, "orderId", orderId, "androidProductId", "edition_" + e[0]);
        }
        if (action.equals("verify")) {
            String receipt = p.getOrDefault("verifyReceipt", "");
            Map<String, String> o = orders.get(p.getOrDefault("orderId", ""));
            if (o == null || !o.get("state").equals("pending")) {
                return Map.of("status", false, "error", "unknown order");
            }
            if (receipt.trim().isEmpty() || usedReceipts.contains(receipt)) {
                return Map.of("status", false, "error", "invalid receipt");
            }
            usedReceipts.add(receipt);
            o.put("state", "paid");
            owned.computeIfAbsent(o.get("owner"), k -> new HashSet<>()).add(o.get("edition"));
            return Map.of("status", true, "orderId", p.get("orderId"), "editionId", o.get("edition"));
        }
        if (action.equals("scale")) {
            String[] e = edition(p.getOrDefault("editionId", ""));
            if (user == null || e == null) {
                return Map.of("status", false, "error", user == null ? "login required" : "unknown edition");
            }
            int credits = (Integer) user.get("credits");
            if (!readable(e, owner)) {
                int price = Integer.parseInt(e[3]);
                if (credits < price) {
                    return Map.of("status", false, "error", "not enough credits", "credits", credits);
                }
                credits -= price;
                user.put("credits", credits);
                owned.computeIfAbsent(owner, k -> new HashSet<>()).add(e[0]);
            }
            return Map.of("status", true, "editionId", e[0], "credits", credits);
        }
        return null;
    }

    /** The splash slideshow's elements: count images with a title, the last broken of them missing (404). */
    private Object splash(Map<String, String> p) {
        int count = Math.min(Integer.parseInt(p.getOrDefault("count", "6")), IMAGES.length);
        int broken = Integer.parseInt(p.getOrDefault("broken", "0"));
        List<Map<String, String>> elements = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String image = i < count - broken ? IMAGES[i] : "missing-" + i;
            elements.add(Map.of("url", base + "images/" + image + ".png", "title", "Image " + (i + 1)));
        }
        return Map.of("response", Map.of("elements", elements));
    }

    private Object push(Map<String, String> p) {
        String token = p.get("token");
        if (token == null || token.isEmpty()) {
            return Map.of("status", false, "error", "token is required");
        }
        pushTokens.add(token);
        return Map.of("status", true);
    }

    /** Echoes the method, raw query and body, and headers (names in lower case); "setcookie" is sent back as Set-Cookie. */
    private static Object echo(HttpExchange ex, Map<String, String> p) {
        Map<String, String> headers = new TreeMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), String.join(",", v)));
        String query = ex.getRequestURI().getRawQuery();
        Reply r = new Reply(200, "application/json", json(Map.of("method", ex.getRequestMethod(),
                "query", query == null ? "" : query, "body", ex.getAttribute("body"), "headers", headers)));
        return p.containsKey("setcookie") ? r.header("Set-Cookie", p.get("setcookie")) : r;
    }

    // ---- request helpers ----

    private static Map<String, Object> user(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return null;
        }
        return users.get(auth.substring(7).trim());
    }

    private static String owner(HttpExchange ex, Map<String, String> p) {
        Map<String, Object> user = user(ex);
        if (user != null) {
            return "user:" + user.get("id");
        }
        String app = p.get("app_id");
        if (app == null || app.isEmpty()) {
            app = ex.getRequestHeaders().getFirst("X-App-Id");
        }
        return "app:" + (app == null || app.isEmpty() ? "1" : app);
    }

    /** Query parameters merged with a form-encoded or JSON object body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        ex.setAttribute("body", body);
        if (body.startsWith("{")) {
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            for (Map.Entry<String, JsonElement> en : o.entrySet()) {
                JsonElement v = en.getValue();
                p.put(en.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        } else {
            parseForm(body, p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            p.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] json(Object o) {
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    // ---- placeholder content ----

    /** The web apps' index.html; they call the app through the window.app bridge. */
    private String html(String app) {
        StringBuilder b = new StringBuilder();
        switch (app) {
            case "home":
                b.append("<h1>Home</h1><p><a href=\"#\" onclick=\"app.changeTab('kiosk')\">Open the kiosk</a></p>")
                        .append("<p><a href=\"#\" onclick=\"app.showMenu()\">Menu</a></p>")
                        .append("<p><a href=\"").append(base).append("page/login\">Log in</a></p>");
                break;
            case "kiosk":
                b.append("<h1>Kiosk</h1><ul>");
                for (String[] e : EDITIONS) {
                    b.append("<li><a href=\"#\" onclick=\"app.openEdition('").append(e[0]).append("', 0)\">")
                            .append(e[1]).append(" - ").append(e[2]).append("</a></li>");
                }
                b.append("</ul><p><a href=\"#\" onclick=\"app.changeMainTab()\">Home</a></p>");
                break;
            case "menu":
                b.append("<h2>Menu</h2><ul>")
                        .append("<li><a href=\"#\" onclick=\"app.changeTab('home')\">Home</a></li>")
                        .append("<li><a href=\"#\" onclick=\"app.changeTab('kiosk')\">Kiosk</a></li>")
                        .append("</ul><p><a href=\"#\" onclick=\"app.hideMenu()\">Close</a></p>");
                break;
            default:
                b.append("<h1>").append(Character.toUpperCase(app.charAt(0))).append(app.substring(1)).append("</h1>")
                        .append("<p>Placeholder text.</p><p><a href=\"#\" onclick=\"app.close()\">Close</a></p>");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + app + "</title></head><body>" + b + "</body></html>";
    }

    /**
     * Plain web pages: overlay, link, buy, share, multimedia, fluid, article, and login, whose form
     * creates a user with LOGIN_CREDITS credits and hands its token to the app.
     */
    private static String page(String name, Map<String, String> p) {
        String body = "<h1>" + name + "</h1><p>Placeholder page.</p>";
        String user = p.getOrDefault("name", "").trim();
        if (name.equals("login") && user.isEmpty()) {
            body = "<h1>Log in</h1><form method=\"post\"><input name=\"name\" placeholder=\"Name\"> <button>Log in</button></form>";
        } else if (name.equals("login")) {
            body = "<h1>Welcome, " + escape(user) + "</h1><script>app.login(\"" + createUser(user, LOGIN_CREDITS) + "\");</script>";
        } else if (name.equals("overlay")) {
            body = "<h1>Notice</h1><p><a href=\"http://127.0.0.1/page/link\">Read more</a></p>";
        } else if (name.equals("buy")) {
            body = "<h1>Buy</h1><p>Product " + escape(p.getOrDefault("product", "")) + ", edition "
                    + escape(p.getOrDefault("edition", "")) + ".</p>";
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body>" + body + "</body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] zip(String indexHtml) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                z.putNextEntry(new ZipEntry("index.html"));
                z.write(indexHtml.getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A template: index.html (the placeholder page of that name) and css/style.css. */
    private byte[] tarGz(String name) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (TarArchiveOutputStream t = new TarArchiveOutputStream(new GZIPOutputStream(out))) {
                String[][] files = {{"index.html", html(name)}, {"css/style.css", "h1 { color: #1E5AA8; }"}};
                for (String[] f : files) {
                    byte[] b = f[1].getBytes(StandardCharsets.UTF_8);
                    TarArchiveEntry e = new TarArchiveEntry(f[0]);
                    e.setSize(b.length);
                    t.putArchiveEntry(e);
                    t.write(b);
                    t.closeArchiveEntry();
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One colour per image id. */
    private static int colour(String file) {
        int[] palette = {0x1E5AA8, 0xD2691E, 0x2E8B57, 0x8A2BE2, 0xB22222, 0x6B6B6B, 0xC71585, 0x17457F, 0xDAA520};
        return palette[Math.floorMod(file.hashCode(), palette.length)];
    }

    /** A solid-colour PNG. */
    static byte[] png(int w, int h, int rgb) {
        return png(w, h, rgb, 0);
    }

    /**
     * A PNG of one solid shape, transparent around it, so that icons tinted alike stay told apart:
     * 0 square, 1 disc, 2 triangle, 3 diamond, 4 bar, 5 column, 6 ring, 7 cross.
     */
    static byte[] png(int w, int h, int rgb, int shape) {
        byte[] raw = new byte[h * (1 + w * 4)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;   // filter: none
            for (int x = 0; x < w; x++) {
                double u = (x + 0.5) / w * 2 - 1, v = (y + 0.5) / h * 2 - 1, r = u * u + v * v;
                boolean in;
                switch (shape % 8) {
                    case 1: in = r <= 0.8; break;
                    case 2: in = v >= -0.8 && Math.abs(u) <= (v + 0.8) * 0.55; break;
                    case 3: in = Math.abs(u) + Math.abs(v) <= 0.9; break;
                    case 4: in = Math.abs(v) <= 0.3; break;
                    case 5: in = Math.abs(u) <= 0.3; break;
                    case 6: in = r >= 0.35 && r <= 0.85; break;
                    case 7: in = Math.abs(u) <= 0.25 || Math.abs(v) <= 0.25; break;
                    default: in = true;
                }
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
                raw[i++] = (byte) (in ? 255 : 0);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] ihdr = {0, 0, 0, 0, 0, 0, 0, 0, 8, 6, 0, 0, 0};  // 8-bit RGBA
        putInt(ihdr, 0, w);
        putInt(ihdr, 4, h);
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.writeBytes(len);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.writeBytes(c);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    /** A valid one-page A4 PDF showing one line of text. */
    static byte[] pdf(String text) {
        String t = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 24 Tf 72 760 Td (" + t + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = b.length();
            b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) {
            b.append(String.format("%010d 00000 n \n", o));
        }
        b.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
