/*
 * Holds device facts in static fields for the rest of the app: screen width, visible window
 * height, the scale that fits a 720x1280 design, a per-install uuid that persists, and the top
 * cutout inset. It also reports network type and memory. init must run first with the activity: it
 * keeps the activity for updateLiuHaiInfo and getMemoryInfo, measures the screen, and loads or
 * creates the uuid.
 */
package com.rallalor.changecloth;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 屏幕、设备与网络信息
 */
public class DeviceInfoUtils {
    // 游戏美术的设计尺寸
    private static final float DESIGN_WIDTH = 720f;
    private static final float DESIGN_HEIGHT = 1280f;

    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;

    public static int widthPixels;
    private static int winHeight;
    // 让设计尺寸的图片铺满窗口的缩放倍率
    public static float resScale = 1f;

    public static String uuid;
    public static int liuHaiHeight;
    public static String account = "";

    /**
     * Set only by init; while it is null, updateLiuHaiInfo leaves liuHaiHeight at 0.
     */
    private static Activity sActivity;

    public static void initScreenSizeInfo(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        widthPixels = metrics.widthPixels;
        // The visible frame can have zero height before layout, so the full display height is used
        // in that case.
        winHeight = frame.height() > 0 ? frame.height() : metrics.heightPixels;
        // Taking the larger ratio makes the design cover the window on both axes. For 1080x1920,
        // max(1.5, 1.5) gives 1.5. For 1080x2000, max(1.5, 1.5625) gives 1.5625, so the width
        // overflows a little.
        resScale = Math.max(widthPixels / DESIGN_WIDTH, winHeight / DESIGN_HEIGHT);
    }

    public static void init(Activity activity) {
        sActivity = activity;
        initScreenSizeInfo(activity);
        String saved = SharedPreferencesUtils.getString(activity, "uuid", null);
        // The uuid is generated once and saved, so it is the same across restarts until the app's
        // preferences are cleared.
        if (saved == null) {
            saved = UUID.randomUUID().toString();
            SharedPreferencesUtils.setString(activity, "uuid", saved);
        }
        uuid = saved;
    }

    public static int getWinHeight() {
        return winHeight;
    }

    /**
     * 刘海高度：显示挖孔区域的顶部安全距离，没有则为 0
     */
    public static void updateLiuHaiInfo() {
        // Reset first so that a window without a cutout, or a call before init, reports 0 rather
        // than an older value.
        liuHaiHeight = 0;
        if (sActivity == null) {
            return;
        }
        // getRootWindowInsets returns null until the decor view is attached, which is why insets
        // is checked.
        WindowInsets insets = sActivity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout != null) {
            liuHaiHeight = cutout.getSafeInsetTop();
        }
    }

    public static String getMemoryInfo() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) sActivity.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(memoryInfo);
        JSONObject json = new JSONObject();
        try {
            // Both values are in bytes and are returned together as one JSON string with the keys
            // totalMem and availMem.
            json.put("totalMem", memoryInfo.totalMem);
            json.put("availMem", memoryInfo.availMem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
    }
}
