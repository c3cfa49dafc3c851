/*
 * The SDK's public surface for the game. Every call takes the current Activity, results come back
 * through callback objects rather than return values, and invoke is overloaded to take either a
 * key-value map or a callback.
 */
package com.talleno.sdk.interfaces;

import android.app.Activity;

import com.talleno.sdk.common.bean.RoleData;
import com.talleno.sdk.common.bean.XgPayInfo;

import java.util.Map;

import org.json.JSONObject;

/**
 * SDK 对外接口
 */
public interface ISdk {
    void setLogoutCallback(XgCallback callback);

    void init(Activity activity, XgCallback callback);

    void onLoginResult(Activity activity, Object obj);

    void uploadData(Activity activity, RoleData roleData, XgCallback callback);

    void logout(Activity activity);

    void pay(Activity activity, XgPayInfo payInfo, XgCallback callback);

    void exit(Activity activity, XgExitCallback callback);

    void invoke(Activity activity, Map<String, Object> map);

    void invoke(Activity activity, XgCallback callback);

    void accountCenter(Activity activity);

    void customerService(Activity activity, JSONObject jsonData);
}
