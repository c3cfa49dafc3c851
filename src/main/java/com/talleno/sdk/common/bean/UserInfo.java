/*
 * Holds the user id, the token and a free-form extend object from a channel login, filled through
 * setters only.
 */
package com.talleno.sdk.common.bean;

/**
 * 渠道登录的用户信息
 */
public class UserInfo {
    private String userId;
    private String token;
    private Object extend;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setExtend(Object extend) {
        this.extend = extend;
    }
}
