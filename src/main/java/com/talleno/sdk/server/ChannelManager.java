/*
 * Connects the game to a channel SDK loaded by reflection and to the aggregation server reached
 * through CoreHttpHelper. Init, login, role upload, payment and ysdkBack each build a map with a
 * method name, JSON params, a Unix timestamp and a sign. The sign is computed from the business
 * JSON, base info and that same timestamp. The map is sent, and the result goes on to the channel
 * SDK or to the caller. The token from a successful login is kept in mToken and sent with later
 * role, order and ysdkBack requests. All other calls and lifecycle events are forwarded only when
 * a channel is registered.
 */
package com.talleno.sdk.server;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talleno.sdk.common.base.SdkInfo;
import com.talleno.sdk.common.bean.BackInfo;
import com.talleno.sdk.common.bean.BaseInfo;
import com.talleno.sdk.common.bean.DevInfo;
import com.talleno.sdk.common.bean.GameRoleInfo;
import com.talleno.sdk.common.bean.InitResponse;
import com.talleno.sdk.common.bean.LoginResponse;
import com.talleno.sdk.common.bean.OrderInfo;
import com.talleno.sdk.common.bean.RoleData;
import com.talleno.sdk.common.bean.UserInfo;
import com.talleno.sdk.common.bean.XgLoginInfo;
import com.talleno.sdk.common.bean.XgPayInfo;
import com.talleno.sdk.common.constants.FileHelper;
import com.talleno.sdk.common.constants.XgLocalSaveHelper;
import com.talleno.sdk.http.CoreHttpHelper;
import com.talleno.sdk.interfaces.IActivityLifecycle;
import com.talleno.sdk.interfaces.ISdk;
import com.talleno.sdk.interfaces.XgCallback;
import com.talleno.sdk.interfaces.XgExitCallback;
import com.talleno.sdk.ui.InstallDialog;
import com.talleno.sdk.utils.EncryptUtil;
import com.talleno.sdk.utils.FileUtil;
import com.talleno.sdk.utils.PermissionUtils;
import com.talleno.sdk.utils.TimeUtil;
import com.talleno.sdk.utils.XgLog;
import com.talleno.sdk.utils.XgUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 渠道SDK调用管理器
 */
public class ChannelManager implements IActivityLifecycle, ISdk {

    /**
     * Channel implementation set by register(). It stays null if reflection fails, and every
     * forwarding method checks it first. It is package-private so LoginResponseCallback can call
     * it directly.
     */
    static ChannelSdk sChannelSdk;

    /**
     * Eagerly created singleton; the private constructor keeps this the only instance.
     */
    private static final ChannelManager ourInstance = new ChannelManager();

    public static ChannelManager getInstance() {
        return ourInstance;
    }

    /**
     * Server session token from the last successful login. It is null until then and is sent as
     * the "token" entry of the uploadData, pay and ysdkBack requests.
     */
    private String mToken;

    private ChannelManager() {
    }

    // Lets login callbacks outside this class store the token
    void setToken(String token) {
        mToken = token;
    }

    /**
     * Loads com.talleno.channel.ChannelFactory by name, calls its static no-argument create() and
     * casts the result to ChannelSdk. This must run before init(), which fails at once while
     * sChannelSdk is null.
     */
    public void register() {
        try {
            Class<?> channelFactory = Class.forName("com.talleno.channel.ChannelFactory");
            Method getChannelSdk = channelFactory.getDeclaredMethod("create");
            sChannelSdk = (ChannelSdk) getChannelSdk.invoke(null);

        } catch (ClassNotFoundException e) {
            // Reflection failures are only printed. sChannelSdk keeps its previous value (null on
            // a first call), so later forwarding calls skip the channel.
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLogoutCallback(final XgCallback callback) {
        // When no channel is registered, the callback is not stored anywhere.
        if (sChannelSdk != null) {
            sChannelSdk.setLogoutCallback(callback);
        }
    }

    @Override
    public void init(final Activity activity, final XgCallback callback) {

        // Without a channel, no server request is sent and the caller gets this failure directly.
        if (sChannelSdk == null) {
            callback.onFailure("请检查XgApplication的接入");
            return;
        }

        Map<String, Object> map;

        final BaseInfo baseInfo = new BaseInfo();
        Gson gson = new Gson();
        Map<String, Object> params = new HashMap<>();
        params.put("baseInfo", baseInfo);

        map = new HashMap<>();
        map.put("method", "init");
        // Params travel as one JSON string inside the map rather than as separate entries.
        map.put("params", gson.toJson(params));
        // The same timestamp string goes into the map and into the sign, so both must use this one
        // value.
        String timestamp = TimeUtil.unixTimeString();
        map.put("timestamp", timestamp);
        // Init has no business object, so an empty string is signed in its place. The other
        // requests sign the JSON of their main object.
        map.put("sign", CoreHttpHelper.getInstance().getSign("", baseInfo, timestamp));

        XgLog.d("init params :" +map.toString());

        CoreHttpHelper.getInstance().init(map, new XgCallback() {
            @Override
            public void onSuccess(Object data) {

                Gson gson = new Gson();
                XgLog.d("juhe init onSuccess = " + gson.toJson(data));
                // The untyped response is serialized back to JSON and re-read as InitResponse to
                // get typed access to its fields.
                InitResponse initResponse = gson.fromJson(gson.toJson(data), InitResponse.class);

                // Channel init, which receives the caller's callback, runs only when the server
                // returns no update URL. Otherwise an update download is started on this branch
                // instead.
                if (TextUtils.isEmpty(initResponse.getUpdateUrl())) {
                    /* 调用渠道SDK init */
                    sChannelSdk.init(activity, callback);

                } else {
                    // These static FileHelper fields are read later by onActivityResult to show
                    // the install dialog again.
                    FileHelper.updateSdkUrl = initResponse.getUpdateUrl();

                    // The download target sits under external storage in a folder named after the
                    // app's package, with a fixed file name.
                    String localUrl = Environment.getExternalStorageDirectory() + "/" + XgUtils.getApp().getPackageName() + "/16842755";
                    String[] urlArr = initResponse.getUpdateUrl().split("/");
                    // The APK name is the last path segment of the update URL. For example, a URL
                    // ending in "/dl/game.apk" gives "game.apk". Java's split drops trailing empty
                    // strings, so a trailing slash yields the segment before it.
                    String apkName = urlArr[urlArr.length - 1];
                    FileHelper.apkPath = localUrl;
                    FileHelper.apkName = apkName;
                    File oldFile = new File(localUrl);
                    // 判断该文件是否存在，如果存在就删除来源
                    if (oldFile.exists()) {
                        FileUtil.deleteFile(oldFile);
                    }

                    DownloadManager downloadManager = new DownloadManager();
                    downloadManager.download(initResponse.getUpdateUrl(), localUrl);
                }


                // Device info is reported after every successful init, on both branches.
                devInfo();
            }

            @Override
            public void onFailure(String msg) {
                XgLog.d("juhe init onFailure = " + msg);
                callback.onFailure(msg);
            }
        });
    }

    /**
     * Reports the stored OAID and its md5ToChannel hash to the server. It returns early when no
     * OAID is saved. The result is only logged, so a failure here never reaches the game.
     */
    private void devInfo() {
        if (TextUtils.isEmpty(XgLocalSaveHelper.getInstance().getOaid())) {
            return;
        }
        XgLog.d("devInfo");

        BaseInfo baseInfo = new BaseInfo();
        DevInfo devInfo = new DevInfo();
        devInfo.setDevId(XgLocalSaveHelper.getInstance().getOaid());
        devInfo.setDevMd5(EncryptUtil.md5ToChannel(XgLocalSaveHelper.getInstance().getOaid()));

        // HTML escaping is disabled so characters such as '=' or '<' stay literal. The devInfo
        // JSON inside params then matches the string passed to getSign below.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        Map<String, Object> params = new HashMap<>();
        params.put("devInfo", devInfo);
        params.put("baseInfo", baseInfo);

        Map<String, Object> map = new HashMap<>();
        map.put("method", "devInfo");
        map.put("params", gson.toJson(params));
        String timestamp = TimeUtil.unixTimeString();
        map.put("timestamp", timestamp);
        map.put("sign", CoreHttpHelper.getInstance().getSign(gson.toJson(devInfo), baseInfo, timestamp));

        XgLog.d("devInfo params : " +map.toString());
        CoreHttpHelper.getInstance().devInfo(map, new XgCallback() {
            @Override
            public void onSuccess(Object data) {
                XgLog.d( " devInfo onSuccess!");
            }

            @Override
            public void onFailure(String msg) {
                XgLog.d( " devInfo onFail msg = " + msg);
            }
        });

    }

    /**
     * Requests READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE through PermissionUtils.
     */
    private void checkPermission() {

        PermissionUtils
                .permission("android.permission.READ_PHONE_STATE",
                        "android.permission.WRITE_EXTERNAL_STORAGE")
        .request();
    }


    /**
     * 登录接口
     *
     * @param activity
     */
    public void login(final Activity activity, final XgCallback<XgLoginInfo> callback) {
        // Login runs in two stages. Channel login yields a UserInfo, which is sent to the server's
        // "login" method. The server's LoginResponse then supplies the token, passes its extend
        // part to the channel, and goes to the caller. Nothing happens when no channel is
        // registered.
        if (sChannelSdk != null) {

            sChannelSdk.login(activity, new XgCallback<UserInfo>() {
                @Override
                public void onSuccess(UserInfo userInfo) {

                    BaseInfo baseInfo = new BaseInfo();
                    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                    Map<String, Object> params = new HashMap<>();
                    params.put("userInfo", userInfo);
                    params.put("baseInfo", baseInfo);

                    Map<String, Object> map = new HashMap<>();
                    map.put("method", "login");
                    map.put("params", gson.toJson(params));
                    String timestamp = TimeUtil.unixTimeString();
                    map.put("timestamp", timestamp);
                    // The sign covers the userInfo JSON, produced with the same non-escaping Gson
                    // as the params.
                    map.put("sign", CoreHttpHelper.getInstance().getSign(gson.toJson(userInfo), baseInfo, timestamp));

                    System.out.println("map = " + map.toString());
                    CoreHttpHelper.getInstance().login(map, new XgCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            Gson gson = new Gson();
                            XgLog.d("juhe login onSuccess = " + gson.toJson(data));

                            LoginResponse loginResponse = gson.fromJson(gson.toJson(data), LoginResponse.class);

                            // Each successful login replaces the token used by later role, order
                            // and ysdkBack requests.
                            mToken = loginResponse.getToken();
                            String newDevice;
                            Object object = loginResponse.getExtend();
                            // The extend object is re-parsed only to log its "newDeviced" value. A
                            // parse failure is printed and the login still completes.
                            try {
                                JSONObject jsonObject = new JSONObject(gson.toJson(object));
                                newDevice = jsonObject.optString("newDeviced");
                                XgLog.d("newDevice = " + newDevice);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The channel receives the raw extend object here, whereas
                            // LoginResponseCallback passes it as a JSON string.
                            sChannelSdk.onLoginResult(activity, loginResponse.getExtend());

                            callback.onSuccess(loginResponse);
                        }

                        @Override
                        public void onFailure(String msg) {
                            XgLog.d("juhe login onFailure = " + msg);
                            // On failure code "4001", the stored "backInfo" preference is emptied.
                            // After that, pay sends an empty ysdkInfo and ysdkBack parses nothing.
                            // The toast is posted through runOnUiThread so it shows whatever
                            // thread delivers this callback.
                            if(msg.equals("4001")){
                                SharedPreferences sharedPreferences = activity.getSharedPreferences("backInfo", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("backInfo", "");
                                // commit() writes synchronously, so the preference is already
                                // cleared before the caller hears of the failure.
                                editor.commit();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity,"登录校验失败,请重新登录！",Toast.LENGTH_SHORT).show();
                                    }
                                });

                                callback.onFailure(msg);
                                return;
                            }
                            callback.onFailure(msg);
                        }
                    });
                }

                @Override
                public void onFailure(String msg) {
                    callback.onFailure(msg);
                }
            });

        }
    }

    /**
     * Intentionally empty: login calls the channel's onLoginResult itself after the server
     * replies.
     */
    @Deprecated
    @Override
    public void onLoginResult(final Activity activity, final Object json) {

    }

    @Override
    public void uploadData(final Activity activity, RoleData roleData, final XgCallback callback) {
        // An empty user id shows a toast and returns. Neither the server, the channel nor the
        // callback is called.
        if (TextUtils.isEmpty(roleData.getUserId())) {
            XgLog.d("uid不能为空!");
            Toast.makeText(activity, "uid不能为空", Toast.LENGTH_LONG).show();
            return;
        }


        final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // The server field joins id and name with a bar. For example, server 12 named "S1" becomes
        // "12|S1". The role extra is stored as a JSON string.
        GameRoleInfo gameRoleInfo = new GameRoleInfo(
                roleData.getUserId(),
                roleData.getRoleId(),
                roleData.getRoleName(),
                roleData.getServerId() + "|" + roleData.getServerName(),
                roleData.getRoleLevel(),
                SdkInfo.getChannelNo(),
                SdkInfo.getAdvertisingLogo(),
                SdkInfo.getAppId(),
                gson.toJson(roleData.getExtra()));

        BaseInfo baseInfo = new BaseInfo();
        // The user id is hashed with md5 for baseInfo. The raw id still travels inside
        // gameRoleInfo.
        baseInfo.setUserMD5ID(EncryptUtil.md5(String.valueOf(roleData.getUserId())));
        Map<String, Object> params = new HashMap<>();
        params.put("baseInfo",baseInfo);
        params.put("userGameRole", gameRoleInfo);

        Map<String, Object> map = new HashMap<>();
        String timeString =TimeUtil.unixTimeString();
        map.put("method","clientUpdateRole");
        map.put("timestamp", timeString);
        map.put("params",gson.toJson(params));
        map.put("sign",CoreHttpHelper.getInstance().getSign(gson.toJson(gameRoleInfo), baseInfo, timeString));
        // mToken is null here if no login has succeeded yet.
        map.put("token",mToken);

        XgLog.d("upload params = " + map.toString());

        // The server request is asynchronous. The channel's uploadData runs right after it is
        // sent, without waiting, and receives the same caller callback.
        CoreHttpHelper.getInstance().submitRoleInfo(map, new XgCallback() {
            @Override
            public void onSuccess(Object data) {
                XgLog.d("juhe uploadData success = " + gson.toJson(data));
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(String msg) {
                XgLog.d("juhe uploadData onfail = " + msg);
                callback.onFailure(msg);
            }
        });

        if (sChannelSdk != null) {
            sChannelSdk.uploadData(activity, roleData, callback);
        }
    }

    @Override
    public void logout(final Activity activity) {
        if (sChannelSdk != null) {
            sChannelSdk.logout(activity);
        }
    }

    @Override
    public void pay(final Activity activity, final XgPayInfo fromGamePayInfo, final XgCallback callback) {
        // Pay does nothing at all when no channel is registered. It creates a server order first
        // and starts the channel payment only from that order's reply.
        if (sChannelSdk != null) {

            if (TextUtils.isEmpty(fromGamePayInfo.getUserId())) {
                XgLog.d("uid不能为空!");
                Toast.makeText(activity, "uid不能为空", Toast.LENGTH_LONG).show();
                return;
            }

            // The game's payment is sent as text; for example, 600 becomes "600".
            String payment = String.valueOf(fromGamePayInfo.getPayment());
            OrderInfo orderInfo = new OrderInfo();
            orderInfo.setGameOrderNo(fromGamePayInfo.getOrderId());
            orderInfo.setProductId(fromGamePayInfo.getProductID());
            orderInfo.setProductNumber(""+fromGamePayInfo.getProductNumber());
            orderInfo.setProductName(fromGamePayInfo.getProductName());
            orderInfo.setProductDesc(fromGamePayInfo.getProductDesc());
            orderInfo.setPayment(payment);
            // Role and server are sent as bar-joined strings. For example, role r1 named "Hero" at
            // level 30 gives "r1|Hero|30", and server 12 "S1" gives "12|S1".
            orderInfo.setPlayerRole(fromGamePayInfo.getRoleId()+"|"+fromGamePayInfo.getRoleName()+"|"+fromGamePayInfo.getRoleLevel());
            orderInfo.setAreaClothingInfo(fromGamePayInfo.getServerId()+"|"+fromGamePayInfo.getServerName());
            orderInfo.setOther(fromGamePayInfo.getExtend());

            orderInfo.setNotifyUrl(fromGamePayInfo.getNotifyUrl());
            SharedPreferences sharedPreferences = activity.getSharedPreferences("backInfo", Context.MODE_PRIVATE);

            // ysdkInfo is an empty string when nothing is stored, or after a "4001" login failure
            // cleared it.
            orderInfo.setYsdkInfo(sharedPreferences.getString("backInfo", ""));

            BaseInfo baseInfo = new BaseInfo();
            baseInfo.setUserMD5ID(EncryptUtil.md5(fromGamePayInfo.getUserId()));
            final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            Map<String, Object> params = new HashMap<>();
            params.put("orderInfo", orderInfo);
            params.put("baseInfo",baseInfo);

            Map<String,Object> map = new HashMap<String,Object>();
            map.put("method","checkOrder");
            map.put("params",gson.toJson(params));
            map.put("token", mToken);
            String timeString =TimeUtil.unixTimeString();

            map.put("timestamp", timeString);
            // The sign covers the orderInfo JSON, which must be fully filled in before this line.
            map.put("sign",CoreHttpHelper.getInstance().getSign(gson.toJson(orderInfo), baseInfo,timeString));

            XgLog.d("pay map : " + map.toString());

            CoreHttpHelper.getInstance().placeOrder(map, new XgCallback() {
                @Override
                public void onSuccess(Object data) {

                    Gson gson = new Gson();
                    XgLog.d("juhe order onSuccess = " + data);
                    try {
                        JSONObject jsonObject = new JSONObject(gson.toJson(data));

                        // A clone is changed, so the caller's XgPayInfo keeps its values. The
                        // reply's callBackUrl, extend, extend.money and orderNo replace the notify
                        // URL, extend, payment and order id before the channel pays.
                        XgPayInfo xgPayInfo = (XgPayInfo) fromGamePayInfo.clone();
                        String extend = jsonObject.optString("extend");
                        XgLog.d("pay result :" + jsonObject.toString());
                        JSONObject extendJson;
                        try {
                            // An extend that is missing or not a JSON object throws here. The
                            // caller then gets the parse message and the channel payment never
                            // starts.
                            extendJson = new JSONObject(extend);
                            xgPayInfo.setNotifyUrl(jsonObject.optString("callBackUrl"));
                            xgPayInfo.setExtend(extend);
                            // For example, extend {"money":600} sets payment to 600. A missing
                            // "money" key makes optInt return 0.
                            xgPayInfo.setPayment(extendJson.optInt("money"));

                            XgLog.d("pay money : " + xgPayInfo.getPayment());

                            xgPayInfo.setOrderId(jsonObject.optString("orderNo"));
                            sChannelSdk.pay(activity, xgPayInfo, new XgCallback() {
                                @Override
                                public void onSuccess(Object data) {
                                    XgLog.d("juhe pay onSuccess = " + data);
                                    // The caller receives an empty string, not the channel's
                                    // result data.
                                    callback.onSuccess("");

                                }

                                @Override
                                public void onFailure(String msg) {
                                    XgLog.d("juhe pay onFailure = " + msg);
                                    callback.onFailure(msg);

                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure(e.getMessage());
                        }

                    } catch (Exception e) {
                        // The outer catch covers clone failures and a reply that is not a JSON
                        // object. All of them end in onFailure with the exception message.
                        e.printStackTrace();
                        callback.onFailure(e.getMessage());
                    }

                }

                @Override
                public void onFailure(String msg) {
                    callback.onFailure(msg);
                }
            });
        }
    }

    /**
     * Sends the stored "backInfo" login data, plus this payment's order id, to the server's
     * "ysdkBack" method. The outcome is shown only as a toast; no callback reaches the game.
     */
    public void ysdkBack(final Activity activity,XgPayInfo xgPayInfo){



        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        BaseInfo baseInfo = new BaseInfo();
        baseInfo.setUserMD5ID(EncryptUtil.md5(xgPayInfo.getUserId()));
        Map<String,Object> params = new HashMap<>();

        SharedPreferences sharedPreferences = activity.getSharedPreferences("backInfo", Context.MODE_PRIVATE);
        BackInfo backInfo = gson.fromJson(sharedPreferences.getString("backInfo", ""), BackInfo.class);
        // 登录校验失败后（或从未登录）存的是空串，解析为 null：用空的登录态上报，由服务器回答失败
        if (backInfo == null) {
            backInfo = new BackInfo();
        }
        // The order id from the pay info replaces any order id that was stored with the login
        // data.
        backInfo.setOrderid(xgPayInfo.getOrderId());

        params.put("backInfo",backInfo);
        params.put("baseInfo",baseInfo);
        Map<String,Object> map = new HashMap<>();
        map.put("method","ysdkBack");
        map.put("params",gson.toJson(params) );
        map.put("token", mToken);
        String timestamp = TimeUtil.unixTimeString();
        map.put("timestamp", timestamp);
        // The sign is computed after the order id is set, so it covers that id.
        map.put("sign", CoreHttpHelper.getInstance().getSign(gson.toJson(backInfo), baseInfo, timestamp));

        XgLog.d("ysdk pay back: " + map.toString());
        CoreHttpHelper.getInstance().ysdkBack(map, new XgCallback() {
            @Override
            public void onSuccess(Object data) {

                Toast.makeText(activity,"扣款成功!",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String msg) {

                Toast.makeText(activity,"扣款失败:"+msg,Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void exit(final Activity activity, final XgExitCallback callback) {
        // Without a channel, exit is ignored and the exit callback is never invoked.
        if (sChannelSdk != null) {
            sChannelSdk.exit(activity, callback);
        }
    }

    @Override
    public void invoke(final Activity activity, Map<String, Object> params) {
        if (sChannelSdk != null) {
            sChannelSdk.invoke(activity, params);
        }
    }

    @Override
    public void accountCenter(final Activity activity){
        if (sChannelSdk != null) {
            sChannelSdk.accountCenter(activity);
        }
    }

    @Override
    public void customerService(final Activity activity, JSONObject jsonData){
        if (sChannelSdk != null) {
            sChannelSdk.customerService(activity,jsonData);
        }
    }

    /**
     * Lifecycle calls from here on pass through unchanged when a channel is registered, and are
     * dropped otherwise.
     */
    @Override
    public void onCreate(final Activity activity, Bundle savedInstanceState) {
        if (sChannelSdk != null) {
            sChannelSdk.onCreate(activity, savedInstanceState);
        }
    }

    @Override
    public void onStart(final Activity activity) {
        if (sChannelSdk != null) {
            sChannelSdk.onStart(activity);
        }
    }

    @Override
    public void onResume(final Activity activity) {
        if (sChannelSdk != null) {
            sChannelSdk.onResume(activity);
        }
    }

    @Override
    public void onPause(final Activity activity) {
        if (sChannelSdk != null) {
            sChannelSdk.onPause(activity);
        }
    }

    @Override
    public void onStop(final Activity activity) {
        if (sChannelSdk != null) {
            sChannelSdk.onStop(activity);
        }
    }

    @Override
    public void onDestroy(final Activity activity) {
        if (sChannelSdk != null) {
            sChannelSdk.onDestroy(activity);
        }
    }

    @Override
    public void onRestart(final Activity activity) {
        if (sChannelSdk != null) {
            sChannelSdk.onRestart(activity);
        }

    }

    @Override
    public void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        // 再次执行安装流程
        if (requestCode == 10099) {
            // The install dialog opens again only if init recorded an update URL. It uses the APK
            // path saved then. The channel still receives the result afterwards.
            if (!TextUtils.isEmpty(FileHelper.updateSdkUrl)) {
                new InstallDialog().show(activity, FileHelper.apkPath);
            }
            XgLog.d("再次执行安装流程~");
        }
        if (sChannelSdk != null) {
            sChannelSdk.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public void onNewIntent(final Activity activity, Intent intent) {
        if (sChannelSdk != null) {
            sChannelSdk.onNewIntent(activity, intent);
        }
    }

    @Override
    public void onBackPressed(final Activity activity) {
        if (sChannelSdk != null) {
            sChannelSdk.onBackPressed(activity);
        }
    }

    /**
     * Returns the channel's answer, or false when no channel is registered; the other key and
     * touch methods follow the same pattern.
     */
    @Override
    public boolean onKeyDown(final Activity activity, int keyCode, KeyEvent event) {
        if (sChannelSdk != null) {
            return sChannelSdk.onKeyDown(activity, keyCode, event);
        }
        return false;
    }

    @Override
    public boolean onKeyUp(final Activity activity, int keyCode, KeyEvent event) {
        if (sChannelSdk != null) {
            return sChannelSdk.onKeyUp(activity, keyCode, event);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(final Activity activity, KeyEvent event) {
        if (sChannelSdk != null) {
            return sChannelSdk.dispatchKeyEvent(activity, event);
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(final Activity activity, MotionEvent ev) {
        if (sChannelSdk != null) {
            return sChannelSdk.dispatchTouchEvent(activity, ev);
        }
        return false;
    }

    /**
     * Callback-based counterpart of the map-based invoke above, forwarded the same way.
     */
    @Override
    public void invoke(final Activity activity, XgCallback callback) {
        if (sChannelSdk != null) {
            sChannelSdk.invoke(activity, callback);
        }
    }

    /**
     * Both setters are dropped silently when no channel is registered, so they are meaningful only
     * after register().
     */
    public void setYsdkCallback(XgCallback callback){
        if (sChannelSdk != null) {
            sChannelSdk.setYsdkCallback(callback);
        }
    }

    public void setMap(Map<String,Object> map){
        if (sChannelSdk != null) {
            sChannelSdk.setMap(map);
        }
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults){

        // Permission results go only to the channel. This class does not read them itself, not
        // even for checkPermission's request.
        if (sChannelSdk != null) {
            sChannelSdk.onRequestPermissionsResult(activity, requestCode,permissions, grantResults);
        }
    }

}
