/*
 * Package-private holder for the callback that a payment result reaches.
 */
package com.talleno.sdk.server;

import com.talleno.sdk.interfaces.XgCallback;

/**
 * PayResultCallback 读取的支付回调
 */
class PayCallback {
    XgCallback callback;
}
