/*
 * Fetches a push token from the instance ID service on the service's worker thread and hands it to
 * sendRegistrationToServer. That method always broadcasts the token, then registers the device
 * with the web server through PushServiceUtil only when no "Android_GCM" registration is stored or
 * the stored token differs. Any exception thrown while getting the token or registering is logged
 * and swallowed, so a failed attempt leaves the stored registration as it was.
 */
package org.drariria.services.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.drariria.Broadcasts;
import org.drariria.model.db.PushServiceRegistration;
import org.drariria.util.Device;
import org.drariria.util.LogEx;
import org.drariria.util.PushServiceUtil;

public class GcmRegistrationIntentService extends IntentService
{
    private static final String TAG = "RegIntentService";
    public GcmRegistrationIntentService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        PreferenceManager.getDefaultSharedPreferences(this);
        try
        {
            InstanceID instanceID = InstanceID.getInstance(this);
            // This is a blocking network call, which is allowed here because onHandleIntent runs
            // off the main thread.
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token: " + token);
            sendRegistrationToServer(token);
        }
        catch (Exception e)
        {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }

    private void sendRegistrationToServer(String registrationId)
    {
        LogEx.verbose("Received registration id " + registrationId);
        // The broadcast goes out before the comparison, so listeners hear about every token,
        // including unchanged ones.
        Broadcasts.sendGCMRegisteredBroadcast(this, registrationId);

        // An unchanged token causes no server call; only a missing or different stored token leads
        // to registration.
        if(PushServiceUtil.hasRegistration("Android_GCM"))
        {
            PushServiceRegistration pushServiceRegistration = PushServiceUtil.getRegistration("Android_GCM");
            if (pushServiceRegistration.getPushRegistrationId().equals(registrationId))
            {
                LogEx.info("Registration is still valid...");
            }
            else
            {
                LogEx.info("PushService Registration has changed. Updating...");
                // Same call as a first registration; the async task stores the server's new
                // smartphone id with the new token.
                PushServiceUtil.RegisterSmartphone("Android_GCM", registrationId, Device.id(GcmRegistrationIntentService.this));
            }
        }
        else
        {
            // register new smartphone
            LogEx.info("Registering GCM Push Service. Creating...");
            PushServiceUtil.RegisterSmartphone("Android_GCM", registrationId, Device.id(GcmRegistrationIntentService.this));
        }
    }
}
