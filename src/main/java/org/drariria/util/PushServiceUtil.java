package org.drariria.util;

import android.content.Context;

import io.realm.Realm;

import org.drariria.application.AlarmApp;
import org.drariria.model.db.Alarm;
import org.drariria.model.db.PushServiceRegistration;
import org.drariria.services.AudioPlayerService;
import org.drariria.services.NotificationService;
import org.drariria.web.WebException;

public class PushServiceUtil {

    public static boolean hasRegistration(String platform) {
        return DbUtil.getPushServiceRegistration(platform) != null;
    }

    public static PushServiceRegistration getRegistration(String platform) {
        return DbUtil.getPushServiceRegistration(platform);
    }

    public static void RegisterSmartphone(String platform, String registrationId, String deviceId) {
        // The task takes the arguments in a different order than this method. It runs as an
        // AsyncTask and returns before the server answers.
        new AsyncTaskUtil.RegisterSmartphoneAsyncTask(registrationId, deviceId, platform).execute();
    }

    /**
     * Registers the FCM token as platform "fcma" on the server and stores the registration. Runs
     * synchronously, so call it off the UI thread.
     */
    public static void registerFcmPushService(String token) throws WebException {
        registerPushService("fcma", token);
    }

    /**
     * Registers this device for the platform with the given push registration id on the server and
     * stores the registration. Runs synchronously, so call it off the UI thread.
     */
    public static void registerPushService(String platform, String registrationId) throws WebException {
        Context ctx = AlarmApp.getInstance();
        String deviceId = Device.id(ctx);
        // The server call comes first; if it throws, nothing is stored and an earlier registration
        // stays.
        String smartphoneId = AlarmApp.getAuthWebClient().registerSmartphone(Device.name(ctx), deviceId, registrationId, platform, Device.version(ctx));

        PushServiceRegistration registration = new PushServiceRegistration();
        registration.setPlatform(platform);
        registration.setSmartphoneId(smartphoneId);
        registration.setDeviceId(deviceId);
        registration.setPushRegistrationId(registrationId);

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Replaces a stored registration with the same primary key instead of adding a second one.
        realm.copyToRealmOrUpdate(registration);
        realm.commitTransaction();
        LogEx.info("Registered " + platform + " push service with smartphone id " + smartphoneId);
    }

    /**
     * A new alarm is stored, notified and rings unless silent; a changed known alarm is stored and
     * notified as an update; a repeated one is passed on as is (the notification service skips it).
     * For a known alarm, what the message does not carry (state, groups, alarmed members, further
     * values) is taken from the stored one before comparing and storing.
     */
    public static void handleAlarmMessage(Alarm alarm, boolean isSilent) {
        Context ctx = AlarmApp.getInstance();
        String operationId = alarm.getOperationId();
        Alarm stored = DbUtil.getAlarm(operationId);
        // The merge must come before areAlarmsEqual, or a message lacking these parts would always
        // count as changed.
        if (stored != null) {
            if (alarm.getState() == null) alarm.setState(stored.getState());
            if (alarm.getAlarmGroups().isEmpty()) alarm.setAlarmGroups(stored.getAlarmGroups());
            if (alarm.getAlarmedUsers().isEmpty()) alarm.setAlarmedUsers(stored.getAlarmedUsers());
            if (alarm.getAdditionalValues().isEmpty()) alarm.setAdditionalValues(stored.getAdditionalValues());
        }
        // Only this branch starts the ringing; updates and repeats never ring again.
        if (stored == null) {
            LogEx.info("New alarm " + operationId);
            DbUtil.updateAlarm(alarm);
            NotificationService.start(ctx, alarm, false, isSilent);
            if (!isSilent) {
                AudioPlayerService.start(ctx);
            }
        } else if (!DbUtil.areAlarmsEqual(stored, alarm)) {
            LogEx.info("Alarm " + operationId + " has changed");
            DbUtil.updateAlarm(alarm);
            // true marks the notification as an update of a known alarm.
            NotificationService.start(ctx, alarm, true, isSilent);
        } else {
            // Not stored again, since it equals the stored one.
            NotificationService.start(ctx, alarm, false, isSilent);
        }
    }
}
