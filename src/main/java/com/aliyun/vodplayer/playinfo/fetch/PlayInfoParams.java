/*
 * Holds the five values of one play-info request and turns them into its request-specific query
 * parameters, with Action fixed to GetPlayInfoList. ParamsSigner merges these with the
 * PublicParams map and signs the result.
 */
package com.aliyun.vodplayer.playinfo.fetch;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取播放地址列表的请求参数.
 */
public class PlayInfoParams {
    private String mediaId;
    private String authInfo;
    private String securityToken;
    private String playDomain;
    private String encryptRand;

    public PlayInfoParams(String mediaId, String authInfo, String securityToken, String playDomain, String encryptRand) {
        this.mediaId = mediaId;
        this.authInfo = authInfo;
        this.securityToken = securityToken;
        this.playDomain = playDomain;
        this.encryptRand = encryptRand;
    }

    /**
     * A null field is still put, as a null value, and ParamsSigner leaves such keys out of the
     * query; a missing security token therefore sends no SecurityToken key at all.
     */
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Action", "GetPlayInfoList");
        params.put("MediaId", mediaId);
        params.put("AuthInfo", authInfo);
        params.put("SecurityToken", securityToken);
        params.put("PlayDomain", playDomain);
        params.put("Rand", encryptRand);
        return params;
    }
}
