package com.tencent.ysdk.framework.login;

/** Stand-in for YSDK's sign-in controller. */
public interface IYsdkLoginController {
    void onGameLoginSuccess();
}
