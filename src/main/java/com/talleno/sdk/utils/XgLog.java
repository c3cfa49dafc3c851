/*
 * Debug and error logging under one tag; a null message is logged as "null".
 */
package com.talleno.sdk.utils;

import android.util.Log;

public class XgLog {
    private static final String TAG = "XgSdk";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
