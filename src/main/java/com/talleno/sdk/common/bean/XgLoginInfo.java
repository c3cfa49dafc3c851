/*
 * Holds the token of a login result; it is read-only here and is extended by LoginResponse.
 */
package com.talleno.sdk.common.bean;

/**
 * 登录结果
 */
public class XgLoginInfo {
    private String token;

    public String getToken() {
        return token;
    }
}
