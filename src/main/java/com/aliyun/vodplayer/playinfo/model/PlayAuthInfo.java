/*
 * Holds playback credentials and endpoint data read from one JSON object; the constructor is
 * private and there are no setters, so instances come only from fromJson.
 */
package com.aliyun.vodplayer.playinfo.model;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

public class PlayAuthInfo {

    /**  临时用户帐号 */
    private String accessKeyId;

    /**  临时用户密钥 */
    private String accessKeySecret;

    /**  鉴权信息 */
    private String authInfo;

    /** STS服务的安全令牌 */
    private String securityToken;

    /**  请求的endpoint地址 */
    private String region;

    private String playDomain;

    private PlayAuthInfo() {
    }

    /**
     * Returns null for null input; otherwise each field is read with JsonUtil.getString under its
     * PascalCase key, so JsonUtil decides what a missing key yields.
     */
    public static PlayAuthInfo fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        PlayAuthInfo playAuthInfo = new PlayAuthInfo();
        playAuthInfo.accessKeyId = JsonUtil.getString(jsonObject, "AccessKeyId");
        playAuthInfo.accessKeySecret = JsonUtil.getString(jsonObject, "AccessKeySecret");
        playAuthInfo.authInfo = JsonUtil.getString(jsonObject, "AuthInfo");
        playAuthInfo.region = JsonUtil.getString(jsonObject, "Region");
        playAuthInfo.playDomain = JsonUtil.getString(jsonObject, "PlayDomain");
        playAuthInfo.securityToken = JsonUtil.getString(jsonObject,"SecurityToken");
        return playAuthInfo;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getAuthInfo() {
        return authInfo;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public String getRegion() {
        return region;
    }

    public String getPlayDomain() {
        return playDomain;
    }
}
