/*
 * Mutable holder for the role data the game passes to ISdk.uploadData: user, role, server,
 * timestamps, guild name, balance, VIP level and an open extra map.
 */
package com.talleno.sdk.common.bean;

import java.util.Map;

/**
 * 游戏上传的角色数据
 */
public class RoleData {
    private int type;
    private String userId;
    private String roleId;
    private String roleName;
    private int roleLevel;
    private String serverId;
    private String serverName;
    /**
     * Timestamps are plain longs; no unit is fixed in this class.
     */
    private long roleCreateTime;
    private long roleUpdateTime;
    private String partyName;
    private int balance;
    private int vipLevel;
    /**
     * setExtra stores the caller's map itself without copying it, so later changes the caller
     * makes to that map show up here.
     */
    private Map<String, Object> extra;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * roleCreateTime, roleUpdateTime, partyName, balance and vipLevel have setters but no getters
     * in this class.
     */
    public void setRoleCreateTime(long roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }

    public void setRoleUpdateTime(long roleUpdateTime) {
        this.roleUpdateTime = roleUpdateTime;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, Object> extra) {
        this.extra = extra;
    }
}
