/*
 * Wraps small Android lookups for the game shell: whether any network is connected, a modal dialog
 * with one button, and the app's version name and code. Both version getters go through
 * getPackageInfo, which turns a missing package into null, so callers get "" or 0 instead of an
 * exception.
 */
package com.rallalor.changecloth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AndroidUtils {

    public static boolean checkIfNetworkConnected(Context context) {
        // Connected means DeviceInfoUtils reports anything other than NETWORK_NONE, so Wi-Fi and
        // mobile both count.
        return DeviceInfoUtils.getNetworkType(context) != DeviceInfoUtils.NETWORK_NONE;
    }

    /**
     * 只有一个确认按钮的提示框
     */
    public static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", listener)
                .show();
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
