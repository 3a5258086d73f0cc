/*
 * Wraps the streams of one video parsed from a play-info reply, keeping the list
 * PlayInfo.parseList returns as given.
 */
package com.aliyun.vodplayer.playinfo.response;

import java.util.List;

import org.json.JSONObject;

/**
 * 一个视频的所有流.
 */
public class PlayInfoList {
    private List<PlayInfo> playInfos;

    public PlayInfoList(List<PlayInfo> playInfos) {
        this.playInfos = playInfos;
    }

    /**
     * Reads the "PlayInfo" array; without one the list is null.
     */
    public static PlayInfoList parse(JSONObject json) {
        return new PlayInfoList(PlayInfo.parseList(json.optJSONArray("PlayInfo")));
    }

    /**
     * Returns the held reference, so a null list from parse reaches the caller unchanged.
     */
    public List<PlayInfo> getPlayInfos() {
        return playInfos;
    }
}
