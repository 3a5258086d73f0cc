/*
 * MediaListFlow for an AliyunPlayAuth credential. parsePlayAuth Base64-decodes the credential
 * string and parses the JSON into a PlayAuthInfo. That object then supplies every request getter
 * (region, keys, auth info, token, domain, customer id) and the video meta, and each of them
 * returns null until parsing succeeds. getMediaInfo combines the fetched play infos (qualities,
 * sizes, duration) with that meta. Quality and the force-quality flag come straight from the
 * AliyunPlayAuth, so they are available before load().
 */
package com.aliyun.vodplayer.flow.auth;

import com.aliyun.vodplayer.engine.PlaySources;
import com.aliyun.vodplayer.engine.PlayInfoSelector;
import com.aliyun.vodplayer.flow.BaseFlow;
import com.aliyun.vodplayer.flow.MediaListFlow;
import com.aliyun.vodplayer.engine.flow.playauth.model.PlayAuthInfo;
import com.aliyun.vodplayer.engine.flow.playauth.model.VideoMetaInfo;
import com.aliyun.vodplayer.playinfo.response.PlayInfo;
import com.aliyun.vodplayer.playinfo.response.PlayInfoList;
import com.aliyun.vodplayer.media.AliyunErrorCode;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.utils.EncodeUtils;
import com.aliyun.vodplayer.utils.VcPlayerLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayAuthFlow extends MediaListFlow {
    private static final String TAG = PlayAuthFlow.class.getSimpleName();
    /**
     * Assigned only when parsing succeeds; a failed parse leaves the previous value in place.
     */
    private PlayAuthInfo playAuthInfo;

    public PlayAuthFlow(PlaySources proxy) {
        // Kept even when null, in which case hasPlayAuth is false and parsePlayAuth reports a data
        // error.
        playAuth = proxy.getPlayAuth();
    }

    @Override
    protected boolean hasPlayAuth() {
        return playAuth != null;
    }

    @Override
    public AliyunMediaInfo getMediaInfo() {
        // Always returns a new, non-null object; with nothing fetched or parsed it stays empty and
        // its duration is never set.
        AliyunMediaInfo ret = new AliyunMediaInfo();
        PlayInfoList list = getPlayInfoList();
        if(list != null) {
            List<PlayInfo>infos = list.getPlayInfos();
            // Overwritten on each pass, so the last PlayInfo wins; for durations 120 then 121 the
            // result is 121. It stays 0 if the list has no infos.
            int duration = 0;
            if (infos != null) {
                for (PlayInfo info : infos) {
                    String quality = PlayInfoSelector.getQualityName(info);
                    VcPlayerLog.d(TAG, "quality = " + quality);
                    ret.addQuality(quality, info.getSize());
                    duration = info.getDuration();
                }
            }
            ret.setDuration(duration);
        }

        VideoMetaInfo meta = getVideoMetaInfo();
        if (meta != null) {
            ret.setTitle(meta.getTitle());
            ret.setStatus(meta.getStatus());
            ret.setVideoId(meta.getVideoId());
            ret.setPostUrl(meta.getPostUrl());
        }
        return ret;
    }

    @Override
    public boolean isForceQuality() {
        return playAuth != null ? playAuth.isForceQuality() : false;
    }

    @Override
    public String getQuality() {
        return playAuth != null ? playAuth.getQuality() : null;
    }

    @Override
    public String getVid() {
        // Falls back in order: "" if there is no credential, then the credential's video id, then
        // the parsed meta's video id, which replaces it whenever meta exists.
        String vid = "";
        if (playAuth != null) {
            vid = playAuth.getVideoId();
        }

        VideoMetaInfo meta = getVideoMetaInfo();
        if (meta != null) {
            vid = meta.getVideoId();
        }
        return vid;
    }

    /**
     * This getter and the ones after it read only from playAuthInfo, so they all return null
     * before a successful parse.
     */
    @Override
    protected String getUserId() {
        return playAuthInfo != null? playAuthInfo.getCustomerId() : null;
    }

    @Override
    protected String getRegion() {
        return playAuthInfo != null? playAuthInfo.getRegion() : null;
    }

    @Override
    protected String getAccessKeyId() {
        return playAuthInfo != null? playAuthInfo.getAccessKeyId() : null;
    }

    @Override
    protected String getAccessKeySecret() {
        return playAuthInfo != null? playAuthInfo.getAccessKeySecret() : null;
    }

    @Override
    protected String getAuthInfo() {
        return playAuthInfo != null? playAuthInfo.getAuthInfo() : null;
    }

    @Override
    protected String getSecurityToken() {
        return playAuthInfo != null? playAuthInfo.getSecurityToken() : null;
    }

    @Override
    protected String getPlayDomain() {
        return playAuthInfo != null? playAuthInfo.getPlayDomain() : null;
    }

    private VideoMetaInfo getVideoMetaInfo() {
        return playAuthInfo != null? playAuthInfo.getVideoMeta() : null;
    }

    private AliyunPlayAuth playAuth;

    @Override
    protected void parsePlayAuth(BaseFlow.Callback callback) {
        // A missing credential fails at once with the data error code and nothing is decoded.
        if (playAuth == null) {
            callback.onError(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
                    AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription());
            return;
        }
        String playAuthJson = EncodeUtils.getDecodeBase64(playAuth.getPlayAuth());
        // 凭证中含密钥，不输出内容
        VcPlayerLog.d("zhangsan" + TAG, "playAuthJson = " + (playAuthJson == null ? "null" : "<hidden>"));
        // An auth that does not decode is a data error, like one that does not parse.
        if (playAuthJson == null) {
            callback.onError(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
                    AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription());
            return;
        }

        try {
            JSONObject authObj = new JSONObject(playAuthJson);
            // Assigned before onSuccess so that load()'s success branch can read the user id and
            // request fields from it.
            playAuthInfo = PlayAuthInfo.parseJson(authObj);
            if(callback != null) {
                callback.onSuccess();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
                        AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription());
            }
        }
    }
}
