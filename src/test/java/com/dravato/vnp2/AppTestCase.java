/*
 * Base of every test. Before each test it starts and resets StandInServer, points Utility at the
 * Robolectric application, and replaces the app's static singletons by reflection. Helpers then
 * drive the app the way the splash and the system would. loadConfiguration chains three server
 * loads, and launch starts MainActivity and opens the AppViewActivity it starts. await and run
 * advance the main looper while also really sleeping, so the app's own threads make progress.
 */
package com.dravato.vnp2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import manage.CacheData;
import manage.Database;
import manage.Resources;
import manage.Utility;
import manage.Versioning;
import manage.connection.ClientRest;
import manage.connection.NSURLConnection;
import manage.downloadmanager.DownloadManager;
import manage.manageLanguage;
import manage.message.MessageHandlerManager;
import manage.network.NetworkChangeReceiver;
import manage.server.API;
import stubs.server.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the stand-in server on this machine, the app's singletons made anew for each
 * test (Robolectric keeps static fields between tests), and waiting on the main looper while the
 * app's network threads work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public abstract class AppTestCase {
    /**
     * The classes whose static self-typed fields are reset before each test. A singleton class
     * missing from this list keeps its state from one test to the next.
     */
    private static final Class<?>[] SINGLETONS = {Configuration.class, Resources.class, Database.class, DownloadManager.class,
            Versioning.class, manageLanguage.class, CacheData.class, API.class, ClientRest.class, MessageHandlerManager.class,
            AppEvents.class, managePageFavorites.class, manageEditions.class, AppViewActivity.class};

    /**
     * The Robolectric application, taken anew before each test.
     */
    protected Application app;
    /** The activities that open() created, to end them as the system would. */
    protected final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInServer.start();
        StandInServer.reset();
        Utility.context = app;
        Utility.mainActivity = null;
        for (Class<?> c : SINGLETONS) {
            for (Field f : c.getDeclaredFields()) {
                // Only non-final static fields whose type is the class itself are touched. A field
                // named shared gets a new instance through the no-argument constructor; every
                // other match becomes null. AppViewActivity's shared is also set to null rather
                // than built.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, f.getName().equals("shared") && c != AppViewActivity.class ? newInstance(c) : null);
                }
            }
        }
        // Each test starts online, with no request headers and no edition waiting to open.
        NetworkChangeReceiver.isOnline = true;
        NSURLConnection.headers.clear();
        MainActivity.openEditionId = null;
        MainActivity.openEditionPage = -1;
        MainActivity.stopExit = false;
        // These are created only after the singletons have been replaced, so they attach to the
        // new instances rather than to ones about to be discarded.
        Database.createInstance(app);
        DownloadManager.createInstance(app);
        CacheData.getSharedInstance().cacheDir(app);
    }

    private static Object newInstance(Class<?> c) throws Exception {
        // Works with a private constructor too, and throws if the class has no no-argument
        // constructor.
        java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
        k.setAccessible(true);
        return k.newInstance();
    }

    /** Loads routing, configuration and language from the server, as the splash does. */
    protected void loadConfiguration() {
        AtomicInteger done = new AtomicInteger();
        // Each load starts inside the previous one's callback: routing, then configuration, then
        // language. done is set only by the last callback, and the results themselves are ignored.
        Configuration.shared.getAppRoutingInfo(r -> Configuration.shared.loadConfiguration(c ->
                Configuration.shared.loadLanguage(l -> done.set(1))));
        await(() -> done.get() == 1);
    }

    /** Runs the app's favourites sync to its end and gives its result (false offline). */
    protected boolean syncFavorites() {
        // A one-slot array carries the callback's result out. It stays null until the sync ends;
        // if it never ends, await fails after 20 seconds.
        Boolean[] done = {null};
        managePageFavorites.getSharedInstance().sync(ok -> done[0] = ok);
        await(() -> done[0] != null);
        return done[0];
    }

    /** Starts the app from its launcher (with a deep link when given) and opens the main screen it starts. */
    protected AppViewActivity launch(String link) {
        // With no link, a plain ACTION_MAIN intent is used; a link becomes the data of an
        // ACTION_VIEW intent. Both intents target MainActivity.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setClass(app, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return (AppViewActivity) open(main, AppViewActivity.class);
    }

    /** Waits until the activity starts one of the given class, then creates and shows it as the system would. */
    protected <T extends Activity> T open(Activity from, Class<T> type) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so it is kept in next for both
        // the check and the build. The first activity started must be of the requested class.
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertTrue("started " + next[0], next[0].getComponent().getClassName().equals(type.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(type, next[0]).setup();
        // Kept so a test can later pause, stop and destroy the activity itself.
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    protected void await(BooleanSupplier condition) {
        // The 20 second limit is measured on the wall clock, not on looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run(20);
        }
    }

    /** Lets time pass on the main looper, with the app's threads running beside it. */
    protected void run(long ms) {
        // Advances the looper's clock by ms and runs the tasks that fall due, then sleeps for the
        // same time so background threads get real time too. Each call therefore costs ms of real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
