/*
 * Drives the reader's buy bar through each way a purchase can go. The cases are a logged-in user
 * spending a credit, a token the server refuses, a user with no credits sent to the purchase page,
 * and an offline device or an edition whose cached data says it cannot be bought here. logIn posts
 * a name to the server's login page, pulls the token out of the page it returns and hands it to
 * the home web view's app bridge, as the page's own script would. Each test opens edition "2"
 * through reader and answers the alert dialogs with confirm. recorded then checks whether the
 * bought edition was stored.
 */
package com.artifex.mupdfdemo;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.dravato.vnp2.Configuration;
import com.dravato.vnp2.PdfManager;
import com.dravato.vnp2.Web;
import com.dravato.vnp2.WebViewActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import manage.Database;
import manage.UserData;
import manage.Utility;
import manage.connection.NSURLConnection;
import manage.downloadmanager.DownloadManager;
import manage.network.NetworkChangeReceiver;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: buying an edition from the reader's buy bar, by a user that a web app logged in (job 18). */
public class BuyTest extends ReaderTestCase {

    /**
     * True when the editions table has a row with that hash; the cursor is closed before returning
     * so repeated checks leave none open.
     */
    static boolean recorded(String hash) {
        Cursor c = Database.getInstance().getmDb().rawQuery("SELECT id FROM editions WHERE hash = ?", new String[]{hash});
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    /** Logs a user in as the home app's login page does: the server makes the user, the page hands its token to the app. */
    private String logIn(String name) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.start().baseUrl() + "page/login").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("name=" + name).getBytes(StandardCharsets.UTF_8));
        // The returned page calls app.login with the token in quotes, and the lazy group keeps
        // only the text between them, e.g. app.login("abc") gives abc.
        Matcher token = Pattern.compile("app\\.login\\(\"(.+?)\"\\)").matcher(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(token.find());
        Web home = find(main.getWindow().getDecorView(), Web.class);
        ((Web.AppBridge) shadowOf(home.web).getJavascriptInterface("app")).login(token.group(1));
        // The bridge loads the user asynchronously, so the test waits for the user data before
        // checking the name and the header.
        await(() -> UserData.get() != null);
        return token.group(1);
    }

    @Test
    public void creditsBuyTheEditionWhichThenOpens() throws Exception {
        String token = logIn("Ann");
        assertEquals("Ann", UserData.get().get("name"));
        // Once logged in, every connection sends the token as a bearer credential.
        assertEquals("Bearer " + token, NSURLConnection.headers.get("Authorization"));
        PdfActivity a = reader("2", 0);
        PdfManager m = a.pdfManager;
        // Before buying, the edition is locked: only one page is offered and no row for it exists
        // yet.
        assertFalse(m.canRead());
        assertEquals(1, m.pdfAdapter.getCount());
        assertFalse(recorded("2"));
        TextView bar = field(m, "bottom_pay");
        assertEquals("Buy this edition to read it", bar.getText().toString());
        bar.performClick();
        assertEquals("Do you want to use one credit for this edition?", alertTitle());
        confirm(true);
        // The purchase request completes later, so the success alert is awaited rather than
        // checked at once.
        await(() -> "The edition is yours".equals(alertTitle()));
        // The server's count ends at 4 once the buy has used one credit.
        assertEquals(4, StandInServer.credits(token));
        confirm(true);
        // Confirming the success closes this reader, and a new one is started for the same edition
        // at page 0.
        assertTrue(a.isFinishing());
        PdfActivity b = open(Utility.mainActivity, PdfActivity.class);
        assertEquals(0, b.getIntent().getIntExtra("page", -1));
        await(() -> b.pdfManager.pdfReader != null);
        // Unlocked, the edition offers all three pages and is now stored.
        assertTrue(b.pdfManager.canRead());
        assertEquals(3, b.pdfManager.pdfAdapter.getCount());
        assertTrue(recorded("2"));
    }

    @Test
    public void refusedCreditsShowTheError() {
        UserData.saveApiToken(StandInServer.createUser("Ann Reader", 1));
        PdfActivity a = reader("2", 0);
        // The token is replaced only after the reader opened with a one-credit user, so the credit
        // question is still asked but the server refuses the purchase.
        UserData.saveApiToken("expired");
        ((TextView) field(a.pdfManager, "bottom_pay")).performClick();
        confirm(true);
        await(() -> "The purchase could not be completed".equals(alertTitle()));
        // A failed purchase leaves the reader open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void withoutCreditsYesOpensThePurchasePageAndNoNothing() {
        // No user is logged in here, so the bar asks to buy the edition rather than to spend a
        // credit.
        PdfActivity a = reader("2", 0);
        TextView bar = field(a.pdfManager, "bottom_pay");
        bar.performClick();
        assertEquals("Do you want to buy this edition?", alertTitle());
        confirm(false);
        // Time is let pass so that any activity a No had started would show up before the check
        // that none did.
        run(200);
        assertNull(shadowOf(a).getNextStartedActivity());
        bar.performClick();
        confirm(true);
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(WebViewActivity.class.getName(), next[0].getComponent().getClassName());
        // The purchase page gets the edition twice, as a product id prefixed edition- and as its
        // plain number.
        assertTrue(next[0].getStringExtra("url").endsWith("/page/buy?product=edition-2&edition=2"));
    }

    @Test
    public void offlineOrWithoutWorkstationNothingIsBought() throws Exception {
        PdfActivity a = reader("2", 0);
        // With the network flag off, tapping the bar ends in an offline alert instead of a
        // purchase.
        NetworkChangeReceiver.isOnline = false;
        ((TextView) field(a.pdfManager, "bottom_pay")).performClick();
        confirm(true);
        assertEquals("You are offline", alertTitle());
        confirm(true);
        a.finish();
        // The issue data is cached on disk under the issue URL; setting workstationStatus to false
        // there makes the next reader treat the edition as not buyable here.
        File issue = new File(DownloadManager.getInstance().getFilePath(Configuration.shared.url("issue", Map.of("issue", "2"))));
        String json = FileUtils.readFileToString(issue, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(issue, json.replace("\"workstationStatus\":true", "\"workstationStatus\":false"), StandardCharsets.UTF_8);
        PdfActivity b = reader("2", 0);
        TextView bar = field(b.pdfManager, "bottom_pay");
        assertEquals("This edition cannot be bought here", bar.getText().toString());
        // Neither the bar nor a direct doPayments call may open a new dialog, so the latest dialog
        // must still be this same object.
        Object last = ShadowDialog.getLatestDialog();
        bar.performClick();
        b.doPayments("2");
        assertSame(last, ShadowDialog.getLatestDialog());
    }
}
