/*
 * Builds a snapshot of channel, app and device fields from SdkInfo, AppInfo, DeviceInfo and
 * XgUtils at construction time, for use in requests and signing. Most of the logic is in choosing
 * the device id. The constructor prefers the MD5 of a stored oaid. Otherwise loadDeviceId picks an
 * id from the external-storage file, the preference cache, DeviceInfo or the IMEI, depending on
 * which exist and which permissions are granted, and writes the choice back so later constructions
 * find it. Location fields are always empty strings, and userMD5ID stays null until setUserMD5ID
 * is called.
 */
package com.talleno.sdk.common.bean;

import android.Manifest;
import android.text.TextUtils;

import com.talleno.sdk.common.base.AppInfo;
import com.talleno.sdk.common.base.DeviceInfo;
import com.talleno.sdk.common.base.SdkInfo;
import com.talleno.sdk.common.constants.FileHelper;
import com.talleno.sdk.common.constants.XgLocalSaveHelper;
import com.talleno.sdk.utils.EncryptUtil;
import com.talleno.sdk.utils.PermissionUtils;
import com.talleno.sdk.utils.XgUtils;

public class BaseInfo {

    private  String channelNo;         //渠道编号(主渠道id)
    private  String advertisingLogo;   //子渠道号
    private  Long appId;              //游戏ID(APPID)
    private  String sdkVersion;        //sdk版本号
    private  String packageId;         //渠道包ID
    private  String packageName;       //包名
    private  String appName;           //游戏名称
    private  String appVersion;        //游戏版本号
    private  String vendor;            //手机厂商名称
    private  String osName;            //操作系统名称
    private  String osVersion;         //操作系统版本
    private  String deviceId;          //设备ID
    private  String deviceName;        //设备名称
    private  String currNation;        //当前国家
    private  String currProvince;      //当前省份
    private  String currCity;          //当前城市
    private  String currDistrict;      //当前地区
    private  String location;          //当前详细地址
    private  String longitude;         //当前经度
    private  String latitude;          //当前纬度
    private  String extend1;           //扩展字段
    private  String extend2;
    private  String extend3;
    /**
     * Not set by the constructor, so it is null until setUserMD5ID is called.
     */
    private  String userMD5ID;          // 平台用户 md5

    public BaseInfo() {
        this.channelNo = SdkInfo.getChannelNo();
        this.advertisingLogo = XgUtils.getAdvertisingLogo();
        this.appId = SdkInfo.getAppId();
        this.sdkVersion = SdkInfo.getSdkVersion();
        this.packageId = SdkInfo.getPackageId();
        this.packageName = AppInfo.getPackageName();
        this.appName = AppInfo.getAppName();
        this.appVersion = AppInfo.getAppVersionName();
        this.vendor = DeviceInfo.getManufacturer();
        this.osName = DeviceInfo.getSystemName();
        this.osVersion = DeviceInfo.getSystemVersion();
        // Every path below assigns deviceId again, so this value only holds while the lookups
        // below run.
        this.deviceId = DeviceInfo.getDeviceId();

        // 有 oaid 时以其 md5 作为设备号
        if (!TextUtils.isEmpty(XgLocalSaveHelper.getInstance().getOaid())) {
            // The oaid is passed through md5ToChannel, and the same result is written to the
            // preference cache, so the cache holds it if the oaid is later absent.
            this.deviceId = EncryptUtil.md5ToChannel(XgLocalSaveHelper.getInstance().getOaid());
            XgUtils.setSpfXiguaDeviceConfig(EncryptUtil.md5ToChannel(XgLocalSaveHelper.getInstance().getOaid()));
        } else {
            loadDeviceId();
            // 仍未取到设备号时回退到本地缓存，再回退到 IMEI 并缓存
            if (TextUtils.isEmpty(deviceId)) {
                // Only the preference cache and the IMEI are tried here; this path never writes
                // the external file.
                deviceId = XgUtils.getSpfXiguaDeviceConfig();
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = DeviceInfo.getImei();
                    XgUtils.setSpfXiguaDeviceConfig(deviceId);
                }
            }
        }

        this.deviceName = DeviceInfo.getDeviceName();
        this.extend1 = SdkInfo.getGameCode();
        this.extend2 = DeviceInfo.getNetworkType();//网络类型
        this.extend3 = "";


        this.currNation = "";
        this.currProvince = "";
        this.currCity = "";
        this.currDistrict = "";
        this.location = "";
        this.longitude = "";
        this.latitude = "";
    }

    public String getUserMD5ID() {
        return userMD5ID;
    }

    public void setUserMD5ID(String userMD5ID) {
        this.userMD5ID = userMD5ID;
    }

    public String getChannelNo() {
        return channelNo;
    }

    public String getAdvertisingLogo() {
        return advertisingLogo;
    }

    public Long getAppId() {
        return appId;
    }

    /**
     * Chooses deviceId in order: the external file (when its directory exists), then the
     * preference cache, then DeviceInfo.getDeviceId or the IMEI. When the directory exists, the
     * file is read only if WRITE_EXTERNAL_STORAGE is granted, and the cache is used if the file
     * reads empty. Every branch assigns deviceId, possibly an empty value, which the constructor
     * then handles.
     */
    public void loadDeviceId() { // 检查内存空间是否产生过设备号
        if (FileHelper.xiguaFileIsExists()) {
            if (PermissionUtils.getInstance().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                deviceId = FileHelper.readXiguaConfigFile();
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = XgUtils.getSpfXiguaDeviceConfig();
                }
            } else {
                deviceId = XgUtils.getSpfXiguaDeviceConfig();
            }
        } else {
            if (!TextUtils.isEmpty(XgUtils.getSpfXiguaDeviceConfig())) {
                // On a cache hit with READ_PHONE_STATE granted, the id is mirrored into the
                // external file, so the first branch finds it on the next construction.
                deviceId = XgUtils.getSpfXiguaDeviceConfig();
                if (PermissionUtils.getInstance().checkSelfPermission(Manifest.permission.READ_PHONE_STATE)) {
                    if (!FileHelper.xiguaFileIsExists()) {
                        FileHelper.createDirFile(deviceId);
                    }
                }
            } else {
                if (PermissionUtils.getInstance().checkSelfPermission(Manifest.permission.READ_PHONE_STATE)) {
                    // This value is written to neither the preference cache nor the file, so it is
                    // fetched again on each construction.
                    deviceId = DeviceInfo.getDeviceId();
                } else {
                    if (PermissionUtils.getInstance().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        deviceId = XgUtils.getSpfXiguaDeviceConfig();
                        if (TextUtils.isEmpty(deviceId)) {
                            deviceId = DeviceInfo.getImei();
                            FileHelper.createDirFile(deviceId);
                            XgUtils.setSpfXiguaDeviceConfig(deviceId);
                        }
                    } else {
                        // With neither permission, the IMEI is cached only in preferences; the
                        // file is not written.
                        deviceId = DeviceInfo.getImei();
                        XgUtils.setSpfXiguaDeviceConfig(deviceId);
                    }
                }
            }
        }
    }
}
