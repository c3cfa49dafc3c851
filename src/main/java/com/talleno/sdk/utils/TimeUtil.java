/*
 * Current Unix time in whole seconds, as a decimal string.
 */
package com.talleno.sdk.utils;

public class TimeUtil {

    /**
     * 当前时间的 Unix 秒数
     */
    public static String unixTimeString() {
        // Integer division truncates, so 1500 ms gives "1".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
