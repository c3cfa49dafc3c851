/*
 * Receives the outcome of one request; onDenied and onShouldShowRationale can both fire for the
 * same request.
 */
package com.rallalor.permission;

import java.util.List;

/**
 * 权限申请结果
 */
public interface PermissionListener {
    void onGranted();

    void onDenied(List<String> deniedList);

    void onShouldShowRationale(List<String> showRationaleList);
}
