package com.tencent.ysdk.module.antiaddiction.model;

/** Stand-in for YSDK's anti-addiction result. */
public class AntiAddictRet {
    public int ret;
    public String ruleFamily;
}
