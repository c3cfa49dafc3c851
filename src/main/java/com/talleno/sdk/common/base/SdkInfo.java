/*
 * Holds the appId and appKey the game passes at init. Channel settings are read from the host
 * app's manifest meta-data each time they are asked for. A missing key, a missing meta-data bundle
 * or a failed lookup all yield "".
 */
package com.talleno.sdk.common.base;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.talleno.sdk.BuildConfig;
import com.talleno.sdk.utils.XgUtils;

/**
 * SDK 配置：appId、appKey 由游戏初始化时传入，渠道参数读取 AndroidManifest 的 meta-data
 */
public class SdkInfo {
    /**
     * Both stay null until the game calls the setters.
     */
    private static Long sAppId;
    private static String sAppKey;

    public static void setAppId(Long appId) {
        sAppId = appId;
    }

    public static Long getAppId() {
        return sAppId;
    }

    public static void setAppKey(String appKey) {
        sAppKey = appKey;
    }

    public static String getAppKey() {
        return sAppKey;
    }

    public static String getChannelNo() {
        return getMetaData("XG_CHANNEL_NO");
    }

    public static String getAdvertisingLogo() {
        return getMetaData("XG_ADVERTISING_LOGO");
    }

    public static String getPackageId() {
        return getMetaData("XG_PACKAGE_ID");
    }

    public static String getGameCode() {
        return getMetaData("XG_GAME_CODE");
    }

    public static String getSdkVersion() {
        return BuildConfig.VERSION_NAME;
    }

    private static String getMetaData(String key) {
        try {
            ApplicationInfo info = XgUtils.getApp().getPackageManager()
                    .getApplicationInfo(XgUtils.getApp().getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // aapt 把纯数字的值存为数字，统一按字符串返回
            Object value = metaData == null ? null : metaData.get(key);
            // String.valueOf also covers values stored as numbers, so 1001 comes back as "1001".
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
