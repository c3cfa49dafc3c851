/*
 * Common reply from the aggregation server: a numeric status, a message and a payload of any type;
 * toString prints all three.
 */
package com.talleno.sdk.common.bean;

/**
 * 聚合服务器通用返回
 */
public class SimpleResponse {
    private int status;
    private String msg;
    private Object data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "SimpleResponse{status=" + status + ", msg='" + msg + "', data=" + data + '}';
    }
}
