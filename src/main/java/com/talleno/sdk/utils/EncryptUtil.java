/*
 * MD5 digests of text encoded as UTF-8, written as 32 hex digits in upper or lower case.
 */
package com.talleno.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtil {

    /**
     * 大写十六进制的 md5，调用方按需转小写
     */
    public static String md5(String text) {
        return hex(text).toUpperCase();
    }

    /**
     * 小写十六进制的 md5，渠道设备号用
     */
    public static String md5ToChannel(String text) {
        return hex(text);
    }

    private static String hex(String text) {
        try {
            // String.valueOf turns a null argument into the text "null", so null is hashed as that
            // four-letter word instead of throwing.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes in 0-255, and %02x pads each to two
                // digits, so byte 0x0a gives "0a" and every digest has 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The Java platform must provide MD5, so this branch only wraps the checked exception.
            throw new IllegalStateException(e);
        }
    }
}
