/*
 * Collects the login-state and order fields, each through its own setter. The class has no
 * getters, and field names such as pay_token are kept exactly as written.
 */
package com.talleno.sdk.common.bean;

/**
 * 应用宝登录态，支付后回传聚合服务器
 */
public class BackInfo {
    private String openkey;
    private String oppid;
    private String type;
    private String pay_token;
    private String pf;
    private String pfkey;
    private String orderid;
    private String extend;

    public void setOpenkey(String openkey) {
        this.openkey = openkey;
    }

    public void setOppid(String oppid) {
        this.oppid = oppid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPay_token(String pay_token) {
        this.pay_token = pay_token;
    }

    public void setPf(String pf) {
        this.pf = pf;
    }

    public void setPfkey(String pfkey) {
        this.pfkey = pfkey;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
