/*
 * Wraps each app event in an Intent with string extras and sends it through the process-local
 * LocalBroadcastManager, so only receivers inside this app can see it. The public action constants
 * let receivers build matching IntentFilters. The alarm status action is taken from Actions
 * instead.
 */
package org.drariria;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends the app's local broadcasts; receivers register for these actions on the
 * LocalBroadcastManager.
 */
public class Broadcasts {
    public static final String GCM_REGISTERED = "org.drariria.actions.gcm_registered";
    public static final String SMARTPHONE_CREATED = "org.drariria.actions.smartphone_created";
    public static final String SMARTPHONE_UNREGISTERED = "org.drariria.actions.smartphone_unregistered";

    /**
     * Receivers read the extras "operation_id", "member_id" and "state"; AlarmActivity compares
     * "operation_id" with the alarm it is showing.
     */
    public static void sendAlarmstatusChangedBroadcast(Context context, String operationId, String memberId, String state) {
        Intent intent = new Intent(Actions.UPDATE_ALARM_STATUS);
        intent.putExtra("operation_id", operationId);
        intent.putExtra("member_id", memberId);
        intent.putExtra("state", state);
        send(context, intent);
    }

    public static void sendGCMRegisteredBroadcast(Context context, String registrationId) {
        send(context, new Intent(GCM_REGISTERED).putExtra("registration_id", registrationId));
    }

    public static void sendSmartphoneCreatedBroadcast(Context context, String smartphoneId) {
        send(context, new Intent(SMARTPHONE_CREATED).putExtra("smartphone_id", smartphoneId));
    }

    public static void sendSmartphoneUnregisteredBroadcast(Context context, String platform) {
        send(context, new Intent(SMARTPHONE_UNREGISTERED).putExtra("platform", platform));
    }

    /**
     * Delivery stays inside the process, and sendBroadcast returns without waiting for the
     * receivers to run.
     */
    private static void send(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
