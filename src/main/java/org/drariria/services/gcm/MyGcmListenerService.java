/*
 * Receives push messages but ignores their contents, only logging a warning for each one.
 */
package org.drariria.services.gcm;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {
    private static final String TAG = "MyGcmListenerService";
    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        Log.w(TAG, "GCM IS DISABLED NOW!!!!");
    }
}
