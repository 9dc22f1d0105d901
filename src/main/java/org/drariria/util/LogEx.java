/*
 * Writes app messages to the Android log under one fixed tag, so all of the app's output can be
 * filtered together.
 */
package org.drariria.util;

import android.util.Log;

public class LogEx {
    private static final String TAG = "AlarmApp";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void warning(String message) {
        Log.w(TAG, message);
    }

    public static void exception(String message) {
        Log.e(TAG, message);
    }

    public static void exception(Throwable throwable) {
        // The throwable's toString serves as the message, so the entry still names the exception
        // type.
        Log.e(TAG, throwable.toString(), throwable);
    }

    public static void exception(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
