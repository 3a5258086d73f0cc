/*
 * Read-only video metadata (ids, status, title, cover URL), filled only by fromJson.
 */
package com.aliyun.vodplayer.playinfo.model;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

public class VideoInfo {
    /**
     * Every instance comes from fromJson, which overwrites all five fields, so these empty
     * defaults hold only if JsonUtil.getString returns them.
     */
    private String customerId = "";//用户id
    private String videoId = "";//视频id
    private String status = "";//视频状态
    private String title = "";
    private String coverUrl = "";//首图地址

    private VideoInfo() {
    }

    /**
     * Null input gives null, unlike PlayResponse.fromJson, which returns an empty object;
     * PlayResponse never passes null here, because getJSONObject throws instead.
     */
    public static VideoInfo fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        VideoInfo videoInfo = new VideoInfo();
        videoInfo.customerId = JsonUtil.getString(jsonObject, "CustomerId");
        videoInfo.videoId = JsonUtil.getString(jsonObject, "VideoId");
        videoInfo.title = JsonUtil.getString(jsonObject, "Title");
        videoInfo.status = JsonUtil.getString(jsonObject, "Status");
        videoInfo.coverUrl = JsonUtil.getString(jsonObject,"CoverURL");

        return videoInfo;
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

    public String getCustomerId() {
        return customerId;
    }

    public String getCoverUrl() {
        return coverUrl;
    }
}
