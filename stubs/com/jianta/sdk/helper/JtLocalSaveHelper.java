package com.jianta.sdk.helper;

/** Stand-in for the second channel SDK's local settings. */
public class JtLocalSaveHelper {
    private static final JtLocalSaveHelper sInstance = new JtLocalSaveHelper();

    private int screenOrientation;

    public static JtLocalSaveHelper getInstance() {
        return sInstance;
    }

    public void setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
    }
}
