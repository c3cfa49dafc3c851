/*
 * Immutable row data for the permission list: a name, a drawable resource id for the icon and a
 * description, read by ProtoItemAdapter.
 */
package com.rallalor.changecloth;

/**
 * 协议页列出的一项权限说明
 */
public class UserProto {
    private final String name;
    private final int iconId;
    private final String description;

    public UserProto(String name, int iconId, String description) {
        this.name = name;
        this.iconId = iconId;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public int getIconId() {
        return iconId;
    }

    public String getDescription() {
        return description;
    }
}
