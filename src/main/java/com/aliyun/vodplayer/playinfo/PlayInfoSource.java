/*
 * Resolves playback info for a data source that carries a video id and access keys, and answers
 * the base media flow's questions about credentials, quality and metadata. parsePlayAuth starts a
 * PlayInfoRequest and stores the response it returns. The credential, region, user and video-info
 * getters read from that stored response and return null until it arrives, while getVid falls back
 * to the data source. getMediaInfo combines the play-info list supplied by the base flow with the
 * response's video info into an AliyunMediaInfo.
 */
package com.aliyun.vodplayer.playinfo;

import com.aliyun.vodplayer.engine.PlayInfoSelector;
import com.aliyun.vodplayer.engine.PlaySources;
import com.aliyun.vodplayer.flow.BaseFlow;
import com.aliyun.vodplayer.flow.MediaListFlow;
import com.aliyun.vodplayer.playinfo.response.PlayInfo;
import com.aliyun.vodplayer.playinfo.response.PlayInfoList;
import com.aliyun.vodplayer.playinfo.request.PlayInfoRequest;
import com.aliyun.vodplayer.playinfo.model.PlayResponse;
import com.aliyun.vodplayer.playinfo.model.PlayAuthInfo;
import com.aliyun.vodplayer.playinfo.model.VideoInfo;
import com.aliyun.vodplayer.media.AliyunDataSource;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.utils.VcPlayerLog;

import java.util.List;

/**
 * 使用videoId和ak方式获取播放信息
 */
public class PlayInfoSource extends MediaListFlow {
	private static final String TAG = PlayInfoSource.class.getSimpleName();
	/**
	 * Read once in the constructor and may be null, which hasPlayAuth reports as false.
	 */
	private AliyunDataSource dataSource;
	/**
	 * Set only by a successful request in parsePlayAuth, so it is null before then.
	 */
	private PlayResponse playResponse;

	public PlayInfoSource(PlaySources playSource) {
		dataSource = playSource.getDataSource();
	}

	@Override
	public boolean isForceQuality() {
		return dataSource.isForceQuality();
	}

	@Override
	protected boolean hasPlayAuth() {
		return (dataSource != null);
	}

	@Override
	public AliyunMediaInfo getMediaInfo() {
		// Each play info adds its quality name and size, and duration ends up as the last entry's
		// value. With durations 120 then 121 the result is 121. An empty list gives 0, and a null
		// list object skips setDuration entirely.
		AliyunMediaInfo mediaInfo = new AliyunMediaInfo();
		PlayInfoList playInfoList = getPlayInfoList();
		if (playInfoList != null) {
			List<PlayInfo> playInfos = playInfoList.getPlayInfos();
			int duration = 0;
			if (playInfos != null) {
				for (PlayInfo playInfo : playInfos) {
					String quality = PlayInfoSelector.getQualityName(playInfo);
					VcPlayerLog.d(TAG, "quality = " + quality);
					mediaInfo.addQuality(quality, playInfo.getSize());
					duration = playInfo.getDuration();
				}
			}
			mediaInfo.setDuration(duration);
		}
		VideoInfo videoInfo = getVideoInfo();
		if (videoInfo != null) {
			mediaInfo.setTitle(videoInfo.getTitle());
			mediaInfo.setStatus(videoInfo.getStatus());
			mediaInfo.setVideoId(videoInfo.getVideoId());
			mediaInfo.setPostUrl(videoInfo.getCoverUrl());
		}
		return mediaInfo;
	}

	@Override
	public String getQuality() {
		String quality = null;
		if (dataSource != null) {
			quality = dataSource.getQuality();
		}
		return quality;
	}

	@Override
	public String getVid() {
		// Prefers the id from the server response, then the data source's id, then an empty
		// string. With data-source id A and response id B the result is B; if the response has no
		// video info, A is kept.
		String vid = "";
		if (dataSource != null) {
			vid = dataSource.getVideoId();
		}
		if (playResponse != null) {
			VideoInfo videoInfo = getVideoInfo();
			if (videoInfo != null) {
				vid = videoInfo.getVideoId();
			}
		}
		return vid;
	}

	@Override
	protected String getUserId() {
		String userId = null;
		// The customer id from the response's video info serves as the user id.
		VideoInfo videoInfo = getVideoInfo();
		if (videoInfo != null) {
			userId = videoInfo.getCustomerId();
		}
		return userId;
	}

	@Override
	protected String getRegion() {
		// This and the following credential getters return null until parsePlayAuth has stored a
		// response.
		PlayAuthInfo saasPlayInfo = getPlayAuthInfo();
		return saasPlayInfo != null ? saasPlayInfo.getRegion() : null;
	}

	@Override
	protected String getAccessKeyId() {
		PlayAuthInfo saasPlayInfo = getPlayAuthInfo();
		return saasPlayInfo != null ? saasPlayInfo.getAccessKeyId() : null;
	}

	@Override
	protected String getAccessKeySecret() {
		PlayAuthInfo saasPlayInfo = getPlayAuthInfo();
		return saasPlayInfo != null ? saasPlayInfo.getAccessKeySecret() : null;
	}

	@Override
	protected String getAuthInfo() {
		PlayAuthInfo saasPlayInfo = getPlayAuthInfo();
		return saasPlayInfo != null ? saasPlayInfo.getAuthInfo() : null;
	}

	@Override
	protected String getSecurityToken() {
		PlayAuthInfo saasPlayInfo = getPlayAuthInfo();
		return saasPlayInfo != null ? saasPlayInfo.getSecurityToken() : null;
	}

	@Override
	protected String getPlayDomain() {
		PlayAuthInfo saasPlayInfo = getPlayAuthInfo();
		return saasPlayInfo != null ? saasPlayInfo.getPlayDomain() : null;
	}

	private PlayAuthInfo getPlayAuthInfo() {
		if (playResponse != null) {
			return playResponse.getPlayAuthInfo();
		}
		return null;
	}

	private VideoInfo getVideoInfo() {
		if (playResponse != null) {
			return playResponse.getVideoInfo();
		}
		return null;
	}

	@Override
	protected void parsePlayAuth(BaseFlow.Callback callback) {
		// The request copies the video id and keys from dataSource when it is constructed, so it
		// signs with the values current at this call.
		PlayInfoRequest request = new PlayInfoRequest(dataSource, new PlayInfoRequest.Callback() {
			@Override
			public void onSuccess(PlayResponse response) {
				// Stored before notifying, so getters called from callback.onSuccess already see
				// the new response.
				playResponse = response;
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onError(int code, String msg) {
				VcPlayerLog.e(TAG, "VideoPlayInfoRequest fail : code = " + code + ", msg = " + msg);
				if (callback != null) {
					callback.onError(code, msg);
				}
			}
		});
		// When true, the fetch runs off the calling thread and callbacks arrive on the main
		// thread. When false, the fetch and both callbacks run synchronously on this thread before
		// start returns.
		request.setInThread(isInThread());
		request.start();
	}
}
