package org.drariria;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import backend.BackendServer;

import org.drariria.activities.LoginActivity;
import org.drariria.application.AlarmApp;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the back-end stand-in for each test and points the app's server_url setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        // A new server for every test, so no state carries over between tests.
        server = new BackendServer(0);
        server.start();
        // Removes any auth web client left from an earlier test before this test's server URL is
        // set.
        AlarmApp.deleteAuthWebClient();
        AlarmApp.getPreferences().edit().putString("server_url", server.getBaseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after ten seconds, checking after each idle pass, about every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Holds back the app's AsyncTasks (they run one after another) until the latch is counted down. */
    protected static CountDownLatch holdBackgroundTasks() {
        final CountDownLatch gate = new CountDownLatch(1);
        // Queues a task that blocks the serial executor, so every task queued behind it waits
        // until the latch counts down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            // An interrupt releases the gate as well.
            try { gate.await(); } catch (InterruptedException e) { }
        });
        return gate;
    }

    /** Runs what AsyncTasks were queued so far, then their results on the main looper. */
    protected static void finishBackgroundTasks() throws Exception {
        // Idles first so tasks started from main-looper work are queued before the marker.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this marker runs only after every earlier
        // task. The assert fails after 10 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Delivers the finished tasks' results, which are posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the login screen, as a user does. */
    protected LoginActivity typeLogin(String username, String password) {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.get().findViewById(R.id.etPassword)).setText(password);
        login.get().findViewById(R.id.btLogin).performClick();
        return login.get();
    }

    protected void login(String username, String password) throws Exception {
        final LoginActivity activity = typeLogin(username, password);
        // Login is done once the login screen finishes.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return activity.isFinishing(); }
        });
    }
}
