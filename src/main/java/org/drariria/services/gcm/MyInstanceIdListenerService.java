/*
 * Reacts to a token refresh by starting GcmRegistrationIntentService, which fetches the new token
 * and re-registers when it changed.
 */
package org.drariria.services.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIdListenerService extends InstanceIDListenerService
{
    private static final String TAG = "MyInstanceIDLS";

    @Override
    public void onTokenRefresh()
    {
        Intent intent = new Intent(this, GcmRegistrationIntentService.class);
        startService(intent);
    }
}
