/*
 * Adds the server's extend payload, of any type, to the token inherited from XgLoginInfo.
 */
package com.talleno.sdk.common.bean;

/**
 * 聚合服务器登录返回
 */
public class LoginResponse extends XgLoginInfo {
    private Object extend;

    public Object getExtend() {
        return extend;
    }
}
