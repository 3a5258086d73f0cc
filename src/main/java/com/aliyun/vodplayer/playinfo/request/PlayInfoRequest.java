/*
 * Fetches play info for one video with a signed GET request and reports a parsed PlayResponse or
 * an error code through a Callback. Depending on setInThread, which must be called before start,
 * fetchPlayInfo runs on the shared executor (or a new thread when there is none) or directly on
 * the caller's thread. Each outcome becomes a Message: what 1 carries a PlayResponse; what 0
 * carries an error code in arg1 and text in obj. In threaded mode messages are posted to a
 * main-looper Handler, otherwise handled inline; both paths reach the user callback through
 * internalCallback.
 */
package com.aliyun.vodplayer.playinfo.request;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.aliyun.vodplayer.engine.VodPlayerImpl;
import com.aliyun.vodplayer.playinfo.model.PlayResponse;
import com.aliyun.vodplayer.media.AliyunDataSource;
import com.aliyun.vodplayer.media.AliyunErrorCode;
import com.aliyun.vodplayer.sign.ParamsSigner;
import com.aliyun.vodplayer.sign.PublicParams;
import com.aliyun.vodplayer.utils.HttpClientUtil;
import com.aliyun.vodplayer.utils.JsonUtil;
import com.aliyun.vodplayer.utils.VcPlayerLog;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取播放信息
 */
public class PlayInfoRequest {
	private final static String TAG = PlayInfoRequest.class.getSimpleName();

	private boolean inThread = true;
	/**
	 * Skips notification when no callback was given; both the handler path and the inline path end
	 * here.
	 */
	private Callback internalCallback = new Callback() {
		@Override
		public void onSuccess(PlayResponse response) {
			if (callback != null) {
				callback.onSuccess(response);
			}
		}

		@Override
		public void onError(int code, String msg) {
			if (callback != null) {
				callback.onError(code, msg);
			}
		}
	};
	private Callback callback = null;
	private String videoId = "";
	private String accessKeyId = "";
	private String accessKeySecret = "";
	private String playKey = "";
	// 用于将返回的结果分发到UI线程
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			handleResponse(msg);
		}
	};

	public void setInThread(boolean inThread) {
		this.inThread = inThread;
	}

	/**
	 * Values are read from dataSource once; with a null dataSource the fields keep their
	 * empty-string defaults.
	 */
	public PlayInfoRequest(AliyunDataSource dataSource, Callback callback) {
		this.callback = callback;
		if (dataSource != null) {
			this.videoId = dataSource.getVideoId();
			this.accessKeyId = dataSource.getAccessKeyId();
			this.accessKeySecret = dataSource.getAccessKeySecret();
			this.playKey = dataSource.getPlayKey();
		}
	}

	private void handleResponse(Message msg) {
		// Messages whose what is neither 1 nor 0 are ignored.
		if (msg.what == 1) {
			internalCallback.onSuccess((PlayResponse) msg.obj);
		} else if (msg.what == 0) {
			internalCallback.onError(msg.arg1, (String) msg.obj);
		}
	}

	public void start() {
		if (inThread) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					fetchPlayInfo();
				}
			};
			ExecutorService threadExecutor = VodPlayerImpl.getThreadExecutor();
			if (threadExecutor == null) {
				new Thread(task).start();
			} else {
				threadExecutor.execute(task);
			}
		} else {
			fetchPlayInfo();
		}
	}

	private void fetchPlayInfo() {
		// The access key pair builds the public parameters and the URL signer. The play key
		// separately signs the play-info parameters inside PlayInfoParams.
		PublicParams publicParams = new PublicParams(accessKeyId, accessKeySecret);
		PlayInfoParams playInfoParams = new PlayInfoParams(videoId, playKey);
		ParamsSigner paramsSigner = new ParamsSigner(accessKeyId, accessKeySecret);
		Map<String, String> publicParamsMap = publicParams.getParams();
		// Added to the public parameters handed to buildSignedUrl together with the play-info
		// parameters.
		publicParamsMap.put("Version", "2017-03-21");
		Map<String, String> playInfoParamsMap = playInfoParams.buildRequestParams();

		String url = paramsSigner.buildSignedUrl("https://vod.cn-shanghai.aliyuncs.com/", "GET", publicParamsMap, playInfoParamsMap);
		VcPlayerLog.d(TAG, "vod.cn-shanghai url = " + url);
		String responseStr = null;
		try {
			responseStr = HttpClientUtil.doHttpGet(url);
			// the response carries credentials, so only its length is logged
			VcPlayerLog.d(TAG, "vod.cn-shanghai responseStr length = " + (responseStr == null ? 0 : responseStr.length()));

			// A null or empty body is reported as a data error with that error's standard
			// description.
			if (TextUtils.isEmpty(responseStr)) {
				Message msg = obtainMessage();
				msg.what = 0;
				msg.arg1 = AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode();
				msg.obj = AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription();
				dispatchMessage(msg);
				return;
			}

			JSONObject root = new JSONObject(responseStr);
			// A JSON body holding both StatusCode and ResponseStr is treated as an error reply,
			// and its ResponseStr text becomes the message under the request-error code.
			if (root.has("StatusCode") && root.has("ResponseStr")) {
				Message msg = obtainMessage();
				msg.what = 0;
				msg.arg1 = AliyunErrorCode.ALIVC_ERR_REQUEST_ERROR.getCode();
				msg.obj = JsonUtil.getString(root, "ResponseStr");
				dispatchMessage(msg);
				return;
			}
			PlayResponse response = PlayResponse.fromJson(root);
			Message msg = obtainMessage();
			msg.what = 1;
			msg.obj = response;
			dispatchMessage(msg);

		} catch (JSONException e) {
			// Unparsable JSON is reported as a data error whose message includes the URL and the
			// raw response.
			e.printStackTrace();
			Message msg = obtainMessage();
			msg.what = 0;
			msg.arg1 = AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode();
			msg.obj = url + "request failed, response :" + responseStr;
			dispatchMessage(msg);
		} catch (Exception e) {
			// Any other exception, such as one thrown by the HTTP call, is reported under the
			// no-network code with its localized message.
			e.printStackTrace();
			Message msg = obtainMessage();
			msg.what = 0;
			msg.arg1 = AliyunErrorCode.ALIVC_ERR_NO_NETWORK.getCode();
			msg.obj = url + " request failed , error :" + e.getLocalizedMessage();
			dispatchMessage(msg);
		}
	}

	private Message obtainMessage() {
		// In threaded mode the message comes from the handler so that sendMessage delivers it to
		// handleMessage. The plain Message used inline is passed straight to handleResponse and
		// never sent.
		if (inThread) {
			return handler.obtainMessage();
		}
		return new Message();
	}

	private void dispatchMessage(Message msg) {
		if (inThread) {
			handler.sendMessage(msg);
		} else {
			handleResponse(msg);
		}
	}

	/**
	 * 请求的回调通知
	 */
	public interface Callback {
		void onSuccess(PlayResponse response);

		void onError(int code, String msg);
	}
}
