/*
 * Wraps one response: auth info from the "PlayInfo" object, the request id, and video info from
 * the "VideoInfo" object.
 */
package com.aliyun.vodplayer.playinfo.model;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayResponse {

    private PlayAuthInfo playAuthInfo;//鉴权信息
    private VideoInfo videoInfo;//视频信息

    private String requestId = "";

    private PlayResponse() {
    }

    public PlayAuthInfo getPlayAuthInfo() {
        return playAuthInfo;
    }

    /**
     * Null input, or a missing or non-object PlayInfo or VideoInfo entry, yields an empty response
     * with null members; a partly parsed result is never returned, so callers must null-check both
     * getters.
     */
    public static PlayResponse fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return new PlayResponse();
        }

        PlayResponse response = new PlayResponse();

        try {
            response.playAuthInfo = PlayAuthInfo.fromJson(jsonObject.getJSONObject("PlayInfo"));
            response.requestId = JsonUtil.getString(jsonObject, "RequestId");
            response.videoInfo = VideoInfo.fromJson(jsonObject.getJSONObject("VideoInfo"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new PlayResponse();
        }

        return response;
    }

    public VideoInfo getVideoInfo(){
        return videoInfo;
    }
}
