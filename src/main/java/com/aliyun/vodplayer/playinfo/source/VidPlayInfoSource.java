/*
 * Adapts an AliyunVidSource taken from PlaySources to the MediaListFlow hooks. The vid, region,
 * domain, key, auth-info and token getters read that source and return null when none was
 * supplied. getMediaInfo turns the flow's play-info list into an AliyunMediaInfo with one quality
 * per play info. parsePlayAuth has nothing to parse and reports success at once, and hasPlayAuth
 * depends only on whether a vid source exists.
 */
package com.aliyun.vodplayer.playinfo.source;

import com.aliyun.vodplayer.engine.PlaySources;
import com.aliyun.vodplayer.engine.PlayInfoSelector;
import com.aliyun.vodplayer.flow.BaseFlow;
import com.aliyun.vodplayer.flow.MediaListFlow;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.media.AliyunVidSource;
import com.aliyun.vodplayer.playinfo.model.VideoInfo;
import com.aliyun.vodplayer.playinfo.response.PlayInfo;
import com.aliyun.vodplayer.playinfo.response.PlayInfoList;
import com.aliyun.vodplayer.utils.VcPlayerLog;

import java.util.List;

public class VidPlayInfoSource extends MediaListFlow {
    private AliyunVidSource vidSource;

    public VidPlayInfoSource(PlaySources dataSourceProxy) {
        // The vid source is captured once here, so if the PlaySources object later switches to
        // another vid source, this flow keeps the old reference.
        vidSource = dataSourceProxy.getVidSource();
    }

    @Override
    public boolean isForceQuality() {
        // False when no vid source exists; otherwise the source's isFourceQuality flag.
        return vidSource != null ? vidSource.isFourceQuality() : false;
    }

    @Override
    public String getQuality() {
        // Falls back to "OD" both when no vid source exists and when it has no quality set.
        return vidSource == null || vidSource.getQuality() == null ? "OD" : vidSource.getQuality();
    }

    /**
     * Adds one quality entry per play info, keyed by its quality name with its size. Title,
     * status, video id and cover are copied only when getVideoInfo returns a VideoInfo.
     */
    @Override
    public AliyunMediaInfo getMediaInfo() {
        AliyunMediaInfo aliyunMediaInfo = new AliyunMediaInfo();
        // getPlayInfoList comes from MediaListFlow; when it is null, no qualities are added and
        // the duration is not set.
        PlayInfoList playInfoList = getPlayInfoList();
        if (playInfoList != null) {
            List<PlayInfo> playInfos = playInfoList.getPlayInfos();
            int duration = 0;
            if (playInfos != null) {
                for (PlayInfo playInfo : playInfos) {
                    String qualityStr = PlayInfoSelector.getQualityName(playInfo);
                    VcPlayerLog.d("VidFlow", "quality = " + qualityStr);
                    aliyunMediaInfo.addQuality(qualityStr, playInfo.getSize());
                    // Each pass overwrites duration, so the last play info wins: durations 120
                    // then 121 give 121.
                    duration = playInfo.getDuration();
                }
            }
            aliyunMediaInfo.setDuration(duration);
        }

        VideoInfo videoInfo = getVideoInfo();
        if (videoInfo != null) {
            aliyunMediaInfo.setTitle(videoInfo.getTitle());
            aliyunMediaInfo.setStatus(videoInfo.getStatus());
            aliyunMediaInfo.setVideoId(videoInfo.getVideoId());
            aliyunMediaInfo.setPostUrl(videoInfo.getCoverUrl());
        }

        return aliyunMediaInfo;
    }

    private VideoInfo getVideoInfo() {
        return null;
    }

    @Override
    protected boolean hasPlayAuth() {
        // True whenever a vid source was supplied, even if its credential fields are empty.
        return vidSource != null;
    }

    @Override
    protected String getVid() {
        if (vidSource != null) {
            return vidSource.getVid();
        } else {
            return null;
        }
    }

    @Override
    protected String getUserId() {
        return null;
    }

    @Override
    protected String getRegion() {
        if (vidSource != null) {
            return vidSource.getDomainRegion();
        } else {
            return null;
        }
    }

    @Override
    protected String getAccessKeyId() {
        if (vidSource != null) {
            return vidSource.getAcId();
        } else {
            return null;
        }
    }

    @Override
    protected String getAccessKeySecret() {
        if (vidSource != null) {
            return vidSource.getAcKey();
        } else {
            return null;
        }
    }

    @Override
    protected String getAuthInfo() {
        if (vidSource != null) {
            return vidSource.getAuthInfo();
        } else {
            return null;
        }
    }

    @Override
    protected String getSecurityToken() {
        if (vidSource != null) {
            return vidSource.getStsToken();
        } else {
            return null;
        }
    }

    @Override
    protected String getPlayDomain() {
        if (vidSource != null) {
            return vidSource.getDomain();
        } else {
            return null;
        }
    }

    @Override
    protected void parsePlayAuth(BaseFlow.Callback callback) {
        // Completes synchronously on the caller's thread and does nothing when callback is null.
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
