/*
 * Callbacks for one download: start, progress updates, then either the saved path or an error
 * text.
 */
package com.talleno.sdk.interfaces;

/**
 * 下载进度回调
 */
public interface DownloadListener {
    void onStart();

    void onProgress(int progress);

    void onFinish(String path);

    void onFail(String errorInfo);
}
