package org.drariria.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.UUID;

/**
 * Identity of this phone as sent to the server when registering for push.
 */
public class Device {

    /**
     * ANDROID_ID, or a random id created once and kept in the preferences when there is none.
     */
    public static String id(Context context) {
        // Can be null or empty on some devices; then the id kept in the preferences is used.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            id = preferences.getString("device_id", null);
            // Created once and kept under "device_id", so later registrations send the same id
            // until the app data is cleared.
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("device_id", id).apply();
            }
        }
        return id;
    }

    public static String name(Context context) {
        // Manufacturer and model joined by one space; context is not used here or in version.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String version(Context context) {
        return Build.VERSION.RELEASE;
    }
}
