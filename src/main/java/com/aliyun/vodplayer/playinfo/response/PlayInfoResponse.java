/*
 * Builds a response object from JSON, holding the request id and the nested play-info list.
 * clientRand is not read from JSON and must be set separately through setClientRand.
 */
package com.aliyun.vodplayer.playinfo.response;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayInfoResponse {
    private String requestId;
    private PlayInfoList playInfoList;
    private String clientRand;
    private PlayInfoResponse() {
    }

    public static PlayInfoResponse parse(JSONObject json) {
        if (json == null) return null;

        PlayInfoResponse info = new PlayInfoResponse();
        info.requestId = JsonUtil.getString(json, "RequestId");
        try {
            // If "PlayInfoList" is missing or not an object, getJSONObject throws and the
            // exception is printed. The response is still returned, with requestId set and a null
            // play-info list.
            info.playInfoList = PlayInfoList.parse(json.getJSONObject("PlayInfoList"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    public void setClientRand(String clientRand) {
        this.clientRand = clientRand;
    }

    public PlayInfoList getPlayInfoList() {
        return playInfoList;
    }

    public String getClientRand() {
        return clientRand;
    }
}
