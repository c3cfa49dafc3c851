/*
 * Static holder for the Application and for the activity most recently created or resumed, kept
 * current by lifecycle callbacks that init registers. init must run first: getApp, the device id
 * accessors and PermissionUtils read the state it sets, and the accessors throw
 * NullPointerException before it.
 */
package com.talleno.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.talleno.sdk.common.base.SdkInfo;

/**
 * 持有 Application，并跟踪栈顶 Activity
 */
public class XgUtils {
    private static Application sApp;
    private static Activity sTopActivity;

    public static void init(Application app) {
        sApp = app;
        // Only activities created or resumed after this registration are seen.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Set on creation and on resume. Pausing or stopping leaves it unchanged, so the
                // value can be an activity that is no longer in front.
                sTopActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                sTopActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only when the destroyed activity is the tracked one, so destroying a
                // background activity keeps the current value.
                if (sTopActivity == activity) {
                    sTopActivity = null;
                }
            }
        });
    }

    public static Application getApp() {
        return sApp;
    }

    public static Activity getTopActivity() {
        return sTopActivity;
    }

    public static String getAdvertisingLogo() {
        return SdkInfo.getAdvertisingLogo();
    }

    public static String getSpfXiguaDeviceConfig() {
        // Reads the deviceId key of the private xg_sdk preferences, or the empty default when
        // nothing was ever stored.
        return sApp.getSharedPreferences("xg_sdk", Context.MODE_PRIVATE).getString("deviceId", "");
    }

    public static void setSpfXiguaDeviceConfig(String deviceId) {
        // apply writes to disk asynchronously, but later reads in this process already see the new
        // value.
        sApp.getSharedPreferences("xg_sdk", Context.MODE_PRIVATE).edit().putString("deviceId", deviceId).apply();
    }
}
