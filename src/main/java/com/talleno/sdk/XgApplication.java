/*
 * Runs at process start: it stores the Application in XgUtils before registering the channel, so
 * code that later calls XgUtils.getApp, such as AppInfo and DeviceInfo, finds it.
 */
package com.talleno.sdk;

import android.app.Application;

import com.talleno.sdk.server.ChannelManager;
import com.talleno.sdk.utils.XgUtils;

/**
 * SDK 的 Application：保存应用并注册渠道
 */
public class XgApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        XgUtils.init(this);
        ChannelManager.getInstance().register();
    }
}
