/*
 * Result callback carrying typed data on success or a message on failure.
 */
package com.talleno.sdk.interfaces;

/**
 * SDK 结果回调
 */
public interface XgCallback<T> {
    void onSuccess(T data);

    void onFailure(String msg);
}
