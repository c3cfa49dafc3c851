package com.jianta.sdk.callback;

/** Stand-in for the second channel SDK's callback. */
public interface JtCallback {
    void initSuccess();

    void initFailure(String msg);

    void loginSuccess(String token);

    void loginFailure(String msg);

    void logoutSuccess();

    void logoutFailure(String msg);

    void paySuccess();

    void payFailure(String msg);

    void onExit();

    void onCancel();

    void bindIdCard(String extend);
}
