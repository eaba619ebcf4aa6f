package manage.server;

import com.dravato.vnp2.AppTestCase;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import manage.connection.NSURLConnection;
import manage.network.NetworkChangeReceiver;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 24: the app's JSON calls, kept for offline use. */
public class APITest extends AppTestCase {
    private final String base = StandInServer.start().baseUrl();
    private final List<HashMap> answers = new ArrayList<>();
    private final API.APIInterface delegate = (cmd, id, response) -> answers.add(response);

    @After
    public void logout() {
        NSURLConnection.headers.remove("Authorization");
    }

    @Test
    public void answersJsonAndKeepsItForOffline() {
        HashMap issue = call(base + "issue/1");
        assertEquals("Edition 1", issue.get("label"));
        assertEquals(3, ((List) issue.get("pages")).size());
        login("Ann");
        assertEquals("Ann", call(base + "me").get("name"));
        login("Bob");
        NetworkChangeReceiver.isOnline = false;
        assertEquals("Ann", call(base + "me").get("name"));
        NetworkChangeReceiver.isOnline = true;
        assertEquals("Bob", call(base + "me").get("name"));
    }

    @Test
    public void refusedCallsAnswerNullAndRemovedCallsNothing() {
        login("Ann");
        assertEquals("Ann", call(base + "me").get("name"));
        NSURLConnection.headers.remove("Authorization");
        assertNull(call(base + "me"));
        assertNull(call(base + "issue/9"));
        API.getSharedInstance().engineCall(base + "issue/1", delegate, "gone");
        API.getSharedInstance().removeRequest(delegate);
        run(500);
        assertEquals(3, answers.size());
    }

    private static void login(String name) {
        NSURLConnection.headers.put("Authorization", "Bearer " + StandInServer.createUser(name, 0));
    }

    private HashMap call(String url) {
        int before = answers.size();
        API.getSharedInstance().engineCall(url, delegate, "x");
        await(() -> answers.size() > before);
        return answers.get(before);
    }
}
