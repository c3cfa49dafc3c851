package com.jianta.sdk.common.bean;

/** Stand-in for the second channel SDK's role record. */
public class GameRoleInfo {
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
