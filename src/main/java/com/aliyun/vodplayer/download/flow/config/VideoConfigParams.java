/*
 * Builds the query parameters for a GetVideoConfig call on the video id given at construction.
 * Each call returns a new map.
 */
package com.aliyun.vodplayer.download.flow.config;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取视频下载配置的请求参数.
 */
public class VideoConfigParams {
    private String videoId;

    public VideoConfigParams(String videoId) {
        this.videoId = videoId;
    }

    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Action", "GetVideoConfig");
        params.put("VideoId", videoId);
        return params;
    }
}
