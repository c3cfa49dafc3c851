package com.tencent.ysdk.api;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.ysdk.framework.login.IYsdkLoginCallback;
import com.tencent.ysdk.framework.login.IYsdkLoginController;
import com.tencent.ysdk.framework.login.YsdkLoginConfig;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.UUID;

/**
 * Stand-in for Tencent's YSDK (sign-in and billing service), which can't be had here.
 * It keeps the listeners it is given, signs a user in with tokens it makes, and answers every
 * recharge as unpaid (the user cancelled) unless a test sets another answer.
 */
public class YSDKApi {
    private static BuglyListener buglyListener;
    private static AntiAddictListener antiAddictListener;
    private static boolean gameTimeRunning;
    private static UserLoginRet currentUser;

    private static int nextLoginFlag = 0;
    private static int nextLoginPlatform = 1;
    private static PayRet nextPayRet;

    public static void init() {
    }

    public static void setBuglyListener(BuglyListener listener) {
        buglyListener = listener;
    }


    public static void setAntiAddictListener(AntiAddictListener listener) {
        antiAddictListener = listener;
    }


    public static void setAntiAddictGameStart() {
        gameTimeRunning = true;
    }

    public static void setAntiAddictGameEnd() {
        gameTimeRunning = false;
    }

    public static boolean isGameTimeRunning() {
        return gameTimeRunning;
    }

    /** Test hook: the flag and platform of the next sign-in. */
    public static void setNextLogin(int flag, int platform) {
        nextLoginFlag = flag;
        nextLoginPlatform = platform;
    }

    /** Test hook: the answer of the next recharge; null gives the default unpaid answer. */
    public static void setNextPayRet(PayRet payRet) {
        nextPayRet = payRet;
    }

    public static UserLoginRet getCurrentUser() {
        return currentUser;
    }

    public static void loginWithUi(YsdkLoginConfig config, final IYsdkLoginCallback callback) {
        final UserLoginRet ret = new UserLoginRet();
        ret.flag = nextLoginFlag;
        ret.platform = nextLoginPlatform;
        if (ret.flag == 0) {
            ret.open_id = "openid-" + UUID.randomUUID();
            ret.setAccessToken("access-" + UUID.randomUUID());
            ret.setPayToken("pay-" + UUID.randomUUID());
            ret.pf = "desktop_m_qq-2001-android-2011-changecloth";
            ret.pf_key = "pfkey-" + UUID.randomUUID();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ret.flag == 0) {
                    currentUser = ret;
                    callback.onYsdkLoginSuccess(ret, new IYsdkLoginController() {
                        @Override
                        public void onGameLoginSuccess() {
                        }
                    });
                } else {
                    callback.onYsdkLoginSuccess(ret, null);
                }
            }
        });
    }

    public static void logout() {
        currentUser = null;
    }

    public static void recharge(String zoneId, String saveValue, boolean isCanChange, byte[] resData,
                                String ysdkExtInfo, final PayListener listener) {
        PayRet answer = nextPayRet;
        nextPayRet = null;
        if (answer == null) {
            answer = new PayRet();
            answer.ret = 1;
            answer.flag = 4001;
            answer.msg = "user cancelled";
        }
        final PayRet result = answer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.OnPayNotify(result);
            }
        });
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
