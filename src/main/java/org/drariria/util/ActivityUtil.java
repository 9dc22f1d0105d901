/*
 * Shows a toast or an OK dialog by posting the work to the main looper, so either can be called
 * from a background thread. Each call returns at once, and the message appears once the main
 * thread runs the posted task.
 */
package org.drariria.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

/**
 * Both methods post to the main thread, so they may be called from worker threads.
 */
public class ActivityUtil {

    /**
     * duration goes straight to Toast.makeText, so it should be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public static void displayToast(final Context context, final String message, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        });
    }

    /**
     * The dialog attaches to the activity's window when the posted task runs, so the activity must
     * still be on screen at that moment, not only when this is called.
     */
    public static void showAlertDialog(final Activity activity, final String title, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The OK button has a null listener, so it only closes the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }
}
