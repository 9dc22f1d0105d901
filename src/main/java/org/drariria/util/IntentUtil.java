/*
 * Opens the app's screens, a system settings dialog and a mail chooser, and stops its background
 * services. Screen launches pass through start, which adds FLAG_ACTIVITY_NEW_TASK when the caller
 * is not an Activity, so the same helpers work from services and receivers as well as from
 * screens. Values for the target screens travel as named intent extras.
 */
package org.drariria.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.drariria.activities.LoginActivity;
import org.drariria.activities.MainActivity;
import org.drariria.activities.MemberInfoActivity;
import org.drariria.activities.MigrateActivity;
import org.drariria.activities.alarm.AlarmActivity;
import org.drariria.services.AudioPlayerService;
import org.drariria.services.WebSockPushService;

public class IntentUtil {

    public static void displayLoginActivity(Context context) {
        start(context, new Intent(context, LoginActivity.class));
    }

    public static void displayMigrateActivity(Context context) {
        start(context, new Intent(context, MigrateActivity.class));
    }

    public static void displayAlarmListActivity(Context context, boolean clearTask) {
        Intent intent = new Intent(context, MainActivity.class);
        if (clearTask) {
            // NEW_TASK together with CLEAR_TASK removes the activities already in the task, so
            // MainActivity starts as the root of a fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        start(context, intent);
    }

    public static void displayAlarmActivity(Context context, String operationId, boolean shouldRefresh, boolean shouldStopAudio) {
        Intent intent = new Intent(context, AlarmActivity.class);
        // The extra keys operation_id, should_refresh and should_stop_audio must match the names
        // the receiving activity reads them by.
        intent.putExtra("operation_id", operationId);
        intent.putExtra("should_refresh", shouldRefresh);
        intent.putExtra("should_stop_audio", shouldStopAudio);
        start(context, intent);
    }

    public static void displayMemberInfoActivity(Context context, String memberId, String memberName) {
        Intent intent = new Intent(context, MemberInfoActivity.class);
        intent.putExtra("member_id", memberId);
        intent.putExtra("member_name", memberName);
        start(context, intent);
    }

    public static void requestIgnoreBatteryOptimizations(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The package: URI names this app, so the system dialog asks about exempting only it; it
        // is started on the activity itself and needs no NEW_TASK flag.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    public static void sendFeedbackEmailIntent(Context context) {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("vnd.android.cursor.dir/email");
        // EXTRA_EMAIL must be an array of addresses, even for a single one; the chooser lets the
        // user pick the mail app.
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mailbox.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, "Feedback zur Alarmapp");
        start(context, Intent.createChooser(email, "Feedback senden"));
    }

    public static void stopAudioPlayerService(Context context) {
        context.stopService(new Intent(context, AudioPlayerService.class));
    }

    public static void stopWebsockPushService(Context context) {
        WebSockPushService.stopWebsockPushService(context);
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a non-Activity context, such as the application or a service,
        // requires FLAG_ACTIVITY_NEW_TASK; an Activity context keeps the new screen in its own
        // task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
