/*
 * Checks runtime permissions against the application context and requests a set of them through
 * the tracked top activity, with REQUEST_CODE as the code of the answer.
 */
package com.talleno.sdk.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * 权限检查与申请
 */
public class PermissionUtils {
    private static final PermissionUtils sInstance = new PermissionUtils();
    private static final int REQUEST_CODE = 10001;

    private String[] permissions = new String[0];

    public static PermissionUtils getInstance() {
        return sInstance;
    }

    /**
     * Returns a fresh instance, not the shared one, holding the given array, which request()
     * passes on as it is.
     */
    public static PermissionUtils permission(String... permissions) {
        PermissionUtils request = new PermissionUtils();
        request.permissions = permissions;
        return request;
    }

    public boolean checkSelfPermission(String permission) {
        return XgUtils.getApp().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 由栈顶 Activity 申请尚未授予的权限
     */
    public void request() {
        // With no tracked top activity the request is dropped without notice. XgUtils.init must
        // have run before any activity can be tracked.
        Activity activity = XgUtils.getTopActivity();
        if (activity != null) {
            activity.requestPermissions(permissions, REQUEST_CODE);
        }
    }
}
