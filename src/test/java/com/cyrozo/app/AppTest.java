/*
 * Serves as the base for the Robolectric app tests. The first test instance starts one StubServer
 * on the port of the app's API base URL, and every subclass shares that server through a static
 * field. Helpers read and type into views by id, click and then drain the main looper, and poll a
 * condition while idling the looper. Other helpers hand out unique phone numbers and run an action
 * with the server stopped.
 */
package com.cyrozo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** Runs the app in Robolectric against the server stand-in, started once on the app's base URL. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Seeded with System.nanoTime modulo 1,000,000, so each run starts at a different offset;
     * newPhone increments it before each use.
     */
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000000));
    protected static StubServer server;

    protected AppTest() {
        // Only the first instance creates the server, and later tests reuse it, so server-side
        // lists such as sent SMS keep growing across tests.
        if (server == null) {
            try {
                server = new StubServer(port());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Stops the server, so that requests get no answer, and starts a fresh one after the action. */
    protected static void withServerDown(ThrowingRunnable action) throws Exception {
        server.stop();
        try {
            action.run();
        } finally {
            // Runs in finally, so a new server on the same port replaces the stopped one even when
            // the action throws, and later tests still find a server.
            server = new StubServer(port());
        }
    }

    protected interface ThrowingRunnable {
        void run() throws Exception;
    }

    protected static int port() {
        // The port is read from the api_base_url string resource, so the server listens where the
        // app sends its requests.
        return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort();
    }

    /** A Russian number that no other test uses, without its +7. */
    protected static String newPhone() {
        // %07d pads to seven digits: a counter value of 42 gives 9160000042, the ten local digits
        // a Russian number needs.
        return String.format("916%07d", PHONES.incrementAndGet());
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times, idling the main looper and sleeping 10 ms each time, which gives
        // roughly ten seconds before the final assertion fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper after the click so that work posted by the click has run before
        // the test checks any view.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
