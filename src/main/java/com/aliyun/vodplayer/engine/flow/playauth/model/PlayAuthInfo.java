/*
 * Decodes a play-auth payload into credential, region and domain strings plus nested video
 * metadata. parseJson copies each string field out of a JSON object and builds a VideoMetaInfo
 * from its "VideoMeta" child. extractVideoId Base64-decodes an AliyunPlayAuth token, passes the
 * resulting JSON through parseJson and keeps only the video id.
 */
package com.aliyun.vodplayer.engine.flow.playauth.model;

import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.utils.EncodeUtils;
import com.aliyun.vodplayer.utils.JsonUtil;
import com.aliyun.vodplayer.utils.VcPlayerLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PlayAuth解码
 */
public class PlayAuthInfo {
	private VideoMetaInfo videoMeta;
	private String accessKeyId;
	private String accessKeySecret;
	private String securityToken;
	private String authInfo;
	private String region;
	private String playDomain;
	private String customerId;

	/**
	 * Never returns null: a null root gives an object whose fields are all null. A missing
	 * "VideoMeta" key makes getJSONObject throw JSONException, which is printed and swallowed, so
	 * the string fields already read are kept and videoMeta stays null.
	 */
	public static PlayAuthInfo parseJson(JSONObject root) {
		PlayAuthInfo playAuthInfo = new PlayAuthInfo();
		if (root == null) {
			return playAuthInfo;
		}
		try {
			playAuthInfo.accessKeyId = JsonUtil.getString(root, "AccessKeyId");
			playAuthInfo.accessKeySecret = JsonUtil.getString(root, "AccessKeySecret");
			playAuthInfo.authInfo = JsonUtil.getString(root, "AuthInfo");
			playAuthInfo.region = JsonUtil.getString(root, "Region");
			playAuthInfo.securityToken = JsonUtil.getString(root, "SecurityToken");
			playAuthInfo.playDomain = JsonUtil.getString(root, "PlayDomain");
			playAuthInfo.customerId = JsonUtil.getString(root, "CustomerId");
			playAuthInfo.videoMeta = VideoMetaInfo.parseJson(root.getJSONObject("VideoMeta"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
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

	public String getRegion() {
		return region;
	}

	public String getSecurityToken() {
		return securityToken;
	}

	public String getPlayDomain() {
		return playDomain;
	}

	public String getCustomerId() {
		return customerId;
	}

	public VideoMetaInfo getVideoMeta() {
		return videoMeta;
	}

	/**
	 * Returns null when the decoded text is missing or not valid JSON, when parsing throws
	 * anything, or when no video metadata was found, because every exception is caught and
	 * ignored.
	 */
	public static String extractVideoId(AliyunPlayAuth playAuth) {
		String playAuthJson = EncodeUtils.getDecodeBase64(playAuth.getPlayAuth());
		// the decoded json carries credentials, so only its length is logged
		VcPlayerLog.d("AuthPlayInfo", "playAuthJson length = " + (playAuthJson == null ? 0 : playAuthJson.length()));
		String videoId = null;
		try {
			VideoMetaInfo videoMeta = PlayAuthInfo.parseJson(new JSONObject(playAuthJson)).getVideoMeta();
			if (videoMeta == null) {
				return null;
			}
			videoId = videoMeta.getVideoId();
		} catch (Exception e) {

		}
		return videoId;
	}
}
