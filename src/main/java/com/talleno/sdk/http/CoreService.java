/*
 * Declares the gateway requests used by CoreHttpHelper; each POSTs its map as form fields and
 * returns the shared SimpleResponse. All six methods post to the same path, so the requests differ
 * only in the fields each caller puts in the map.
 */
package com.talleno.sdk.http;

import com.talleno.sdk.common.bean.SimpleResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface CoreService {

//  设备登录接口
    @FormUrlEncoded
    @POST("rw-api-gateway/api")
    Call<SimpleResponse> devInfo(@FieldMap Map<String, Object> map);

// 初始化接口
    @FormUrlEncoded
    @POST("rw-api-gateway/api")
    Call<SimpleResponse> init(@FieldMap Map<String, Object> map);

// 登陆接口
    @FormUrlEncoded
    @POST("rw-api-gateway/api")
    Call<SimpleResponse> login(@FieldMap Map<String, Object> map);

// 下单接口
    @FormUrlEncoded
    @POST("rw-api-gateway/api")
    Call<SimpleResponse> placeOrder(@FieldMap Map<String, Object> map);

// 角色信息接口
    @FormUrlEncoded
    @POST("rw-api-gateway/api")
    Call<SimpleResponse> submitRoleInfo(@FieldMap Map<String, Object> map);

//应用宝登陆异步通知接口
    @FormUrlEncoded
    @POST("rw-api-gateway/api")
    Call<SimpleResponse> ysdkBack(@FieldMap Map<String,Object> map);

}
