/*
 * Package-private holder that bundles the manager, activity and callback for a login response.
 */
package com.talleno.sdk.server;

import android.app.Activity;

import com.talleno.sdk.interfaces.XgCallback;

/**
 * LoginResponseCallback 读取的登录上下文
 */
class LoginCallback {
    ChannelManager manager;
    Activity activity;
    XgCallback callback;
}
