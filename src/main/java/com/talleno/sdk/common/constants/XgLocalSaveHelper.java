/*
 * A single shared instance reads and writes the "xg_sdk" preferences through XgUtils.getApp, so
 * XgUtils.init must run first. oaid is only read here, and both getters return "" when nothing is
 * stored.
 */
package com.talleno.sdk.common.constants;

import android.content.Context;
import android.content.SharedPreferences;

import com.talleno.sdk.utils.XgUtils;

/**
 * SDK 本地存储：oaid 与聚合服务器域名
 */
public class XgLocalSaveHelper {
    private static final XgLocalSaveHelper sInstance = new XgLocalSaveHelper();

    public static XgLocalSaveHelper getInstance() {
        return sInstance;
    }

    private SharedPreferences preferences() {
        return XgUtils.getApp().getSharedPreferences("xg_sdk", Context.MODE_PRIVATE);
    }

    public String getOaid() {
        return preferences().getString("oaid", "");
    }

    public String getDomainUrl() {
        return preferences().getString("domainUrl", "");
    }

    public void setDomainUrl(String domainUrl) {
        preferences().edit().putString("domainUrl", domainUrl).apply();
    }
}
