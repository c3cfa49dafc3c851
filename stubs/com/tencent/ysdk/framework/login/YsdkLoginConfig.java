package com.tencent.ysdk.framework.login;

/** Stand-in for YSDK's sign-in options. */
public class YsdkLoginConfig {
    public boolean autoLogin;
    public boolean skipAntiAddiction;
    public boolean antiAddictionDialog;

    public static class Builder {
        private final YsdkLoginConfig config = new YsdkLoginConfig();

        public Builder configYsdkAutoLogin(boolean value) {
            config.autoLogin = value;
            return this;
        }

        public Builder configSkipYsdkAntiAddiction(boolean value) {
            config.skipAntiAddiction = value;
            return this;
        }

        public Builder configYsdkAntiAddictionDialog(boolean value) {
            config.antiAddictionDialog = value;
            return this;
        }

        public YsdkLoginConfig create() {
            return config;
        }
    }
}
