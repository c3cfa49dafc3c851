/*
 * Reports device, system and network facts as strings. An identifier the system refuses, or lacks,
 * comes back as "" rather than null or an exception. Most methods read XgUtils.getApp, so
 * XgUtils.init must have run; getMacAddress and getAppVersionCode take a Context instead.
 */
package com.talleno.sdk.common.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.talleno.sdk.utils.XgUtils;

/**
 * 设备信息；系统拒绝提供的标识返回空串
 */
public class DeviceInfo {

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getSystemName() {
        return "android";
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getDeviceId() {
        try {
            String id = telephony().getDeviceId();
            return id == null ? "" : id;
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getImei() {
        try {
            String imei = telephony().getImei();
            return imei == null ? "" : imei;
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // Both a missing connection info and a null address map to "".
        return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
    }

    public static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) XgUtils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, Ethernet included, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static String getAppVersionCode(Context context) {
        try {
            // versionCode is turned into a decimal string, so 12 becomes "12".
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) XgUtils.getApp().getSystemService(Context.TELEPHONY_SERVICE);
    }
}
