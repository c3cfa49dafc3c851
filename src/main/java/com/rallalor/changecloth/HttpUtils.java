/*
 * Performs a blocking GET through one shared OkHttpClient and parses the response body as a JSON
 * object.
 */
package com.rallalor.changecloth;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * GET 请求并把返回体解析为 JSON；请求失败或返回体不是 JSON 时抛出异常
     */
    public static JSONObject httpGetJson(String url) throws IOException, JSONException {
        Request request = new Request.Builder().url(url).build();
        // execute blocks the calling thread, so this must not run on the main thread;
        // try-with-resources closes the response on every path.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + ": " + url);
            }
            return new JSONObject(response.body().string());
        }
    }
}
