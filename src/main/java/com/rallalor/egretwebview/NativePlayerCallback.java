/*
 * Host callback that receives a page's string argument, which may be null.
 */
package com.rallalor.egretwebview;

/**
 * 支持H5调用Native接口的回调
 */
public interface NativePlayerCallback {
    void callback(String param);
}
