/*
 * Read-only holder for the update address returned at initialization.
 */
package com.talleno.sdk.common.bean;

/**
 * 聚合服务器初始化返回
 */
public class InitResponse {
    private String updateUrl;

    public String getUpdateUrl() {
        return updateUrl;
    }
}
