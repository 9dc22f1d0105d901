/*
 * Closes the app after it has shown no activity for a set idle time. That idle time is read from
 * the "app_auto_exit_timer" preference, in seconds, and turned into milliseconds. The constructor
 * posts the exit task at once. Each create, start or resume callback cancels it, and each pause
 * posts it again. The ctxt field starts as the constructor's context. Each pause replaces it with
 * the paused activity, and the exit task then stops the push service and exits through that
 * context.
 */
package org.drariria.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import org.drariria.services.WebSockPushService;
import org.drariria.util.LogEx;

public class AppExitHandler implements Application.ActivityLifecycleCallbacks {
    private static String TAG = "ExitHandler";

    private Handler handler;
    private Context ctxt;

    /**
     * The default idle window is a string in seconds, since the preference is stored as text and
     * parsed in getDelay.
     */
    private static String DEFAULT_IDLE_TIME_WINDOW = "5";
    public AppExitHandler(Context ctx) {
        ctxt = ctx;
        handler = new Handler();
        Log.i(TAG, "Scheduling app exit in " + getDelay() + " ms if no activity opens");
        if(enableAutoExit()) {
            handler.postDelayed(runLogout, getDelay());
        }
    }


    private boolean enableAutoExit() {
        // Decides from the same delay getDelay reads, so a non-numeric value falls back to its
        // default. A value of 0 or less turns auto exit off.
        return getDelay() > 0;
    }

    /**
     * For example, a stored "30" gives 30000 ms. Text that can't be parsed, such as "abc", is
     * logged and falls back to 5000 ms, which is the same as the "5" default.
     */
    private int getDelay() {
        if(ctxt == null)
            LogEx.warning("Context is null. System may crash");

        LogEx.info("Getting Preferences");

        int default_delay_ms = 5 * 1000;
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctxt);

            int exitDelayInSeconds = Integer.parseInt(pref.getString("app_auto_exit_timer", DEFAULT_IDLE_TIME_WINDOW));

            return exitDelayInSeconds * 1000;
        }catch (Exception ex){
            LogEx.exception(ex);
            return default_delay_ms;
        }
    }

    /**
     * The push service is stopped before the app exit is requested. Both steps are skipped when no
     * context is held.
     */
    private Runnable runLogout = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG,"No activity open for "+ getDelay() +" ms. Exiting app.");
            if (ctxt != null) {
                Log.i(TAG,"Issuing Stop Service command");
                WebSockPushService.stopWebsockPushService(ctxt);
            }

            Log.i(TAG,"ctxt is " + ctxt);
            if (ctxt != null) {
                ExitActivity.exitApplication(ctxt);
            }
        }
    };

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Any activity appearing cancels the pending exit, and removeCallbacks does nothing when
        // none is pending.
        handler.removeCallbacks(runLogout);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        handler.removeCallbacks(runLogout);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        handler.removeCallbacks(runLogout);
    }

    @Override
    public void onActivityPaused(Activity context) {
        // The paused activity becomes the context that the exit task and later preference lookups
        // use.
        ctxt = context;
        if(enableAutoExit()) {
            handler.postDelayed(runLogout, getDelay());
            Log.i(TAG, "Scheduling app exit in " + getDelay() + " ms");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
