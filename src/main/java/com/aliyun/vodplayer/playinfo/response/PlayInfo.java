/*
 * Turns a JSON array of play-info objects into PlayInfo instances and exposes the parsed stream
 * fields through getters. parseList runs the loop and passes each element to parse, which copies
 * fields by fixed key names. Encryption parameters are read only when an entry's encryption value
 * is 1, and isEncrypted applies the same test, so callers should check it before using rand,
 * plaintext or complexity.
 */
package com.aliyun.vodplayer.playinfo.response;

import com.aliyun.vodplayer.utils.JsonUtil;
import com.aliyun.vodplayer.utils.VcPlayerLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayInfo {
    private final static String TAG = PlayInfo.class.getSimpleName();

    private int duration;
    private int height;
    /**
     * Defaults to 0, which isEncrypted treats as not encrypted; parse overwrites it from the
     * "encryption" key.
     */
    private int encryption = 0;
    private String url;
    private int fps;
    private int width;
    private int bitrate;
    private int size;
    private String format;
    private String definition;
    private String activityName;
    // 以下参数当加密时，有效
    private String rand = "";
    private String plaintext = "";
    private String complexity = "";

    /**
     * Returns null for a null array. Otherwise the list can be shorter than the array: an element
     * that is not a JSON object makes getJSONObject throw, and that element is skipped after the
     * stack trace is printed.
     */
    public static List<PlayInfo> parseList(JSONArray jsonArray) {
        if (jsonArray == null) {
            VcPlayerLog.w(TAG, "jsonArray == null ");
            return null;
        }

        List<PlayInfo> playInfos = new ArrayList<>();

        int length = jsonArray.length();
        VcPlayerLog.w(TAG, "getInfoArrayFromJson() length = " + length);
        for (int i = 0; i < length; i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // parse returns null only for a null object; non-null results are kept in array
                // order.
                PlayInfo playInfo = parse(jsonObject);

                if (playInfo != null) {
                    VcPlayerLog.w(TAG, "getInfoArrayFromJson() add = " +playInfo.getUrl());
                    playInfos.add(playInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        VcPlayerLog.w(TAG, "getInfoArrayFromJson() retunr length = " + playInfos.size());
        return playInfos;
    }

    private static PlayInfo parse(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        PlayInfo playInfo = new PlayInfo();
        playInfo.duration = JsonUtil.getInt(jsonObject, "duration");
        playInfo.height = JsonUtil.getInt(jsonObject, "height");
        // The key here is "Url" with a capital U, unlike the lowercase keys around it, so it must
        // match the server field exactly.
        playInfo.url = JsonUtil.getString(jsonObject, "Url");
        playInfo.fps = JsonUtil.getInt(jsonObject, "fps");
        playInfo.width = JsonUtil.getInt(jsonObject, "width");
        playInfo.bitrate = JsonUtil.getInt(jsonObject, "bitrate");
        playInfo.size = JsonUtil.getInt(jsonObject, "size");
        playInfo.format = JsonUtil.getString(jsonObject, "format");
        playInfo.definition = JsonUtil.getString(jsonObject, "definition");
        playInfo.encryption = JsonUtil.getInt(jsonObject, "encryption");
        playInfo.activityName = JsonUtil.getString(jsonObject, "activityName");

        // Only the exact value 1 marks encryption; any other value, such as 2, leaves rand,
        // plaintext and complexity at their empty-string defaults.
        if (playInfo.encryption == 1) {
            // 已加密的视频，读取额外的加密参数
            playInfo.rand = JsonUtil.getString(jsonObject, "rand");
            playInfo.plaintext = JsonUtil.getString(jsonObject, "plaintext");
            playInfo.complexity = JsonUtil.getString(jsonObject, "complexity");
        }
        return playInfo;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * 视频的高，或者宽，两者之间较大的值。
     */
    public int getMaxSide() {
        // A 1280x720 stream gives 1280, and so does 720x1280, so the result does not depend on
        // orientation.
        return Math.max(width, height);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public boolean isEncrypted() {
        return encryption == 1;
    }

    public String getRand() {
        return rand;
    }

    public String getPlaintext() {
        return plaintext;
    }

    public String getComplexity() {
        return complexity;
    }

    public int getSize() {
        return size;
    }
}
