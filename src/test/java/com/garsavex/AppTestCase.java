package com.garsavex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowStatFs;

import java.net.BindException;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import contentserver.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric (AppState as its application) with the content server stand-in on the
 * port the app's default API URL names.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestCase {
    protected ContentServer server;

    @Before
    public void setUpDevice() throws Exception {
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = ContentServer.start(ContentServer.DEFAULT_PORT);
            } catch (BindException e) {
                // another run holds the port
                if (attempt > 600) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        // what a device has before the app starts and Robolectric lacks: an ANDROID_ID and free storage
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs what the main looper has queued, then gives background threads a moment. */
    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }

    /** Idles until the condition holds; fails after 30 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Whether the AsyncTask pool has nothing running or queued. */
    protected static boolean asyncTasksDone() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
    }

    protected static Intent waitForStartedActivity() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }
}
