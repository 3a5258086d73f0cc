/*
 * Null-tolerant readers over org.json objects.
 */
package com.aliyun.vodplayer.utils;

import org.json.JSONObject;

/**
 * Reads a value without throwing: a missing or null key gives null, or 0 for a number.
 */
public class JsonUtil {

    public static String getString(JSONObject json, String key) {
        // optString would turn a JSON null into the text null; isNull catches that case as well as
        // a missing key.
        if (json == null || json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }

    public static int getInt(JSONObject json, String key) {
        return json == null ? 0 : json.optInt(key);
    }
}
