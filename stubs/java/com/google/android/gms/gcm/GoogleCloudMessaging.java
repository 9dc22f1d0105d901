// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm): only the Instance ID scope constant.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
