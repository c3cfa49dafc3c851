/*
 * Reports the host app's package name, launcher label and version name, all read through the
 * Application held by XgUtils, so XgUtils.init must have run. The version name becomes "" if the
 * package lookup fails.
 */
package com.talleno.sdk.common.base;

import android.content.pm.PackageManager;

import com.talleno.sdk.utils.XgUtils;

/**
 * 当前应用信息
 */
public class AppInfo {

    public static String getPackageName() {
        return XgUtils.getApp().getPackageName();
    }

    public static String getAppName() {
        PackageManager pm = XgUtils.getApp().getPackageManager();
        return String.valueOf(XgUtils.getApp().getApplicationInfo().loadLabel(pm));
    }

    public static String getAppVersionName() {
        try {
            return XgUtils.getApp().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
