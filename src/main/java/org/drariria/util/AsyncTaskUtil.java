/*
 * Background tasks that keep the device's push registration in step with the web server, sharing
 * PushServiceRegistration records stored in Realm per platform. Registering asks the server for a
 * smartphone id and stores it locally, then broadcasts it and starts a check. Unregistering calls
 * the server first, and only after a successful call removes the local record and broadcasts on
 * the UI thread. The check fetches the server's device list and logs it next to the local
 * registrations.
 */
package org.drariria.util;

import android.os.AsyncTask;
import android.util.Log;

import io.realm.Realm;

import java.util.List;

import org.drariria.Broadcasts;
import org.drariria.application.AlarmApp;
import org.drariria.model.classes.DeviceData;
import org.drariria.model.db.PushServiceRegistration;
import org.drariria.web.WebException;

public class AsyncTaskUtil {

    /**
     * Its result is the server-assigned smartphone id, or null when the server call failed.
     */
    public static class RegisterSmartphoneAsyncTask extends AsyncTask<Void, Void, String>
    {
        String registrationId;
        String deviceId;
        String platform;

        /**
         * The private no-argument constructor keeps the task from being created without its three
         * values.
         */
        private RegisterSmartphoneAsyncTask() {}

        public RegisterSmartphoneAsyncTask(String registrationId, String deviceId, String platform) {
            this.registrationId = registrationId;
            this.deviceId = deviceId;
            this.platform = platform;
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            LogEx.info("==========================================================================");
            LogEx.info("Registering Smartphone on web server. Platform is " + platform);
            LogEx.info("==========================================================================");

            String smartphoneId = null;

            try
            {
                // Arguments go as device name, device id, push token, platform, app version; a
                // WebException ends the task with null and stores nothing.
                smartphoneId = AlarmApp.getAuthWebClient().registerSmartphone(Device.name(AlarmApp.getInstance()), deviceId, registrationId, platform, Device.version(AlarmApp.getInstance()));
            } catch (WebException e)
            {
                e.printStackTrace();
                return null;
            }

            // A null id from the server also skips storing, and onPostExecute then does nothing.
            if (smartphoneId != null)
            {
                Realm realm = Realm.getDefaultInstance();
                // The logged count is taken before the new record is written, so it excludes this
                // registration.
                LogEx.info("Device count is " + realm.where(PushServiceRegistration.class).equalTo("platform", platform).count());

                LogEx.info("Adding new Push Service Registration");
                PushServiceRegistration pushServiceRegistration = new PushServiceRegistration();

                pushServiceRegistration.setPlatform(platform);
                pushServiceRegistration.setSmartphoneId(smartphoneId);
                pushServiceRegistration.setDeviceId(deviceId);
                pushServiceRegistration.setPushRegistrationId(registrationId);

                realm.beginTransaction();
                // Replaces a stored record that has the same primary key instead of adding a
                // second one.
                realm.copyToRealmOrUpdate(pushServiceRegistration);
                realm.commitTransaction();
                realm.close();
            }

            return smartphoneId;
        }

        @Override
        protected void onPostExecute(String smartphoneId)
        {
            // Runs on the UI thread; the follow-up check starts only after a successful
            // registration.
            if (smartphoneId != null)
            {
                Broadcasts.sendSmartphoneCreatedBroadcast(AlarmApp.getInstance(), smartphoneId);
                new CheckRegistrationAsyncTask().execute();
            }
        }
    }

    /**
     * Returns the platform as a success signal, or null when there was nothing to unregister or
     * the server call failed.
     */
    public static class UnregisterSmartphoneAsyncTask extends AsyncTask<Void, Void, String>
    {
        String platform;

        private UnregisterSmartphoneAsyncTask(){}

        public UnregisterSmartphoneAsyncTask(String platform)
        {
            this.platform = platform;
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            PushServiceRegistration pushServiceRegistration = DbUtil.getPushServiceRegistration(platform);
            // Without a local record the server is never contacted.
            if(pushServiceRegistration == null) return null;

            try
            {
                // The server identifies the device by the stored device id, not by the smartphone
                // id.
                AlarmApp.getAuthWebClient().unregisterSmartphone(pushServiceRegistration.getDeviceId());}
            catch (Exception e)
            {
                LogEx.exception(e);
                return null;
            }

            return platform;
        }

        @Override
        protected void onPostExecute(String platform)
        {
            // Local cleanup happens only after the server accepted the unregistration, so a failed
            // call keeps the local record.
            if (platform != null)
            {
                // check if registration really exists
                if(DbUtil.getPushServiceRegistration(platform) != null)
                {
                    try
                    {
                        // remove push service registration from database
                        DbUtil.deletePushServiceRegistration(platform);

                        // send broadcast about smartphone unregistration
                        Broadcasts.sendSmartphoneUnregisteredBroadcast(AlarmApp.getInstance(), platform);

                        // for websockets stop service if it is running.
                        if(platform.equals("websock"))
                            IntentUtil.stopWebsockPushService(AlarmApp.getInstance());
                    }
                    catch (Exception e)
                    {
                        // A failure partway leaves the earlier steps done, for example the record
                        // deleted but no broadcast sent.
                        LogEx.exception(e);
                    }
                }
            }
        }
    }

    /**
     * Only logs the server and client registrations one after the other; it changes neither side.
     */
    public static class CheckRegistrationAsyncTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                // Needs a logged-in user and a current organization; only WebException is caught,
                // so other exceptions leave the task.
                List<DeviceData> deviceDataList = AlarmApp.getAuthWebClient().fetchDeviceList(AlarmApp.getCurrentOrganization().getId(), AlarmApp.getUserR().getMemberId());
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();

                Log.i("DIFF", "==================================");

                for (DeviceData deviceData : deviceDataList)
                {
                    Log.i("DIFF", "Server " + deviceData.getPlatform() + " " + deviceData.getRegistrationId());
                }

                for(PushServiceRegistration pushServiceRegistration : realm.where(PushServiceRegistration.class).findAll())
                {
                    Log.i("DIFF", "Client " + pushServiceRegistration.getPlatform() + " " + pushServiceRegistration.getPushRegistrationId());
                }


                realm.commitTransaction();
                realm.close();
            }
            catch (WebException e)
            {
                e.printStackTrace();
            }

            return null;
        }
    }
}
