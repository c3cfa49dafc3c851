/*
 * Reads and writes string values in the app-private preferences file "changecloth", reopening it
 * through the Context on every call.
 */
package com.rallalor.changecloth;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    private static final String FILE_NAME = "changecloth";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setString(Context context, String key, String value) {
        // apply writes to disk in the background, while a following getString sees the new value
        // at once.
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean contains(Context context, String key) {
        return preferences(context).contains(key);
    }

    public static String getString(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }
}
