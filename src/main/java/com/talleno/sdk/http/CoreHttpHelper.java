/*
 * Sends the SDK's main requests (device info, init, login, order, role info and the ysdkBack
 * notice) to one gateway through a Retrofit singleton, and turns each reply into exactly one
 * XgCallback call. Each public request method only picks the CoreService method and hands the call
 * to callEnqueue. callEnqueue routes transport failures to processFailureResponse and any HTTP
 * reply to processSuccessResponse. getSign builds a pipe-joined signature from a BaseInfo, a
 * timestamp and the app key.
 */
package com.talleno.sdk.http;

import android.text.TextUtils;

import com.talleno.sdk.BuildConfig;
import com.talleno.sdk.common.base.SdkInfo;
import com.talleno.sdk.common.bean.BaseInfo;
import com.talleno.sdk.common.bean.SimpleResponse;
import com.talleno.sdk.interfaces.XgCallback;
import com.talleno.sdk.utils.EncryptUtil;
import com.talleno.sdk.utils.XgLog;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CoreHttpHelper {

    private final CoreService mService;

    private CoreHttpHelper() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Full request and response bodies are logged only in debug builds.
        if (BuildConfig.DEBUG) {
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        } else {
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(logging);
        OkHttpClient client = builder.build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl("https://fusion.sdk.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        mService = retrofit.create(CoreService.class);
    }

    public static CoreHttpHelper getInstance() {
        return SingletonHolder.sInstance;
    }

    private static class SingletonHolder {
        private static final CoreHttpHelper sInstance = new CoreHttpHelper();
    }

    public void devInfo(Map<String, Object> map, XgCallback callback) {
        Call<SimpleResponse> call = mService.devInfo(map);
        callEnqueue(callback, call);
    }

    public void init(Map<String, Object> map, XgCallback callback) {
        Call<SimpleResponse> call = mService.init(map);
        callEnqueue(callback, call);
    }

    public void login(Map<String, Object> map, XgCallback callback) {
        Call<SimpleResponse> call = mService.login(map);
        callEnqueue(callback, call);
    }

    public void placeOrder(Map<String, Object> map, XgCallback callback) {
        Call<SimpleResponse> call = mService.placeOrder(map);
        callEnqueue(callback, call);
    }

    public void submitRoleInfo(Map<String, Object> map, XgCallback callback) {
        Call<SimpleResponse> call = mService.submitRoleInfo(map);
        callEnqueue(callback, call);
    }

    public void ysdkBack(Map<String,Object> map,XgCallback callback){
        Call<SimpleResponse> call = mService.ysdkBack(map);
        callEnqueue(callback,call);
    }

    /**
     * Asynchronous: this returns at once, and one of the two handlers runs later when Retrofit
     * delivers the result.
     */
    private void callEnqueue(final XgCallback callback, Call<SimpleResponse> call) {
        call.enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                processSuccessResponse(response, callback);
            }

            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable throwable) {
                processFailureResponse(throwable, callback);
            }
        });
    }

    //处理服务器请求回来的json数据
    private void processSuccessResponse(Response<SimpleResponse> response, XgCallback callback) {
        XgLog.d("onResponse = " + response.toString());
        // Three checks run in order: HTTP 200, then a parsed body, then the body status. Status
        // 200 hands back data. Status 4001 is passed as the literal string 4001 instead of the
        // server message. Any other status passes the server message.
        if (response.code() == 200) {
            if (response.body() != null) {
                XgLog.d("Response body = " + response.body().toString());
                if (response.body().getStatus() == 200) {
                    callback.onSuccess(response.body().getData());
                } else if (response.body().getStatus() == 4001) {
                    callback.onFailure("4001");
                } else {
                    callback.onFailure(response.body().getMsg());
                }
            } else {
                XgLog.d("response.body() is null ");
                callback.onFailure("数据解析错误~");
            }
        } else {
            XgLog.d("server response message : " + response.message());
            callback.onFailure("服务器出错了～");
        }
    }

    //处理网络请求失败
    private void processFailureResponse(Throwable throwable, XgCallback callback) {
        // Every transport error gives the caller the same message; the cause is only logged.
        XgLog.e(throwable.toString());
        callback.onFailure("网络错误～");
    }

    /**
     * Joins the fields with |, adding conditionParams and a | in front only when conditionParams
     * is non-empty, then takes the MD5. Example: conditionParams u1, channel c, appId 5, logo l,
     * timestamp 100 and app key k give md5 of u1|c|5|l|100|k; with empty conditionParams it is
     * c|5|l|100|k. A null appId is written as null.
     */
    public String getSign(String conditionParams, BaseInfo baseInfo, String timestamp) {
        String tem = "";
        if (!TextUtils.isEmpty(conditionParams)) {
            tem += conditionParams + "|";
        }
        String origin = tem + baseInfo.getChannelNo() + "|" + baseInfo.getAppId() + "|" + baseInfo.getAdvertisingLogo()
                + "|" + timestamp + "|" + SdkInfo.getAppKey();
        return EncryptUtil.md5(origin);
    }
}
