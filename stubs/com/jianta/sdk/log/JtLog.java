package com.jianta.sdk.log;

import android.util.Log;

/** Stand-in for the second channel SDK's logger. */
public class JtLog {
    public static void d(String msg) {
        Log.d("JtSdk", String.valueOf(msg));
    }
}
