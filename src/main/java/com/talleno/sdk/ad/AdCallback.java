package com.talleno.sdk.ad;

/**
 * 广告结果回调
 */
public interface AdCallback {
    /**
     * 广告初始化成功
     */
    void onAdInitSuccess();

    /**
     * 广告初始化失败
     * @param code 错误码
     * @param msg 错误信息
     */
    void onAdInitFail(int code, String msg);

    /**
     * 广告失败
     * @param code 错误码
     * @param msg 错误信息
     */
    void onAdError(int code, String msg);

    /**
     * 广告close
     */
    void onAdClose();

    /**
     * Reports that an ad is displayed; onAdExpose is the separate interstitial exposure callback.
     */
    void onAdShow();

    /**
     * 广告播放结束
     */
    void onAdComplete();

    /**插屏曝光广告回调**/
    void onAdExpose();
    /**插屏广告点击回调**/
    void onAdClick();
    //视频廣告完成回调
    void onReward(String msg);
}
