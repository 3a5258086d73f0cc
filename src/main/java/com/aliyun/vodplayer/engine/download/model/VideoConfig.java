/*
 * Parses a response's nested VideoConfig object into its one field, downloadMode.
 */
package com.aliyun.vodplayer.engine.download.model;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

/**
 * 视频的下载配置. The download mode is "off", "on-normal" or "on-encryption".
 */
public class VideoConfig {
    private String downloadMode;

    /**
     * json must not be null; if the VideoConfig member is absent, optJSONObject yields null and
     * JsonUtil.getString receives that null.
     */
    public static VideoConfig fromJson(JSONObject json) {
        VideoConfig config = new VideoConfig();
        config.downloadMode = JsonUtil.getString(json.optJSONObject("VideoConfig"), "DownloadMode");
        return config;
    }

    public String getDownloadMode() {
        return downloadMode;
    }
}
