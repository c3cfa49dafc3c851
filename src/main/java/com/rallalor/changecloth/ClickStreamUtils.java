/*
 * Sends tracking events as JSON POST requests to MainActivity.clickUrl. clickByStep and
 * clickByInstall build an event with type "0" or "1" plus the step. click stamps the time, queues
 * the event and flushes the whole queue once a URL is set. post adds uuid and account from
 * DeviceInfoUtils just before sending. Events queued while the URL is empty go out in order, ahead
 * of the first event after it is set.
 */
package com.rallalor.changecloth;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打点：把事件以 JSON 发送到游戏设置的安装日志地址（MainActivity.clickUrl）。
 * 地址设置之前的事件按顺序保留，随地址设置后的第一个事件一起先发出。
 */
public class ClickStreamUtils {
    private static final String TAG = "ClickStreamUtils";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Events waiting for clickUrl to be set; reached only inside the synchronized click.
     */
    private static final List<JSONObject> pending = new ArrayList<>();

    static {
        // 一次只发一个请求，收集端按事件发生的顺序收到
        client.dispatcher().setMaxRequests(1);
    }

    public static void clickByStep(int step) {
        send("0", step);
    }

    public static void clickByInstall(int step) {
        send("1", step);
    }

    private static void send(String type, int step) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type);
            event.put("step", step);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        click(event);
    }

    /**
     * The class lock makes adding, flushing and clearing pending a single step for each caller.
     */
    public static synchronized void click(JSONObject event) {
        try {
            event.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pending.add(event);
        // With no URL the event stays queued, and nothing is removed from pending until a flush
        // has posted it.
        if (TextUtils.isEmpty(MainActivity.clickUrl)) {
            return;
        }
        for (JSONObject each : pending) {
            post(each);
        }
        pending.clear();
    }

    private static void post(JSONObject event) {
        try {
            // uuid and account are read when the event is sent, not when it was queued, so a
            // queued event carries the values current at flush time.
            event.put("uuid", DeviceInfoUtils.uuid);
            event.put("account", DeviceInfoUtils.account);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = new Request.Builder()
                .url(MainActivity.clickUrl)
                .post(RequestBody.create(JSON, event.toString()))
                .build();
        // enqueue 在 OkHttp 的线程上发送，不占主线程
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "click failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
