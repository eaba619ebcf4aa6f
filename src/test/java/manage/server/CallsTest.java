package manage.server;

import com.dravato.vnp2.AppTestCase;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 21: the calls' file cache and response stacks. */
public class CallsTest extends AppTestCase {

    @Test
    public void fileCacheKeepsTheLastDataUntilCleaned() {
        Calls.cacheDir(app);
        Calls<Map> calls = new Calls<>();
        calls.saveInfo(Map.of("name", "Ann"), "user", "42");
        calls.saveInfo(Map.of("name", "Bo"), "user", "42");
        calls.saveInfo(null, "user", "42");
        assertEquals("Bo", calls.getInfo("user", "42", Map.class).get("name"));
        assertNull(calls.getInfo("user", "43", Map.class));
        Calls.cleanCache();
        assertNull(calls.getInfo("user", "42", Map.class));
    }

    @Test
    public void stacksGrowPerTagAndClear() throws Exception {
        Calls<Map> calls = new Calls<>();
        Method push = Calls.class.getDeclaredMethod("pushStack", String.class, Calls.EPResponse.class);
        push.setAccessible(true);
        Calls.EPResponse<Map> r = (d, err) -> { };
        assertFalse((Boolean) push.invoke(calls, "me", r));
        assertTrue((Boolean) push.invoke(calls, "me", r));
        assertFalse((Boolean) push.invoke(calls, "issue", r));
        assertEquals(2, calls.stack_calls.get("me").size());
        calls.clearStack("me");
        calls.clearStack("none");
        assertNull(calls.stack_calls.get("me"));
        assertEquals(1, calls.stack_calls.get("issue").size());
        calls.setDefault();
        assertTrue(calls.stack_calls.isEmpty());
    }
}
