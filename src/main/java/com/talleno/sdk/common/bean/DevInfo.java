/*
 * Holds a device id and its devMd5 value for the device-info report, set through setters only.
 */
package com.talleno.sdk.common.bean;

/**
 * 设备信息上报
 */
public class DevInfo {
    private String devId;
    private String devMd5;

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setDevMd5(String devMd5) {
        this.devMd5 = devMd5;
    }
}
