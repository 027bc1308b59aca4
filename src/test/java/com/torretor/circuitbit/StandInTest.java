/*
 * Gives each Robolectric test a fresh StandInServer plus helpers that bring the app to a set state
 * against it. The main looper is paused, so the helpers advance it by hand while the server
 * replies on its own threads. fetchLinks must run before anything reads Constants.LINKS; signedIn
 * builds on it, and mainOnTab on signedIn. Settings changed by slow last only one test, as each
 * test builds a new server that reloads server.properties.
 */
package com.torretor.circuitbit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;
import com.torretor.circuitbit.stub.StandInServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each test with the stand-in server of stubs/server answering on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    static final String MOBILE = "1712345678";
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        // A new empty map, so no test sees links loaded by an earlier one; fetchLinks fills it.
        Constants.LINKS = new HashMap<>();
        server = new StandInServer();
        server.start();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.torretor.circuitbit.com.squareup.picasso");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Has the server answer requests whose address matches the pattern only after the delay. */
    void slow(String pattern, long millis) {
        // The server finds this as a regex anywhere in the request URI and sleeps on that
        // request's own thread; "[?]page=1" holds ?page=1 and ?page=10, but not &page=1.
        server.set("slow", pattern);
        server.set("slow_ms", String.valueOf(millis));
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, as time passes, until the condition holds; fails after 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            // idleFor moves the paused looper's clock and runs the tasks due by then; the real
            // sleep gives the server and network threads time to reply.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Lets the given time pass on the main looper, in steps so that network replies land too. */
    static void pass(long millis) throws InterruptedException {
        // Each step is 50 ms of looper time but only 5 ms of real time, so pass(600) takes about
        // 60 ms; a reply the server holds longer needs a real sleep first.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Fetches and stores the links as the app does, and loads them into Constants.LINKS. */
    static void fetchLinks() throws InterruptedException {
        boolean[] done = {false};
        LinkManager.updateLinksFromServer(app(), new LinkManager.UpdateCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure(String reason) {
                throw new AssertionError(reason);
            }
        });
        waitFor(() -> done[0]);
        Constants.LINKS = LinkManager.getLinks(app());
    }

    /** Registers MOBILE with the server and stores it as the signed-in number. */
    void signedIn() throws Exception {
        fetchLinks();
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.LINKS.get("login")).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("key", MyMethods.MY_KEY).put("name", "Rahim").put("mobile", MOBILE)
                    .put("country", "Bangladesh").put("code", "880").toString().getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("success"));
        // commit writes synchronously, so the number is stored before an activity built next reads
        // it.
        app().getSharedPreferences("myApp", Context.MODE_PRIVATE).edit().putString("mobile", MOBILE).commit();
    }

    /** Opens the main screen, as a signed-in user, on the given tab. */
    MainActivity mainOnTab(int tab) throws Exception {
        signedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tab).performClick();
        pass(100);
        return main;
    }
}
