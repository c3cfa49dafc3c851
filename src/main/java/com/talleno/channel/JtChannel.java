/*
 * Adapts the game-facing ChannelSdk calls to the JtSdk singleton. Requests go straight to JtSdk,
 * and results come back later through a single JtCallback listener. That listener passes each
 * result to the callback field stored by the matching request. init registers the listener before
 * starting JtSdk, and login, pay and bindIdCard each store their callback before calling JtSdk, so
 * a newer call of the same kind replaces the older callback.
 */
package com.talleno.channel;

import android.app.Activity;
import android.text.TextUtils;

import com.jianta.sdk.JtSdk;
import com.jianta.sdk.callback.JtCallback;
import com.jianta.sdk.common.bean.GameRoleInfo;
import com.jianta.sdk.common.bean.PayInfo;
import com.jianta.sdk.helper.JtLocalSaveHelper;
import com.jianta.sdk.log.JtLog;
import com.talleno.sdk.XgSdk;
import com.talleno.sdk.common.bean.RoleData;
import com.talleno.sdk.common.bean.UserInfo;
import com.talleno.sdk.common.bean.XgPayInfo;
import com.talleno.sdk.interfaces.XgCallback;
import com.talleno.sdk.interfaces.XgExitCallback;
import com.talleno.sdk.server.ChannelSdk;
import com.talleno.sdk.utils.XgLog;

import org.json.JSONException;
import org.json.JSONObject;

public class JtChannel extends ChannelSdk {

    @Override
    public void login(Activity activity, XgCallback<UserInfo> loginCallback) {
        this.loginCallback = loginCallback;
        // The callback is stored first because loginSuccess and loginFailure read the field rather
        // than receiving it.
        JtSdk.getInstance().login(activity);
    }

    @Override
    public void init(Activity activity, XgCallback initCallback) {
        // The listener and initCallback are set before JtSdk init so that initSuccess or
        // initFailure can reach the caller.
        JtSdk.getInstance().setJtCallback(mJtCallback);
        JtLocalSaveHelper.getInstance().setScreenOrientation(0);
        this.initCallback = initCallback;
        JtSdk.getInstance().init(activity);
    }


    @Override
    public void logout(Activity activity) {
        JtSdk.getInstance().logout(activity);
    }

    @Override
    public void pay(Activity activity, XgPayInfo xgPayInfo, XgCallback payCallback) {
        this.payCallback = payCallback;
        PayInfo payInfo = new PayInfo();
        payInfo.setGoodsId(xgPayInfo.getProductID());
        payInfo.setRoleId(xgPayInfo.getRoleId());
        // Payment is scaled two ways: 600 gives a goods amount of 60 and a money value of 6.
        payInfo.setGoodsAmount(xgPayInfo.getPayment() / 10);
        payInfo.setGameOrderNo(xgPayInfo.getOrderId());

        payInfo.setMoney(xgPayInfo.getPayment() / 100);
        payInfo.setServerName(xgPayInfo.getServerName());
        payInfo.setServerId(xgPayInfo.getServerId());
        payInfo.setRoleName(xgPayInfo.getRoleName());
        payInfo.setExtend(xgPayInfo.getExtend());
        JtSdk.getInstance().pay(activity, payInfo);
    }

    @Override
    public void uploadData(Activity activity, RoleData data, XgCallback callback) {
        // The superclass sees every upload first, whatever its type.
        super.uploadData(activity, data, callback);
        // Only types 0 and 1 are forwarded, with the role's id, name, level and server. Other types
        // reach only the superclass.
        if (data.getType() == 0) {
            GameRoleInfo gameRoleInfo = new GameRoleInfo();
            gameRoleInfo.setType(0);
            setRole(gameRoleInfo, data);
            JtSdk.getInstance().submitGameRoleInfo(activity, gameRoleInfo);
        } else if (data.getType() == 1) {
            GameRoleInfo gameRoleInfo = new GameRoleInfo();
            gameRoleInfo.setType(1);
            setRole(gameRoleInfo, data);
            JtSdk.getInstance().submitGameRoleInfo(activity, gameRoleInfo);
        }
    }

    /**
     * Copies the five role fields; the caller sets the type itself.
     */
    private static void setRole(GameRoleInfo gameRoleInfo, RoleData data) {
        gameRoleInfo.setRoleId(data.getRoleId());
        gameRoleInfo.setRoleName(data.getRoleName());
        gameRoleInfo.setRoleLevel(data.getRoleLevel());
        gameRoleInfo.setServerId(data.getServerId());
        gameRoleInfo.setServerName(data.getServerName());
    }

    @Override
    public void exit(Activity activity, XgExitCallback callback) {
        // Answers at once with onNoUi without consulting JtSdk, which is why the listener's onExit
        // and onCancel do nothing.
        callback.onNoUi();
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        JtSdk.getInstance().onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        JtSdk.getInstance().onPause(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        JtSdk.getInstance().onDestroy(activity);
    }

    /**
     * One listener serves every request; each handler relies on the field that its request set
     * before calling JtSdk.
     */
    private JtCallback mJtCallback = new JtCallback() {
        @Override
        public void initSuccess() {
            // Success carries an empty string as its payload, as do logout and pay success.
            initCallback.onSuccess("");
        }

        @Override
        public void initFailure(String s) {
            initCallback.onFailure(s);
        }

        @Override
        public void loginSuccess(String token) {
            // Only the token is filled in; JtSdk's login success supplies nothing else.
            UserInfo loginInfo = new UserInfo();
            loginInfo.setToken(token);
            loginCallback.onSuccess(loginInfo);
        }

        @Override
        public void loginFailure(String s) {
            XgLog.d("loginFailure = " + s);
            loginCallback.onFailure(s);
        }

        @Override
        public void logoutSuccess() {
            JtLog.d("logoutSuccess");
            // The logout callback comes from the superclass rather than a field here, and logout()
            // does not set it.
            getLogoutCallback().onSuccess("");
        }

        // Failures are dropped, so the logout callback hears nothing on failure.
        @Override
        public void logoutFailure(String s) {

        }

        @Override
        public void paySuccess() {
            payCallback.onSuccess("");
        }

        @Override
        public void payFailure(String s) {
            payCallback.onFailure(s);
        }

        @Override
        public void onExit() {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void bindIdCard(String extend) {
            // A null or empty extend returns early, and bindIdCardCallback is not called.
            if (TextUtils.isEmpty(extend)) {
                return;
            }
            XgLog.d("bindIdCard = " + extend);
            try {
                // optString yields an empty string for a missing key. Malformed JSON is printed
                // and skipped, but the callback still receives the raw extend.
                JSONObject jsonObject = new JSONObject(extend);
                XgSdk.getInstance().setBirthDate(jsonObject.optString("birthDate"));
                XgSdk.getInstance().setIdcardkey(jsonObject.optString("idCardKey"));
                XgSdk.getInstance().setAge(jsonObject.optString("age"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only bindIdCard() sets this field, so this event may arrive with it still null.
            if (null != bindIdCardCallback) {
                bindIdCardCallback.onSuccess(extend);
            }
        }
    };

    /**
     * Stores the callback that the listener's bindIdCard handler reads, then asks JtSdk to start
     * binding.
     */
    public void bindIdCard(Activity activity, XgCallback bindIdCardCallback) {
        this.bindIdCardCallback = bindIdCardCallback;
        JtSdk.getInstance().bindIdCard(activity);
    }

    /**
     * Each field keeps the callback from the latest request of its kind.
     */
    private XgCallback initCallback;
    private XgCallback loginCallback;
    private XgCallback payCallback;
    private XgCallback bindIdCardCallback;
}
