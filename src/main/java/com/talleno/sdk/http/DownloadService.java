/*
 * Retrofit download call for any full URL; @Streaming leaves the body unbuffered so it can be read
 * in chunks.
 */
package com.talleno.sdk.http;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadService {

    // 下载完整地址的文件
    @Streaming
    @GET
    Call<ResponseBody> download(@Url String url);
}
