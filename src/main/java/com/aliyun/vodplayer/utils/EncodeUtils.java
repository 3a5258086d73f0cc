/*
 * Small text helpers: base64 of UTF-8 text and back, and a hex MD5 digest.
 */
package com.aliyun.vodplayer.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncodeUtils {

    public static String getBase64(String text) {
        // NO_WRAP keeps the result on one line; for example, abc gives YWJj.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Null when text is null or not base64.
     */
    public static String getDecodeBase64(String text) {
        if (text == null) {
            return null;
        }
        try {
            // DEFAULT also accepts input split by line breaks; bytes that are not valid UTF-8
            // become replacement characters rather than an error.
            return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Lower-case hex of the MD5 of the UTF-8 bytes.
     */
    public static String getMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask gives a value from 0 to 255 and %02x pads it, so byte -1 prints ff and
                // 10 prints 0a; the 16 digest bytes make 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
