/*
 * Holds one purchase order as plain mutable fields with getters and setters and no checks, so
 * every field is null until set. Quantity and payment are kept as strings, so parsing, format
 * checks or arithmetic fall to the code that reads them.
 */
package com.talleno.sdk.common.bean;

public class OrderInfo {

    private String gameOrderNo;          //游戏订单号
    private String productId;            //商品ID
    private String productName;          //商品名称
    private String productNumber;        //商品数量
    private String productDesc;          //商品描述
    private String payment;              //实付款
    private String playerRole;           //游戏角色
    private String areaClothingInfo;     //区服角色信息
    private String other;                //其它信息
    private String notifyUrl;
    /**
     * Typed as Object, so it can hold any value, and a reader must cast it back to whatever type
     * was stored.
     */
    private Object ysdkInfo;

    public void setYsdkInfo(Object ysdkInfo) {
        this.ysdkInfo = ysdkInfo;
    }

    public Object getYsdkInfo() {
        return ysdkInfo;
    }

    public String getGameOrderNo() {
        return gameOrderNo;
    }

    public void setGameOrderNo(String gameOrderNo) {
        this.gameOrderNo = gameOrderNo;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getPlayerRole() {
        return playerRole;
    }

    public void setPlayerRole(String playerRole) {
        this.playerRole = playerRole;
    }

    public String getAreaClothingInfo() {
        return areaClothingInfo;
    }

    public void setAreaClothingInfo(String areaClothingInfo) {
        this.areaClothingInfo = areaClothingInfo;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }
}
