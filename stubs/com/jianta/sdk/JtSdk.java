package com.jianta.sdk;

import android.app.Activity;

import com.jianta.sdk.callback.JtCallback;
import com.jianta.sdk.common.bean.GameRoleInfo;
import com.jianta.sdk.common.bean.PayInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the second channel's sign-in and billing SDK, which can't be had here.
 * It keeps the JtCallback it is given and answers through it: sign-in with a token it makes,
 * payment unpaid unless a test sets it paid, and the real-name identity a test sets.
 */
public class JtSdk {
    private static final JtSdk sInstance = new JtSdk();

    private JtCallback callback;
    private String token;
    private boolean nextPayPaid;
    private JSONObject identity;
    private final List<GameRoleInfo> submittedRoles = new ArrayList<>();

    public static JtSdk getInstance() {
        return sInstance;
    }

    public void setJtCallback(JtCallback callback) {
        this.callback = callback;
    }

    public void init(Activity activity) {
        callback.initSuccess();
    }

    public void login(Activity activity) {
        token = "jt-" + UUID.randomUUID();
        callback.loginSuccess(token);
    }

    public void logout(Activity activity) {
        token = null;
        callback.logoutSuccess();
    }

    /** Test hook: the next payment succeeds. */
    public void setNextPayPaid(boolean paid) {
        nextPayPaid = paid;
    }

    public void pay(Activity activity, PayInfo payInfo) {
        boolean paid = nextPayPaid;
        nextPayPaid = false;
        if (paid) {
            callback.paySuccess();
        } else {
            callback.payFailure("用户取消支付");
        }
    }

    /** Test hook: the identity that bindIdCard reports; null reports none. */
    public void setIdentity(String birthDate, String idCardKey, String age) {
        if (idCardKey == null) {
            identity = null;
            return;
        }
        identity = new JSONObject();
        try {
            identity.put("birthDate", birthDate);
            identity.put("idCardKey", idCardKey);
            identity.put("age", age);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void bindIdCard(Activity activity) {
        callback.bindIdCard(identity == null ? "" : identity.toString());
    }

    public void submitGameRoleInfo(Activity activity, GameRoleInfo gameRoleInfo) {
        submittedRoles.add(gameRoleInfo);
    }

    public List<GameRoleInfo> getSubmittedRoles() {
        return submittedRoles;
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }
}
