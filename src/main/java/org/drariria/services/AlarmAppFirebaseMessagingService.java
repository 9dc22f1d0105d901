package org.drariria.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.drariria.application.AlarmApp;
import org.drariria.model.db.Alarm;
import org.drariria.model.db.PushServiceRegistration;
import org.drariria.util.BundleUtil;
import org.drariria.util.DbUtil;
import org.drariria.util.LogEx;
import org.drariria.util.PushServiceUtil;
import org.drariria.web.WebException;

/**
 * Receives FCM pushes for alarms and keeps the stored FCM token and the server registration in
 * step.
 */
public class AlarmAppFirebaseMessagingService extends FirebaseMessagingService {
    final String TAG = "AlarmApp_FCM";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.v(TAG, "onMessageReceived");

        String title = remoteMessage.getData().get("title");
        String message = remoteMessage.getData().get("text");
        String kind = remoteMessage.getData().get("kind");
        String isSilentValue = remoteMessage.getData().get("is_silent");

        Log.d(TAG, "Message: " + message);

        // Messages are dropped while no user is logged in, so nothing is shown after logout.
        if (AlarmApp.isUserLoggedIn() == false) {
            return;
        }

        LogEx.verbose("Push message contains " + remoteMessage.getData().keySet());
        LogEx.verbose("Kind is " + kind);

        // A message without "kind" is ignored; "alarm_status" messages are read but not acted on.
        if ("alarm".equals(kind)) {
            Alarm alarm = BundleUtil.createAlarmFromMap(remoteMessage.getData());
            // parseBoolean gives false for a missing or non-"true" value, so an alarm is loud
            // unless the push says otherwise.
            boolean isSilent = Boolean.parseBoolean(isSilentValue);
            PushServiceUtil.handleAlarmMessage(alarm, isSilent);
        }

        if ("alarm_status".equals(kind)) {
            // TODO: handle status message
        }
    }

    /**
     * Called if a new FCM Token is generated.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Store token in preferences.
        SharedPreferences sharedPref = getSharedPreferences("_", MODE_PRIVATE);
        // The token is stored before the login check, so getFcmToken returns it even when no
        // registration follows.
        sharedPref.edit().putString("fb", token).apply();

        if (AlarmApp.isUserLoggedIn() == false) { return; }

        try {
            // This is needed to unregister possible old device ID on the server
            PushServiceRegistration registration = DbUtil.getPushServiceRegistration("fcma");
            // The old device ID is unregistered first so the server does not keep pushing to the
            // stale token; a failure there is only logged and the new token is registered anyway.
            if (registration != null) {
                // Unregister old firetoken before updating to new
                try {
                    AlarmApp.getAuthWebClient().unregisterSmartphone(registration.getDeviceId());
                } catch (WebException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            PushServiceUtil.registerFcmPushService(token);
        } catch (WebException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns "empty" until onNewToken has stored a token.
     */
    public static String getFcmToken(Context ctxt) {
        String DEFAULT_TOKEN = "empty";
        SharedPreferences sharedPref = ctxt.getSharedPreferences("_", MODE_PRIVATE);
        return sharedPref.getString("fb", DEFAULT_TOKEN);
    }
}
