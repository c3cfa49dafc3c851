package com.jianta.sdk.common.bean;

/** Stand-in for the second channel SDK's order. */
public class PayInfo {
    private String goodsId;
    private String roleId;
    private int goodsAmount;
    private String gameOrderNo;
    private int money;
    private String serverName;
    private String serverId;
    private String roleName;
    private String extend;

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setGoodsAmount(int goodsAmount) {
        this.goodsAmount = goodsAmount;
    }

    public void setGameOrderNo(String gameOrderNo) {
        this.gameOrderNo = gameOrderNo;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
