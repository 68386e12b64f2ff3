/*
 * Writes debug and error messages to the Android log under one fixed tag.
 */
package com.jd.ad.sdk.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "AdSdk";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
