/*
 * Shows alarm and update notifications for operations stored in Realm, driven by intents that the
 * static start and clear methods send to this service. start packs only the operation ID and the
 * update and silent flags into an ACTION_START intent, and onStartCommand reloads the Alarm by
 * that ID. A new-alarm notification is shown only for an operation ID missing from the received
 * list kept in shared preferences, while an update notification is shown whenever the update flag
 * is set. Both kinds use NOTIFICATION_ID, so each replaces the one before it, and ACTION_CLEAR
 * cancels whichever is showing.
 */
package org.drariria.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import io.realm.Realm;

import java.util.Arrays;
import java.util.List;

import org.drariria.R;
import org.drariria.activities.alarm.AlarmActivity;
import org.drariria.application.AlarmApp;
import org.drariria.model.db.Alarm;
import org.drariria.model.db.AlarmGroup;

/**
 * This is the Notification Service. It manages the display of new notifications.
 */
public class NotificationService extends Service {
    /**
     * Action strings matched in onStartCommand; any other action falls through and only returns
     * START_STICKY.
     */
    static final String ACTION_START = "START";
    static final String ACTION_CLEAR = "CLEAR";
    /**
     * Shared-preference key whose value is the comma-separated list of operation IDs already
     * notified, trimmed by addOperationToReceivedList.
     */
    public static final String OPERATIONS = "operations";
    /**
     * The same ID is used by both notification kinds, so a later notify replaces the earlier
     * notification and a single cancel removes it.
     */
    public static final int NOTIFICATION_ID = 12;
    static String TAG = "MQ-NotificationService";

    /**
     * Preference file that holds the received-operations list read by
     * shouldShowNewAlarmNotification.
     */
    String PREF_NAME = "org.drariria.RECEIVED_OPERATIONS";

    /**
     * Returned from onBind so local clients can reach this instance through
     * LocalBinder.getService.
     */
    IBinder binder = new LocalBinder();

    // Start this service and schedule a new notification
    public static void start(Context ctxt, Alarm alarm, boolean isUpdate, boolean isSilent) {
        // Only the operation ID travels in the intent; the service reloads the Alarm from Realm,
        // so it must already be stored there or onStartCommand logs a warning and shows nothing.
        Log.i(TAG, "Starting Notifiction Service");
        Intent i = new Intent(ctxt, NotificationService.class);
        i.setAction(ACTION_START);
        i.putExtra("operation_id", alarm.getOperationId());
        i.putExtra("is_update", isUpdate);
        i.putExtra("is_silent", isSilent);
        ctxt.startService(i);
    }

    // Clears the service and cancels previously sent notifications
    public static void clear(Context ctxt) {
        // The cancel itself runs in onStartCommand when the ACTION_CLEAR intent arrives.
        Log.i(TAG, "Clearing Notifiction Service");
        Intent i = new Intent(ctxt, NotificationService.class);
        i.setAction(ACTION_CLEAR);
        ctxt.startService(i);
    }

    public NotificationService() { }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate called");
        super.onCreate();
    }

    /**
     * Returns the first stored Alarm whose operationId matches, or null when none matches, which
     * onStartCommand turns into a warning and no notification.
     */
    protected Alarm getAlarm(String operationId) {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(Alarm.class).equalTo("operationId", operationId).findFirst();
    }

    /**
     * Gives bound clients in the same process a direct reference to the running service.
     */
    public class LocalBinder extends Binder {
        NotificationService getService() {
            return NotificationService.this;
        }
    }

    @Override
    public synchronized int onStartCommand(android.content.Intent intent, int flags, int startId) {
        android.util.Log.i(TAG, "xxx Notification Service started");
        super.onStartCommand(intent, flags, startId);

        // The system passes a null intent when it restarts a sticky service with nothing pending,
        // so there is nothing to act on.
        if (intent == null) {
            return android.app.Service.START_NOT_STICKY | android.app.Service.START_REDELIVER_INTENT;
        }

        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            android.util.Log.i(TAG, "Received Message " + action);

            String operationId = intent.getStringExtra("operation_id");
            Alarm alarm = getAlarm(operationId);
            boolean isUpdate = intent.getBooleanExtra("is_update", false);
            // A missing is_silent extra counts as silent, so the update notification vibrates only
            // when the sender explicitly passed false.
            boolean isSilent = intent.getBooleanExtra("is_silent", true);

            if (alarm == null) {
                android.util.Log.w(TAG, "Alarm is null. Not scheduling notification.");
                return Service.START_STICKY;
            }

            android.util.Log.i(TAG, "App not in Foreground. Scheduling Notification. IsUpdate: " + isUpdate);
            // For an update, shouldShowNewAlarmNotification always returns true, so the alarm
            // notification is posted and recorded and then immediately replaced by the update
            // notification under the same ID. For a new alarm, recording the ID right after
            // posting makes a repeated push for that operation show nothing.
            if (shouldShowNewAlarmNotification(isUpdate, alarm.getOperationId())) {
                scheduleAlarmNotification(alarm);
                addOperationToReceivedList(alarm);
            }

            if (shouldShowUpdateNotification(isUpdate)) {
                scheduleUpdateNotification(alarm, isSilent);
            }

        }
        if (action.equals(ACTION_CLEAR)) {

            // Removes whichever notification is currently posted under NOTIFICATION_ID.
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
        }
        return Service.START_STICKY;
    }

    /**
     * Builds the "Einsatz aktualisiert" notification from the alarm's title, first text lines and
     * alarmed-user count; tapping it opens AlarmActivity with extras asking it to refresh, stop
     * audio and clear the notification.
     */
    private void scheduleUpdateNotification(Alarm alarm, boolean isSilent) {
         android.util.Log.i(TAG, "scheduleUpdateNotification()");

        List<AlarmGroup> alarmGroups = alarm.getAlarmGroups();
        String alarmGroupText = "";
        for (AlarmGroup group : alarmGroups) {
            alarmGroupText += group.getName() + ", ";
        }


        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle("AlarmApp").setContentText("Einsatz aktualisiert")
                .setSmallIcon(R.drawable.icon_notification)
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(0);                            // Unbekannt - sonst macht er Minutenzahl daraus

        // With 0.75 s and 250 ms, getVibrationPattern returns {250, 250, 250}, which Android reads
        // as wait 250 ms, vibrate 250 ms, wait 250 ms.
        double vibrationTimeSeconds = 0.75;
        int patternDurationMillis = 250;
        long pattern[] = getVibrationPattern(vibrationTimeSeconds, patternDurationMillis);
        // A silent update does not vibrate.
        if (!isSilent) {
            builder.setVibrate(pattern);
        }

        // Public visibility shows the full content on the lock screen from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
        // Take only the first 4 lines of the description
        String lines[] = alarm.getText().split("\n");
        for (int i = 0; i < Math.min(4, lines.length); i++) {
            inboxStyle.addLine(lines[i]);
        }
        inboxStyle.setBigContentTitle(alarm.getTitle());
        inboxStyle.setSummaryText(alarm.getAlarmedUsers().size() + " Einsatzkräfte alarmiert");
        builder.setStyle(inboxStyle);


        String packageName = getApplicationContext().getPackageName();
        Intent i = new Intent(this, AlarmActivity.class);
        i.putExtra("operation_id", alarm.getOperationId());
        i.putExtra("should_refresh", true);
        i.putExtra("should_stop_audio", true);
        i.putExtra("should_clear_notification", true);
        // Both notification kinds use request code 0 with FLAG_UPDATE_CURRENT, so they share one
        // PendingIntent whose extras are overwritten by the latest notification.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Set Channel ID for Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("org.drariria");
        }

        // Create Channel On Android O
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String name = "AlarmApp";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("org.drariria", name, importance);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        notificationManager.notify(NOTIFICATION_ID, builder.build());

        android.util.Log.i(TAG, "Scheduled Update Notificaiton");
    }

    /**
     * Returns true for every update, and for a new alarm only when its ID is not in the stored
     * list.
     */
    private boolean shouldShowNewAlarmNotification(boolean isUpdate, String opId) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // For example, with the stored value "a1,b2", an opId of "b2" is found, so the method
        // returns false and no alarm notification is shown.
        boolean isAlreadyReceivedOp = false;
        if (isUpdate) {
            isAlreadyReceivedOp = false;

        } else {
            // Check if operation has already been received or alarmed before
            String operationsCsv = prefs.getString(OPERATIONS, "");
            // Whole IDs are compared, so an ID that is part of a longer stored ID is still new.
            isAlreadyReceivedOp = Arrays.asList(operationsCsv.split(",")).contains(opId);

            Log.i(TAG, "Is already received operation?" + isAlreadyReceivedOp);
        }

        return isAlreadyReceivedOp == false;
    }

    /**
     * Rewrites the received list as at most the ten newest stored IDs plus the new one, so the
     * list never grows past eleven entries.
     */
    private void addOperationToReceivedList(Alarm alarm) {
        Log.i(TAG, "Adding Operation to already received list");

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String operationsCsv = prefs.getString(OPERATIONS, "");

        // Limit the size of previous operations
        String result = "";
        String[] operationsArray = operationsCsv.split(",");
        // For example, with 12 stored IDs startIndex is 2, so entries 2 to 11 are kept and the new
        // ID becomes the eleventh. Empty entries, such as the single "" from an empty preference,
        // are dropped.
        int startIndex = Math.max(0, operationsArray.length - 10);
        for (int i = startIndex; i < operationsArray.length; i++) {
            if (!operationsArray[i].isEmpty()) {
                result += operationsArray[i] + ",";
            }
        }

        // The new ID is appended last without a trailing comma, so the newest IDs always sit at
        // the end, which is where the trimming above keeps them.
        result += alarm.getOperationId();

        // commit writes synchronously, so the next start command already sees this ID when it
        // checks the list.
        prefs.edit().putString(OPERATIONS, result).commit();
    }

    /**
     * count is the whole number of pattern slots that fit into the total time. For example, 0.75 s
     * and 250 ms give 750 / 250 = 3 entries of 250 ms, and a total shorter than one slot gives an
     * empty array.
     */
    public long[] getVibrationPattern(double vibrationTimeSeconds, int patternDurationMillis) {
        int count = (int) (vibrationTimeSeconds * 1000.0 / patternDurationMillis);

        long[] pattern = new long[count];
        for (int i = 0; i < count; i++) {
            pattern[i] = patternDurationMillis;
        }

        return pattern;
    }

    /**
     * When the screen is off, acquires a full wake lock that turns the screen on and a partial CPU
     * lock, each with a 5000 ms timeout. A Handler on the calling thread's Looper releases both
     * after the same delay if they are still held.
     */
    private static void wakeUpScreen() {
        PowerManager powerManager = (PowerManager) AlarmApp.getInstance().getSystemService(POWER_SERVICE);
        boolean isScreenOn;
        // isInteractive exists only from API 20; older releases use isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = powerManager.isInteractive(); // check if screen is on
        } else {
            isScreenOn = powerManager.isScreenOn();
        }
        if (isScreenOn == false) {
            final PowerManager.WakeLock screenWakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "MH24_SCREENLOCK");
            int timeout = 5000;
            screenWakeLock.acquire(timeout);

            final PowerManager.WakeLock cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AA_SCREENLOCK");
            cpuWakeLock.acquire(timeout);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (screenWakeLock.isHeld()) {
                        screenWakeLock.release();
                    }
                    if (cpuWakeLock.isHeld()) {
                        cpuWakeLock.release();
                    }
                }
            }, timeout);
        }
    }

    /**
     * Posts the new-alarm notification, whose text names the alarm groups; with groups A and B it
     * reads "Alarmierung für: A, B, ". It then tries to wake the screen.
     */
    public void scheduleAlarmNotification(Alarm alarm) {
        android.util.Log.i(TAG, "scheduleAlarmNotification()");

        List<AlarmGroup> alarmGroups = alarm.getAlarmGroups();
        String alarmGroupText = "";
        for (AlarmGroup group : alarmGroups) {
            alarmGroupText += group.getName() + ", ";
        }

        String message = "Neue Alarmierung empfangen";
        // With no groups, the generic "Neue Alarmierung empfangen" text is kept.
        if (alarm.getAlarmGroups().size() > 0) {
            message = "Alarmierung für: " + alarmGroupText;
        }

        Notification.Builder builder = new Notification.Builder(this)
            .setContentTitle("AlarmApp").setContentText(message)
            .setSmallIcon(R.drawable.icon_notification)
            .setPriority(Notification.PRIORITY_MAX)
            .setWhen(0);                            // Unbekannt - sonst macht er Minutenzahl daraus


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
        // Take only the first 4 lines of the description
        String lines[] = alarm.getText().split("\n");
        for (int i = 0; i < Math.min(4, lines.length); i++) {
            inboxStyle.addLine(lines[i]);
        }
        inboxStyle.setBigContentTitle(alarm.getTitle());
        inboxStyle.setSummaryText(alarm.getAlarmedUsers().size() + " Einsatzkräfte alarmiert");
        builder.setStyle(inboxStyle);


        String packageName = getApplicationContext().getPackageName();
        Intent i = new Intent(this, AlarmActivity.class);
        i.putExtra("operation_id", alarm.getOperationId());
        i.putExtra("should_refresh", true);
        i.putExtra("should_stop_audio", true);
        i.putExtra("should_clear_notification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Set Channel ID for Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("org.drariria");
        }

        // Create Channel On Android O
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String name = "AlarmApp";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("org.drariria", name, importance);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        notificationManager.notify(NOTIFICATION_ID, builder.build());

        // The notification is already posted at this point; any failure while waking the screen is
        // only logged.
        try {
            wakeUpScreen();
        }catch (Exception e){
            android.util.Log.e(TAG, e.getMessage());
        }

        android.util.Log.i(TAG, "Scheduled Notificaiton");
    }

    /**
     * The update notification is shown exactly when the intent carried is_update set to true.
     */
    private boolean shouldShowUpdateNotification(boolean isUpdate) {
        return isUpdate;
    }

}
