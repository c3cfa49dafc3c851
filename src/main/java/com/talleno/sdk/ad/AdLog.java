/*
 * Writes debug logs under the tag "XgAd"; String.valueOf turns a null message into "null".
 */
package com.talleno.sdk.ad;

import android.util.Log;

public class AdLog {
    private static final String TAG = "XgAd";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
