/*
 * Supplies the fixed address the game loads at start, and a list of entry addresses, empty here,
 * that skip the hot-update check.
 */
package com.rallalor.changecloth;

/**
 * 游戏入口地址
 */
public class EntryUrlConfig {
    private static final String ENTRY_URL = "http://game.changecloth.example/index.html";

    // 入口为这些地址时不检查热更新
    public static final String[] skipUpdateUrlList = {};

    public static String getEntryURL() {
        return ENTRY_URL;
    }
}
