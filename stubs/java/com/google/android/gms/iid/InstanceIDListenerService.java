// Stand-in for GCM Instance ID (com.google.android.gms.iid): base class of the app's token refresh listener; a test calls onTokenRefresh.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract void onTokenRefresh();
}
