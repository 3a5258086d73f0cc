/*
 * Read-only value built from the video section of a play-auth response; only parseJson sets its
 * fields.
 */
package com.aliyun.vodplayer.engine.flow.playauth.model;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

/**
 * 播放凭证中的视频信息.
 */
public class VideoMetaInfo {
    private String videoId;
    private String title;
    private String status;
    private String postUrl;

    /**
     * Copies four string members through JsonUtil.getString. CoverURL lands in postUrl, so the
     * cover address is read with getPostUrl.
     */
    public static VideoMetaInfo parseJson(JSONObject json) {
        VideoMetaInfo meta = new VideoMetaInfo();
        meta.videoId = JsonUtil.getString(json, "VideoId");
        meta.title = JsonUtil.getString(json, "Title");
        meta.status = JsonUtil.getString(json, "Status");
        meta.postUrl = JsonUtil.getString(json, "CoverURL");
        return meta;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public String getPostUrl() {
        return postUrl;
    }
}
