/*
 * Tests the auto-exit timer by building a logged-in main screen, setting its exit time to 10
 * seconds in the settings, and moving the main looper forward in virtual time while the activity
 * is paused or resumed. An exit shows on the application shadow as two things: the websocket push
 * service is stopped, and an ExitActivity is started in a cleared task and finishes itself. The
 * checks consume the shadow's next stopped service and next started activity, so anything queued
 * during setup must be cleared first.
 */
package org.drariria;

import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

import org.drariria.activities.MainActivity;
import org.drariria.application.AlarmApp;
import org.drariria.application.ExitActivity;
import org.drariria.services.WebSockPushService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Auto exit: the app closes when no activity is in the foreground for the configured time. */
public class AutoExitTest extends AppTestBase {
    /**
     * Created once, when the class loads; the shadow queues the activities started and services
     * stopped through the application.
     */
    private static final ShadowApplication APP = shadowOf(AlarmApp.getInstance());

    private static void idle(int seconds) {
        // idleFor runs every main-looper task that falls due within the virtual time, so delayed
        // exit callbacks fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void setExitTime(ActivityController<MainActivity> main, String seconds) {
        PreferenceFragment settings = AccountScreensTest.select(main.get(), R.id.settings);
        ((EditTextPreference) settings.findPreference("app_auto_exit_timer")).setText(seconds);
    }

    private ActivityController<MainActivity> startMain() throws Exception {
        login("chef", "geheim");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        setExitTime(main, "10");
        // Drops the activities started by login and setup, so the asserts below see only what the
        // timer starts.
        APP.clearNextStartedActivities();
        return main;
    }

    private static void assertNoExit() {
        assertNull(APP.getNextStoppedService());
        assertNull(APP.getNextStartedActivity());
    }

    private static void assertExited() {
        assertEquals(WebSockPushService.class.getName(), APP.getNextStoppedService().getComponent().getClassName());
        Intent exit = APP.getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masks the two flags, so any other flags on the intent don't affect the check.
        assertEquals(clearTask, exit.getFlags() & clearTask);
        assertTrue(Robolectric.buildActivity(ExitActivity.class, exit).setup().get().isFinishing());
    }

    @Test
    public void appClosesAfterConfiguredTimeInBackground() throws Exception {
        startMain().pause();
        // 9 s is one second short of the 10 s set in startMain, so nothing may have happened yet;
        // the 2 s added next cross the limit.
        idle(9);
        assertNoExit();
        idle(2);
        assertExited();
    }

    @Test
    public void returningActivityCancelsExitAndZeroTurnsItOff() throws Exception {
        ActivityController<MainActivity> main = startMain().pause();
        idle(9);
        // Resuming at 9 s cancels the pending exit, so even 20 s more bring no exit.
        main.resume();
        idle(20);
        assertNoExit();
        setExitTime(main, "0");
        main.pause();
        idle(20);
        assertNoExit();
        // An empty value gives the same timing as at app start: the exit has happened 6 s after
        // the pause.
        setExitTime(main, "");
        main.resume().pause();
        idle(6);
        assertExited();
    }

    @Test
    public void exitIsArmedAtAppStart() {
        // No activity was ever started, so the timer runs from app start: no exit at 4 s, exit by
        // 6 s.
        idle(4);
        assertNoExit();
        idle(2);
        assertExited();
    }
}
