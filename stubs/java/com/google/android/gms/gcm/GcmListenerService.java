// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm): base class of the app's GCM listener; a test delivers messages by calling onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract void onMessageReceived(String from, Bundle data);
}
