/*
 * Sends two form-encoded POST requests through a lazily created Retrofit singleton: a
 * splash-screen fetch and a signed callback carrying huaweiInfo and huaweiSign.
 * huaweiCallback(Context, ...) gathers device and SDK fields into a TreeMap, signs them with
 * getSign, adds a sign field and passes the map to the map-based overload, which enqueues the
 * call. Both requests report through XgCallback. Success needs HTTP 200 and, for the splash
 * screen, also body code 2000. The base URL is read from XgLocalSaveHelper once, when the
 * singleton is built.
 */
package com.talleno.sdk.http;

import android.content.Context;
import android.text.TextUtils;

import com.talleno.sdk.common.base.AppInfo;
import com.talleno.sdk.common.base.DeviceInfo;
import com.talleno.sdk.common.base.SdkInfo;
import com.talleno.sdk.common.constants.XgLocalSaveHelper;
import com.talleno.sdk.interfaces.XgCallback;
import com.talleno.sdk.utils.EncryptUtil;
import com.talleno.sdk.utils.TimeUtil;
import com.talleno.sdk.utils.XgLog;
import com.talleno.sdk.utils.XgUtils;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class CoreFlashHelper {

    private static CoreFlashHelper instance;
    private CoreService mService;

    public static CoreFlashHelper getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Holder idiom: the instance, and with it the Retrofit client, is created on the first
     * getInstance call, and class initialization makes that happen once even across threads.
     */
    private static class SingletonHolder {
        private static final CoreFlashHelper sInstance = new CoreFlashHelper();
    }

    private CoreFlashHelper() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Level NONE means the interceptor logs nothing in any build.
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(interceptor);
        OkHttpClient client = builder.build();

        // A stored domain is kept as is. Only an empty one is replaced by the default, which is
        // written back so other readers of XgLocalSaveHelper see it.
        if (TextUtils.isEmpty(XgLocalSaveHelper.getInstance().getDomainUrl())) {
            XgLocalSaveHelper.getInstance().setDomainUrl("https://fusion.sdk.example/");
        }
        // The base URL is fixed here, so changing the stored domain after the singleton exists
        // does not redirect these requests.
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(XgLocalSaveHelper.getInstance().getDomainUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        mService = retrofit.create(CoreService.class);
    }

    public void huaweiCallback(Context context, String huaweiInfo, String huaweiSign, final XgCallback callback) {
        String timestamp = TimeUtil.unixTimeString();
        // TreeMap keeps keys in ascending order, which gives getSign a stable string to hash.
        Map<String, Object> map = new TreeMap<>();
        map.put("deviceId", DeviceInfo.getDeviceId());             //设备唯一识别码
        map.put("sdkVersion", SdkInfo.getSdkVersion());             //SDK版本号
        map.put("osName", "android");                               //操作系统名称
        map.put("packageName", context.getPackageName());           //应用程序包名
        map.put("vendor", DeviceInfo.getManufacturer());            //手机厂商名称
        map.put("appName", AppInfo.getAppName());                   //游戏名称
        map.put("appVersion", DeviceInfo.getAppVersionCode(context));//游戏版本号
        map.put("channelNo", SdkInfo.getChannelNo());               //主渠道
        map.put("advertisingLogo", XgUtils.getAdvertisingLogo());        //子渠道（广告标识）
        map.put("gameId", SdkInfo.getGameCode());                   //渠道游戏ID
        map.put("appId", SdkInfo.getAppId());                       //游戏ID
        map.put("mac", DeviceInfo.getMacAddress(context));          //mac地址
        map.put("timestamp", timestamp);
        map.put("network", DeviceInfo.getNetworkType());           //网络类型
        map.put("huaweiInfo", huaweiInfo);
        map.put("huaweiSign", huaweiSign);
        // The sign is computed before the sign key is added, so it covers every other field; the
        // copy then carries all fields plus sign.
        String sign = getSign(map, timestamp);
        Map<String, Object> mapSign = new TreeMap<>(map);
        mapSign.put("sign", sign);
        XgLog.d("map = " + mapSign.toString());
        huaweiCallback(mapSign, callback);
    }

    public void huaweiCallback(Map<String, Object> map, final XgCallback callback) {
        Call<SimpleResponse> call = mService.huaweicallBack(map);
        call.enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                XgLog.d("onResponse = " + response.toString());
                // Only the HTTP status is checked; the body is never read, and success always
                // passes an empty string.
                if (response.code() == 200) {
                    callback.onSuccess("");
                }else{
                    callback.onFailure("请求失败!");
                }
            }

            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable throwable) {
                callback.onFailure("请求失败!");
            }
        });
    }

    public void flashscreen(Map<String, Object> map, final XgCallback callback) {
        Call<SimpleResponse> call = mService.flashscreen(map);
        call.enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                XgLog.d("response.body = " + response.body());
                XgLog.d("response.code = " + response.code());
                if (response.code() == 200) {
                    if (response.body() != null) {
                        XgLog.d("Response body = " + response.body().toString());
                        // 2000 表示获取到闪屏广告参数，其它返回码按失败处理
                        if (response.body().code == 2000) {
                            callback.onSuccess(response.body().data);
                        } else {
                            callback.onFailure(response.body().msg);
                        }
                    } else {
                        callback.onFailure("body为空!");
                    }
                } else {
                    callback.onFailure("请求失败!");
                }
            }

            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable throwable) {
                callback.onFailure("请求失败!");
            }
        });
    }

    /**
     * Hashes the joined map string followed by & and the lowercased MD5 of the timestamp. Example:
     * map {a=1, b=2} and time t give md5 of "a=1&b=2&" plus lowercase md5("t"). A null map returns
     * an empty string, and an empty map hashes just "&" plus the time hash.
     */
    public String getSign(Map<String, Object> map, String time) {
        if (map == null) {
            return "";
        }
        return EncryptUtil.md5(getRequestData(map) + "&" + EncryptUtil.md5(time).toLowerCase());
    }

    /**
     * Writes key=value pairs joined by & in the map's iteration order, then drops the final &. A
     * null value makes toString throw; the catch logs it, and the string keeps only the earlier
     * pairs with their trailing &.
     */
    private StringBuffer getRequestData(Map<String, Object> map) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String value = entry.getValue().toString();//服务器传递参数的值
                stringBuffer.append(entry.getKey()).append("=").append(value).append("&");
            }
            if (map.size() > 0) {
                stringBuffer.deleteCharAt(stringBuffer.length() - 1);
            }
        } catch (Exception e) {
            XgLog.e(e.getMessage());
        }
        return stringBuffer;
    }

    /**
     * This nested interface shadows the package-level CoreService inside this class, so mService
     * exposes only these two endpoints.
     */
    interface CoreService {
        //闪屏
        @FormUrlEncoded
        @POST("a/flashscreen")
        Call<SimpleResponse> flashscreen(@FieldMap Map<String, Object> map);

        @FormUrlEncoded
        @POST("back/huaweicallBack")
        Call<SimpleResponse> huaweicallBack(@FieldMap Map<String, Object> map);
    }

    /**
     * Gson fills the private fields by name from the JSON, and the enclosing class reads code, msg
     * and data directly.
     */
    public class SimpleResponse {
        /**
         * 返回码
         */
        private int code;
        /**
         * 返回信息
         */
        private String msg;
        /**
         * 返回结构体
         */
        private Object data;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }

        @Override
        public String toString() {
            return "SimpleResponse{" +
                    "code=" + code +
                    ", msg='" + msg + '\'' +
                    ", data=" + data +
                    '}';
        }
    }
}
