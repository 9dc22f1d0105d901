// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): base class of the app's push service; a test delivers messages and tokens by calling the callbacks.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Abstract here, while Firebase gives an empty default.
     */
    public abstract void onMessageReceived(RemoteMessage remoteMessage);

    public void onNewToken(String token) {
        // Nothing by default; the app's subclass stores the token.
    }
}
