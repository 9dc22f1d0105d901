/*
 * Schedules a repeating wake-up alarm, and on each firing holds a partial wake lock while it asks
 * WebSockPushService to run its keep-alive command. SetAlarm schedules the repeating broadcast
 * back to this receiver, with the period given in seconds. CancelAlarm removes that broadcast.
 * broadcastEnabled records which of the two this instance called last. onReceive logs when the
 * intent is a connectivity change, and sends the same keep-alive request in either case.
 */
package org.drariria.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.util.Log;

public class WebSockKeepAliveBroadcastReceiver extends BroadcastReceiver {

    String TAG = "WebSockKeepAlive";
    private boolean broadcastEnabled = false;

    public WebSockKeepAliveBroadcastReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The partial wake lock keeps the CPU awake until the keep-alive request is handed over,
        // and the finally block releases it on every path.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");

        try {
            wl.acquire();

            if ((intent.getAction() != null) && (intent.getAction().equals(
                    ConnectivityManager.CONNECTIVITY_ACTION))) {

                Log.i(TAG, "Connectivity has changed. " +
                        "Checking Push Connection");
            }

            Log.i(TAG, "Received KeepAlive Broadcast...");

            WebSockPushService.sendWebsockPushServiceKeepAlive(context);

        } finally {
            wl.release();
        }
    }

    public boolean IsBroadcastEnabled() {
        return broadcastEnabled;
    }

    public void SetAlarm(Context context, int dutycycle){

        Log.i(TAG, "Setting AlarmManager to alarm in "+ getDutycycle(dutycycle) + "ms");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first firing is at the current wall-clock time, so it happens at once; a duty cycle
        // of 300 repeats every 300000 ms, and RTC_WAKEUP wakes the device for each firing.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), getDutycycle(dutycycle), getPendingIntent(context));

        broadcastEnabled = true;
    }

    private PendingIntent getPendingIntent(Context context){
        Intent i = new Intent(context, WebSockKeepAliveBroadcastReceiver.class);
        // Request code 0 with the same explicit intent gives a PendingIntent that matches the
        // scheduled one, which is what lets CancelAlarm find and cancel it.
        return PendingIntent.getBroadcast(context, 0, i, 0);
    }

    public void CancelAlarm(Context context) {

        PendingIntent pi = getPendingIntent(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);

        broadcastEnabled = false;
    }

    private int getDutycycle(int dutycycle){
        return dutycycle * 1000;
    }


}
