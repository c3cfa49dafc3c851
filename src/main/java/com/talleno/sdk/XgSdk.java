/*
 * Public entry point for the game side of the SDK: it is a single shared instance, and nearly
 * every call logs through XgLog and then hands its arguments unchanged to the ChannelManager
 * singleton, covering init, login, role data upload, payment, logout, exit and Activity lifecycle
 * events. The four-argument init must run first, since it stores the app id and key in SdkInfo
 * before ChannelManager is initialised. The key, touch and back-press hooks answer locally and
 * never reach ChannelManager. It also keeps caller-supplied real-name fields that getRealNameInfo
 * turns into a JSON string, and it nests a domain-lookup callback and an init-failure toast task.
 */
package com.talleno.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.jt.domain.JtDomainCallback;
import com.talleno.sdk.common.base.SdkInfo;
import com.talleno.sdk.common.bean.RoleData;
import com.talleno.sdk.common.bean.XgLoginInfo;
import com.talleno.sdk.common.bean.XgPayInfo;
import com.talleno.sdk.common.constants.XgLocalSaveHelper;
import com.talleno.sdk.interfaces.IActivityLifecycle;
import com.talleno.sdk.interfaces.ISdk;
import com.talleno.sdk.interfaces.XgCallback;
import com.talleno.sdk.interfaces.XgExitCallback;
import com.talleno.sdk.server.ChannelManager;
import com.talleno.sdk.utils.XgLog;

import java.util.Map;

import org.json.JSONObject;

/**
 * SDK 对外提供接口实现类
 */
public class XgSdk implements IActivityLifecycle, ISdk {

    /**
     * Built eagerly when the class loads, so getInstance needs no locking and always returns this
     * same object.
     */
    private static final XgSdk ourInstance = new XgSdk();
    /**
     * The real-name fields stay null until their setters are called, and only getRealNameInfo
     * reads them together.
     */
    private String idcardkey;
    private String age;

    public static XgSdk getInstance() {
        return ourInstance;
    }

    private XgSdk() {
    }
    private String birthDate ;



    @Override
    public void setLogoutCallback(XgCallback callback) {
        XgLog.d("XgSdk setLogoutCallback");
        ChannelManager.getInstance().setLogoutCallback(callback);
    }

    /**
     * 初始化SDK 停用
     * @param activity 传入activity
     * @param callback SDK callback
     */
    @Override
    @Deprecated
    public void init(Activity activity, XgCallback callback) {
        // This overload always throws, so callers must use the four-argument init that takes the
        // app id and key.
        throw new RuntimeException("废弃接口");
    }

    /**
     * 初始化
     * @param activity 传入activity
     * @param appid 申请的appId
     * @param appkey 申请的appKey
     * @param callback SDK callback
     */
    public void init(final Activity activity, final String appid, final String appkey, final XgCallback callback) {
        XgLog.d("XgSdk init");
        // Long.valueOf throws NumberFormatException for a null or non-numeric appid, and then
        // ChannelManager.init is never reached. The id and key are stored before channel init so
        // that it can read them.
        SdkInfo.setAppId(Long.valueOf(appid));
        SdkInfo.setAppKey(appkey);
        ChannelManager.getInstance().init(activity, callback);
    }

    /**
     * 用户登录（渠道SDK登录）
     * @param activity 传入activity
     * @param callback SDK callback
     */
    public void login(Activity activity, XgCallback<XgLoginInfo> callback) {
        XgLog.d("XgSdk login");
        ChannelManager.getInstance().login(activity, callback);
    }

    /**
     * 登录后，SDK服务器返回验证结果（停用）
     * @param activity 传入activity
     * @param obj 返回数据
     */
    @Override
    @Deprecated
    public void onLoginResult(Activity activity, Object obj) {
        XgLog.d("XgSdk onLoginResult : " + obj);
        // Although deprecated, this still forwards the raw result object to ChannelManager.
        ChannelManager.getInstance().onLoginResult(activity, obj);
    }

    /**
     * 提交用户游戏相关信息
     * @param activity 传入activity
     * @param roleData 上传数据
     * @param callback SDK callback
     */
    @Override
    public void uploadData(Activity activity, RoleData roleData, XgCallback callback) {
        XgLog.d("XgSdk uploadData : " + roleData);
        ChannelManager.getInstance().uploadData(activity, roleData, callback);
    }

    /**
     * 退出账号
     * @param activity 传入activity
     */
    @Override
    public void logout(Activity activity) {
        XgLog.d("XgSdk logout");
        ChannelManager.getInstance().logout(activity);
    }

    /**
     * 应用内支付
     * @param activity 传入activity
     * @param payInfo 支付参数
     * @param callback SDK callback
     */
    @Override
    public void pay(Activity activity, XgPayInfo payInfo, XgCallback callback) {
        XgLog.d("XgSdk pay : " + payInfo);
        ChannelManager.getInstance().pay(activity, payInfo, callback);
    }

    /**
     * 退出游戏
     * @param activity 传入activity
     * @param callback SDK callback
     */
    @Override
    public void exit(Activity activity, XgExitCallback callback) {
        XgLog.d("XgSdk exit");
        ChannelManager.getInstance().exit(activity, callback);
    }

    /**
     * 将参数交给渠道管理器
     * @param map 参数
     */
    public void setMap(Map<String, Object> map) {
        // Unlike the other forwarding calls, this one writes no log line.
        ChannelManager.getInstance().setMap(map);
    }

    /**
     * 调用渠道特殊实现接口
     * @param activity 传入activity
     * @param map 参数
     */
    @Override
    public void invoke(Activity activity, Map<String, Object> map) {
        XgLog.d("XgSdk invoke : " + map);
        ChannelManager.getInstance().invoke(activity, map);
    }

    @Override
    public void accountCenter(Activity activity) {
        XgLog.d("XgSdk accountCenter");
        ChannelManager.getInstance().accountCenter(activity);
    }


    @Override
    public void customerService(Activity activity, JSONObject jsonData) {
        XgLog.d("XgSdk customerService");
        ChannelManager.getInstance().customerService(activity,jsonData);
    }

    /**
     * 渠道SDK执行了Activity 的 onCreate()
     * @param activity 传入activity
     * @param savedInstanceState 数据
     */
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        XgLog.d("XgSdk onCreate");
        ChannelManager.getInstance().onCreate(activity, savedInstanceState);
    }

    /**
     * 渠道SDK执行了Activity 的 onStart()
     * @param activity 传入activity
     */
    @Override
    public void onStart(Activity activity) {
        XgLog.d("XgSdk onStart");
        ChannelManager.getInstance().onStart(activity);
    }

    /**
     * 渠道SDK执行了Activity 的 onResume()
     * @param activity 传入activity
     */
    @Override
    public void onResume(Activity activity) {
        XgLog.d("XgSdk onResume");
        ChannelManager.getInstance().onResume(activity);
    }

    /**
     * 渠道SDK执行了Activity 的 onPause()
     * @param activity 传入activity
     */
    @Override
    public void onPause(Activity activity) {
        XgLog.d("XgSdk onPause");
        ChannelManager.getInstance().onPause(activity);
    }

    /**
     * 渠道SDK执行了Activity 的 onStop()
     * @param activity 传入activity
     */
    @Override
    public void onStop(Activity activity) {
        XgLog.d("XgSdk onStop");
        ChannelManager.getInstance().onStop(activity);
    }

    /**
     * 渠道SDK执行了Activity 的 onDestroy()
     * @param activity 传入activity
     */
    @Override
    public void onDestroy(Activity activity) {
        XgLog.d("XgSdk onDestroy");
        ChannelManager.getInstance().onDestroy(activity);
    }

    /**
     * 渠道SDK执行了Activity 的 onRestart()
     * @param activity 传入activity
     */
    @Override
    public void onRestart(Activity activity) {
        XgLog.d("XgSdk onRestart");
        ChannelManager.getInstance().onRestart(activity);
    }

    /**
     * 渠道SDK执行了Activity 的 onActivityResult()
     * @param activity 传入activity
     * @param requestCode 请求码
     * @param resultCode 返回码
     * @param data 数据
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        XgLog.d("XgSdk onActivityResult");
        ChannelManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * 渠道SDK执行了Activity 的 onNewIntent()
     * @param activity 传入activity
     * @param intent 携带数据
     */
    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        XgLog.d("XgSdk onNewIntent");
        ChannelManager.getInstance().onNewIntent(activity, intent);
    }

    /**
     * 渠道SDK执行了Activity 的 onBackPressed()
     * @param activity 传入activity
     */
    @Override
    public void onBackPressed(Activity activity) {
    }

    /**
     * 渠道SDK执行了Activity 的 onKeyDown()
     * @param activity 传入activity
     * @param keyCode 按键码
     * @param event 事件
     * @return 是否处理
     */
    @Override
    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        // Returns false without consulting ChannelManager, which reports the key event as not
        // consumed. The same holds for onKeyUp, dispatchKeyEvent and dispatchTouchEvent below.
        return false;
    }

    @Override
    public boolean onKeyUp(Activity activity, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(Activity activity, KeyEvent event) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(Activity activity, MotionEvent event) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are forwarded without logging, so the channel layer sees every
        // request code, including ones it did not start.
        ChannelManager.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    @Override
    public void invoke(Activity activity, XgCallback callback) {
        // This overload passes a callback rather than a parameter map and, unlike the map version,
        // is not logged.
        ChannelManager.getInstance().invoke(activity, callback);
    }

    public void setYsdkCallback(XgCallback callback) {
        ChannelManager.getInstance().setYsdkCallback(callback);
    }





    //实名信息
    public void setIdcardkey(String idcardkey) {
        this.idcardkey = idcardkey;

    }

    public String getIdcardkey() {
        return idcardkey;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getAge() {
        return age;
    }

    public String getBirthDate(){
        return birthDate;
    }
    public void setBirthDate(String birthDate){
        this.birthDate = birthDate;
    }

    /**
     * Builds its output from the stored fields on each call, so a result taken before a setter
     * runs will not reflect that later change.
     */
    public String getRealNameInfo() {
        JSONObject data = new JSONObject();

        try {
            // Only the id card key decides isRealName, so a set age or birth date with an empty
            // key still gives {"isRealName":false}. With key "k" and age null, org.json's put
            // removes the null entry, so the output holds isRealName, idCardKey and birthDate but
            // no age.
            if(TextUtils.isEmpty(getIdcardkey())) {
                data.put("isRealName", false);
            }else {
                data.put("isRealName", true);
                data.put("age", getAge());
                data.put("idCardKey", getIdcardkey());
                data.put("birthDate", getBirthDate());
            }
        }catch (Exception e) {
            // A JSONException is only printed, so the returned string holds whatever entries were
            // put before the failure.
            e.printStackTrace();
        }

        return data.toString();
    }

    /**
     * Receives the result of a domain lookup, records it as the SDK's domain URL, and then starts
     * channel initialisation with the activity and callback it was built with.
     */
    static class DomainResultCallback implements JtDomainCallback {

        final XgSdk owner;
        final Activity activity;
        final XgCallback callback;



        DomainResultCallback(XgSdk xgSdk,Activity activity,XgCallback callback){
            owner = xgSdk;
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onResult(String result){
            if(TextUtils.isEmpty(result)){
                XgLocalSaveHelper.getInstance().setDomainUrl("");
            }else {
                result = "https://" + result;
                XgLocalSaveHelper.getInstance().setDomainUrl(result);
            }
            // Channel init runs on both branches, so a failed domain lookup still lets
            // initialisation go ahead.
            ChannelManager.getInstance().init(activity,callback);
        }
    }

    /**
     * Toast.makeText needs a thread with a Looper, so this task should be posted to the UI thread,
     * for example through activity.runOnUiThread.
     */
    static class InitFailedToast implements Runnable  {
        final Activity activity;
        final XgSdk owner;
        InitFailedToast(XgSdk xgSdk, Activity activity){
            owner = xgSdk;
            this.activity = activity;
        }
        @Override
        public void run() {

            Toast.makeText(activity, "初始化失败!", Toast.LENGTH_LONG).show();
        }
    }
}
