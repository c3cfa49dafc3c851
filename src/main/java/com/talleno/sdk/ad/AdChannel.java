/*
 * Default ad channel that only logs: init stores the callback and reports success at once, while
 * showAd does nothing else.
 */
package com.talleno.sdk.ad;

import android.app.Activity;

/**
 * 广告渠道（默认空实现）
 */
public class AdChannel {
    private AdCallback mAdCallback;
    private static AdChannel adChannel;
    public static AdChannel getInstance() {
        // Lazy creation without locking.
        if(adChannel == null) adChannel = new AdChannel();
        return adChannel;
    }
    public int adType;

    public void init (Activity activity, AdCallback adCallback) {
        AdLog.d("ad init");
        mAdCallback = adCallback;
        // A null adCallback throws NullPointerException here.
        mAdCallback.onAdInitSuccess();
    }
    public void showAd(Activity activity) {
        AdLog.d("showAd");
    }
}
