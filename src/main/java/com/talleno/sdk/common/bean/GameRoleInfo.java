/*
 * Bundles a role report in one constructor call, with no setters afterwards. appId is a boxed
 * Long, so it can be null, as SdkInfo.getAppId is before setAppId runs.
 */
package com.talleno.sdk.common.bean;

/**
 * 上报聚合服务器的角色信息
 */
public class GameRoleInfo {
    private String userId;
    private String roleId;
    private String roleName;
    private String areaClothingInfo;
    private int roleLevel;
    private String channelNo;
    private String advertisingLogo;
    private Long appId;
    private String extra;

    public GameRoleInfo(String userId, String roleId, String roleName, String areaClothingInfo, int roleLevel,
                        String channelNo, String advertisingLogo, Long appId, String extra) {
        this.userId = userId;
        this.roleId = roleId;
        this.roleName = roleName;
        this.areaClothingInfo = areaClothingInfo;
        this.roleLevel = roleLevel;
        this.channelNo = channelNo;
        this.advertisingLogo = advertisingLogo;
        this.appId = appId;
        this.extra = extra;
    }
}
