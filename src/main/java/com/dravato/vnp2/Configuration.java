/*
 * Holds the server's routing and configuration in one shared instance and turns them into URLs,
 * tabs, controllers, translations and theme values. Every load goes through getJson, which answers
 * null when offline or on failure. Each loader then falls back to the text Versioning stored from
 * the last good answer. The routing must come first: the other loaders look up their URLs through
 * url(), and getJson answers null without a URL. Before getAppRoutingInfo or a cached
 * loadConfiguration, those loaders therefore yield only stored data or false.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import manage.ApiUtils;
import manage.Resources;
import manage.UserData;
import manage.Utility;
import manage.Versioning;
import manage.manageLanguage;
import manage.connection.ClientRest;
import manage.connection.NSURLConnection;
import manage.network.NetworkChangeReceiver;
import manage.server.GsonWrapper;

import org.apache.commons.lang3.StringUtils;

/**
 * The app's setup from its server: the routing (the URL of every call), the configuration (start
 * tab, tabs, menu, theme, overlay and flags), the translations and the resources. Routing and
 * configuration are kept in Versioning, so the app starts offline with what it last received.
 */
public class Configuration {

    /**
     * The single instance every screen reads. Its fields are filled only by the load methods, so
     * they stay null or empty until one has run.
     */
    public static Configuration shared = new Configuration();

    /**
     * Versioning keys under which the raw JSON text of the last good answer is kept; stored reads
     * them back.
     */
    private static final String ROUTING_KEY = "configuration_routing";
    private static final String CONFIGURATION_KEY = "configuration_data";

    /**
     * Theme values by key. Colours are held as "#RRGGBB", the form Theme.color parses.
     */
    public Map theme = new HashMap();
    /**
     * The "overlay" entry of the configuration, null when none is configured.
     */
    public Map overlay;
    /**
     * The app's id on the server, the app_id setting. Set by refreshHeaders.
     */
    public String appId;

    /**
     * The "routes" map of the routing answer, from name to URL template. It stays null until a
     * routing with routes has been received or read from storage.
     */
    private Map routes;
    /**
     * The whole configuration map as last applied. apply replaces it only with a non-null map, so
     * a failed load leaves the previous one in place.
     */
    private Map configuration;

    /**
     * A top-level value of the configuration as text, null when absent.
     */
    public String get(String key) {
        if (configuration == null) {
            return null;
        }
        return ApiUtils.getString(configuration.get(key));
    }

    /**
     * The "tabs" list of the configuration, empty when none was received.
     */
    public ArrayList getTabs() {
        // Each element is treated as a Map, as the casts in getTab and MenuTab show.
        return ApiUtils.array(configuration == null ? null : configuration.get("tabs"));
    }

    /**
     * The entry of the "tabs" list whose id is the given one, or null.
     */
    public Map getTab(String id) {
        if (id == null) {
            return null;
        }
        // Searches in list order, so with duplicate ids the first entry wins.
        for (Object tab : getTabs()) {
            if (id.equals(ApiUtils.getString(((Map) tab).get("id")))) {
                return (Map) tab;
            }
        }
        return null;
    }

    /**
     * A new controller showing the tab's web app.
     */
    public WebAppView getController(Context context, String tabId) {
        // An unknown or null id gives a null entry and so an empty controller, never null.
        return controllerFor(context, getTab(tabId));
    }

    /**
     * A new controller showing the menu's web app.
     */
    public WebAppView getMenu(Context context) {
        return controllerFor(context, configuration == null ? null : (Map) configuration.get("menu"));
    }

    /**
     * An entry with "app" loads that local app, any other its remote "url"; both get the entry's
     * "args". Without an entry the controller stays empty.
     */
    private WebAppView controllerFor(Context context, Map entry) {
        WebAppView webAppView = new WebAppView(context);
        if (entry != null) {
            // The args are cast without checks, and a missing "args" is passed on as null.
            Map<String, String> args = (Map<String, String>) entry.get("args");
            // A present "app" takes precedence over "url" even when both are set.
            if (entry.get("app") != null) {
                webAppView.loadLocalApp(ApiUtils.getString(entry.get("app")), args);
            } else {
                webAppView.loadWebApp(ApiUtils.getString(entry.get("url")), args);
            }
        }
        return webAppView;
    }

    public String url(String name) {
        return url(name, null);
    }

    /**
     * The routing's URL for name, each "{arg}" replaced by the URL-encoded value of args.get("arg").
     * Null when the routing has no such name.
     */
    public String url(String name, Map args) {
        // A name absent from the routing gives null, which getJson treats like being offline.
        if (routes == null || routes.get(name) == null) {
            return null;
        }
        String url = ApiUtils.getString(routes.get(name));
        if (args != null) {
            // Each key replaces every occurrence of its placeholder, and placeholders without a
            // matching key stay as written. For example, route "edition/{id}" with args {id: "a
            // b"} becomes "edition/a%20b".
            for (Object key : args.keySet()) {
                String value = ApiUtils.getString(args.get(key));
                // A null value empties the placeholder rather than writing the text "null".
                url = url.replace("{" + key + "}", value == null ? "" : Uri.encode(value));
            }
        }
        return url;
    }

    public String i18n(String key) {
        return i18n(key, null);
    }

    /**
     * The stored translation of key; when there is none, defaultValue, or the key itself when
     * defaultValue is null too.
     */
    public String i18n(String key, String defaultValue) {
        String value = manageLanguage.getInstance().getTranslate(key);
        // A value equal to the key counts as missing too. So i18n("x", "Hi") gives "Hi" both when
        // nothing is stored and when "x" is stored as "x".
        if (value == null || value.equals(key)) {
            return defaultValue != null ? defaultValue : key;
        }
        return value;
    }

    /**
     * Sets the headers every request carries: the app's id and, while the user is logged in, the
     * user's token.
     */
    public void refreshHeaders() {
        // Read from the app's resources on every call, so the id is available before any routing
        // is loaded.
        appId = Utility.context.getString(R.string.app_id);
        NSURLConnection.headers.put("X-App-Id", appId);
        // Each call brings the Authorization header in line with the current login state, so call
        // it again after a login or logout.
        if (UserData.isLogged()) {
            NSURLConnection.headers.put("Authorization", "Bearer " + UserData.getApiToken());
        } else {
            NSURLConnection.headers.remove("Authorization");
        }
    }

    /**
     * Loads the routing; offline or on error the stored one is used. The callback gets whether a
     * routing is known.
     */
    public void getAppRoutingInfo(Consumer<Boolean> cb) {
        refreshHeaders();
        HashMap<String, String> params = new HashMap<>();
        params.put("app_id", appId);
        // The routing URL is built from the server_url resource, since no routes exist yet to look
        // it up.
        getJson(Utility.context.getString(R.string.server_url) + "routing", params, (json, data) -> {
            // An answer without a "routes" map is neither stored nor used, so a malformed reply
            // never overwrites a good stored routing.
            if (json != null && json.get("routes") instanceof Map) {
                Versioning.getIstance().setValue(ROUTING_KEY, data);
            } else {
                // Falls back to the last stored routing, which is null on a first start without
                // network.
                json = stored(ROUTING_KEY);
            }
            // When both the answer and the stored copy are missing, routes keeps any value it got
            // earlier in this run.
            if (json != null) {
                routes = (Map) json.get("routes");
            }
            cb.accept(routes != null);
        });
    }

    public void loadConfiguration(Consumer<Map> cb) {
        loadConfiguration(cb, false);
    }

    /**
     * Loads the configuration; offline or on error the stored one is used. With cached true only
     * the stored one (and the stored routing) is used, at once and without network, so the splash
     * can be themed and a logged-in user refreshed before any download. The callback gets the configuration, null when none was ever received (the theme
     * is then empty).
     */
    public void loadConfiguration(Consumer<Map> cb, boolean cached) {
        if (cached) {
            // Only the routes are taken from the stored routing; no request is made and the
            // callback runs before this method returns.
            Map routing = stored(ROUTING_KEY);
            if (routing != null) {
                routes = (Map) routing.get("routes");
            }
            apply(stored(CONFIGURATION_KEY));
            cb.accept(configuration);
            return;
        }
        // Unlike the routing, any JSON object is stored as the new configuration, even one without
        // tabs or theme.
        getJson(url("configuration"), new HashMap<>(), (json, data) -> {
            if (json != null) {
                Versioning.getIstance().setValue(CONFIGURATION_KEY, data);
            } else {
                json = stored(CONFIGURATION_KEY);
            }
            // apply ignores null, so a first start without network leaves configuration null and
            // the callback gets null.
            apply(json);
            cb.accept(configuration);
        });
    }

    /**
     * Loads the translations and stores them; offline or on error the stored ones stay. The
     * callback gets whether new ones were stored.
     */
    public void loadLanguage(Consumer<Boolean> cb) {
        getJson(url("language"), new HashMap<>(), (json, data) -> {
            if (json != null && json.get("strings") instanceof Map) {
                // Saved under the answer's "lang". The strings map is cast without checking that
                // its values are text.
                manageLanguage.getInstance().save(ApiUtils.getString(json.get("lang")), (Map<String, String>) json.get("strings"));
                cb.accept(true);
            } else {
                cb.accept(false);
            }
        });
    }

    /**
     * Loads the list of resources changed since the last update and downloads them; offline or on
     * error the resources already saved stay. The callback gets true once the downloads are done,
     * false when no list came.
     */
    public void loadResources(Consumer<Boolean> cb) {
        HashMap<String, String> params = new HashMap<>();
        // The last-update marker lets the server answer only with resources changed since then.
        params.put("last_update", Resources.shared.getLastUpdate());
        getJson(url("resources"), params, (json, data) -> {
            if (json != null) {
                // The answer replaces Resources.shared.data before loadApps runs. The callback
                // fires only when loadApps reports that it has finished.
                Resources.shared.data = json;
                Resources.shared.loadApps(() -> cb.accept(true));
            } else {
                cb.accept(false);
            }
        });
    }

    /**
     * Keeps the configuration and takes its theme (colours as Color.parseColor reads them) and
     * overlay from it.
     */
    private void apply(Map json) {
        if (json == null) {
            return;
        }
        configuration = json;
        // A configuration without "theme" resets the theme to an empty map rather than keeping the
        // old colours.
        theme = json.get("theme") != null ? (Map) json.get("theme") : new HashMap();
        // Likewise, overlay becomes null when the new configuration has none.
        overlay = (Map) json.get("overlay");
    }

    /**
     * The JSON stored under key, or null.
     */
    private Map stored(String key) {
        String data = Versioning.getIstance().getValue(key);
        // Missing or blank text counts as nothing stored.
        if (StringUtils.isBlank(data)) {
            return null;
        }
        return GsonWrapper.get().fromJson(data, Map.class);
    }

    /**
     * GETs url and hands over the JSON object it answered with its text, or null when offline,
     * without a URL, or on any error.
     */
    private void getJson(String url, HashMap<String, String> params, BiConsumer<Map, String> cb) {
        // Without a network or a URL the request is skipped. The callback still runs at once, on
        // the caller's thread, with both values null.
        if (!NetworkChangeReceiver.isOnline || url == null) {
            cb.accept(null, null);
            return;
        }
        ClientRest.request(url, params, NSURLConnection.RequestType.GET, new ClientRest.InterfaceFunctionHttp() {
            @Override
            public void ready(String data, Integer statusCode, String error) {
                Map json = null;
                // On a failed request the body text is still handed on as data, but json stays
                // null. The callers store data only when json is set, so an error body is never
                // stored.
                if (error == null) {
                    try {
                        // A body that does not parse as a JSON object leaves json null and is
                        // treated like a failed request.
                        json = GsonWrapper.get().fromJson(data, Map.class);
                    } catch (Exception e) {
                        Utility.Log("INVALID ANSWER FROM " + url + " " + e);
                    }
                } else {
                    Utility.Log("REQUEST FAILED " + url + " " + statusCode + " " + error);
                }
                // Reached exactly once per request, whatever the outcome, so every loader's
                // callback always fires.
                cb.accept(json, data);
            }
        });
    }
}
