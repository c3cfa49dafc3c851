/*
 * Provides the base class for a channel SDK integration. Every lifecycle and input hook from
 * IActivityLifecycle, and most ISdk calls, get a default that only writes a debug log, so a
 * subclass overrides just the hooks its channel needs and must supply login. It also holds
 * callbacks and a map handed in from outside and exposes them through getters for later reads.
 * Nothing here invokes those callbacks.
 */
package com.talleno.sdk.server;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talleno.sdk.common.bean.RoleData;
import com.talleno.sdk.common.bean.UserInfo;
import com.talleno.sdk.interfaces.IActivityLifecycle;
import com.talleno.sdk.interfaces.ISdk;
import com.talleno.sdk.interfaces.XgCallback;
import com.talleno.sdk.utils.XgLog;

import java.util.Map;

import org.json.JSONObject;

public abstract class ChannelSdk implements IActivityLifecycle, ISdk {
    /**
     * Stored by setYsdkCallback and returned by getYsdkCallback; no code in this class calls it.
     */
    private XgCallback ysdkCallback;
    private Map<String, Object> map;

    private XgCallback mLogoutCallback;

    /**
     * Final, so every subclass keeps this storage; a subclass reaches the logout callback only
     * through getLogoutCallback.
     */
    @Override
    public final void setLogoutCallback(XgCallback callback) {
        XgLog.d("setLogoutCallback");
        mLogoutCallback = callback;
    }

    public XgCallback getLogoutCallback() {
        return mLogoutCallback;
    }

    @Override
    public void onLoginResult(Activity activity, Object object) {
        XgLog.d("onLoginResult : " + object);
    }

    @Override
    public void uploadData(Activity activity, RoleData roleData, XgCallback callback) {
        XgLog.d("uploadData");
    }

    @Override
    public void accountCenter(Activity activity) {

    }

    @Override
    public void invoke(Activity activity, Map<String, Object> info) {
        XgLog.d("invoke");
    }

    @Override
    public void customerService(Activity activity, JSONObject json) {

    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        XgLog.d("onCreate");
    }

    @Override
    public void onStart(Activity activity) {
        XgLog.d("onStart");
    }

    @Override
    public void onResume(Activity activity) {
        XgLog.d("onResume");
    }

    @Override
    public void onPause(Activity activity) {
        XgLog.d("onPause");
    }

    @Override
    public void onStop(Activity activity) {
        XgLog.d("onStop");
    }

    @Override
    public void onDestroy(Activity activity) {
        XgLog.d("onDestroy");
    }

    @Override
    public void onRestart(Activity activity) {
        XgLog.d("onRestart");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        XgLog.d("onActivityResult");
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        XgLog.d("onNewIntent");
    }

    @Override
    public void onBackPressed(Activity activity) {
        XgLog.d("onBackPressed");
    }

    /**
     * The input hooks all return false by default, reporting the event as not handled.
     */
    @Override
    public boolean dispatchKeyEvent(Activity activity, KeyEvent event) {
        XgLog.d("dispatchKeyEvent");
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(Activity activity, MotionEvent ev) {
        XgLog.d("dispatchTouchEvent");
        return false;
    }

    @Override
    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        XgLog.d("onKeyDown");
        return false;
    }

    @Override
    public boolean onKeyUp(Activity activity, int keyCode, KeyEvent event) {
        XgLog.d("onKeyUp");
        return false;
    }
    /**
     * Overload of invoke that takes a callback instead of a map; the default only logs and never
     * calls the callback.
     */
    @Override
    public void invoke(Activity act, XgCallback callback) {
        XgLog.d("invoke");
    }

    public void setYsdkCallback(XgCallback callback) {
        ysdkCallback = callback;
    }

    public XgCallback getYsdkCallback() {
        return ysdkCallback;
    }
    /**
     * The field is assigned before the log line, so a null map is stored and then the toString
     * call throws NullPointerException.
     */
    public void setMap(Map<String, Object> map){
        this.map=map;
        XgLog.d("setMap:"+map.toString());
    }

    public Map<String, Object> getMap(){
        return map;
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        XgLog.d("onRequestPermissionsResult");
    }

    /**
     * The only abstract method: each subclass must perform its channel login, given a callback
     * typed to UserInfo.
     */
    abstract public void login(Activity activity, XgCallback<UserInfo> callback);
}
