/*
 * Fetches play info for one media id with a signed HTTP GET and reports the result to a
 * PlayInfoCallback. start() runs requestPlayInfo on a worker or directly on the caller's thread,
 * as runInThread decides. Each outcome becomes a Message: what 1 carries a PlayInfoResponse in
 * obj, and what 0 carries an error code in arg1 and text in obj. In threaded mode the message
 * passes through a main-looper Handler, so the callbacks run on the main thread; otherwise
 * dispatchMessage runs at once.
 */
package com.aliyun.vodplayer.playinfo.fetch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.aliyun.vodplayer.sign.ParamsSigner;
import com.aliyun.vodplayer.sign.PublicParams;
import com.aliyun.vodplayer.engine.VodPlayerImpl;
import com.aliyun.vodplayer.media.AliyunErrorCode;
import com.aliyun.vodplayer.playinfo.response.PlayInfoResponse;
import com.aliyun.vodplayer.utils.HttpClientUtil;
import com.aliyun.vodplayer.utils.JsonUtil;
import com.aliyun.vodplayer.utils.VcPlayerLog;

import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayInfoFetcher {

    private static final String TAG = PlayInfoFetcher.class.getSimpleName();

    public static interface PlayInfoCallback {
        /**
         * PlayInfo的回调
         * @param playInfoResponse 视频信息
         */
        void onPlayInfo(PlayInfoResponse playInfoResponse);
        /**
         * 请求失败的回调
         * @param errorCode 请求错误代码
         * @param errorMsg  错误信息
         */
        void onError(int errorCode, String errorMsg);
    }

    /**
     * newMessage and postMessage read this again while a request runs, so set it before start()
     * and leave it alone until the callback fires.
     */
    private boolean runInThread = true;

    public void setRunInThread(boolean runInThread) {
        this.runInThread = runInThread;
    }

    private String accessKey;
    private String accessSecret;
    private String securityToken;
    private String mediaId;
    private String authInfo;
    private String region;
    private String playDomain;
    private String encryptRand;

    /**
     * Checks callback for null at call time, so a fetcher built with a null callback still runs
     * its request and drops the result.
     */
    private PlayInfoCallback innerListener = new PlayInfoCallback() {
        @Override
        public void onPlayInfo(PlayInfoResponse playInfoResponse) {
            if (callback != null) {
                callback.onPlayInfo(playInfoResponse);
            }

        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (callback != null) {
                callback.onError(errorCode, errorMsg);
            }
        }
    };

    private PlayInfoCallback callback = null;

    /**
     * Bound to the main looper, so handleMessage, and through it both callback methods, run on the
     * main thread whichever thread sent the message.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            PlayInfoFetcher.this.dispatchMessage(msg);
        }
    };

    public PlayInfoFetcher(String region, String mediaId,
                           String authInfo, String akId, String akSecret,
                           String securityToken, String playDomain,
                           String encryptRand, PlayInfoCallback callback) {
        this.callback = callback;
        this.region = region;
        this.mediaId = mediaId;
        this.authInfo = authInfo;
        this.accessKey = akId;
        this.accessSecret = akSecret;
        this.securityToken = securityToken;
        this.playDomain = playDomain;
        this.encryptRand = encryptRand;
    }

    /**
     * Any what value other than 1 or 0 is ignored.
     */
    private void dispatchMessage(Message msg) {
        // what: 1 成功, 0 失败
        if (msg.what == 1) {
            innerListener.onPlayInfo((PlayInfoResponse) msg.obj);
        } else if (msg.what == 0) {
            innerListener.onError(msg.arg1, (String) msg.obj);
        }
    }

    /**
     * 开始拉取视频信息
     */
    public void start() {
        if (runInThread) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestPlayInfo();
                }
            };

            // A null executor falls back to a new thread, so in this mode the request always runs
            // off the caller's thread.
            ExecutorService executorService = VodPlayerImpl.getThreadExecutor();

            if (executorService == null) {
                new Thread(runnable).start();
            } else {
                executorService.execute(runnable);
            }

        } else {
            // In this mode the callback fires before start() returns, on the calling thread.
            requestPlayInfo();
        }
    }

    private void requestPlayInfo() {
        // The access key pair fills the public parameters and also signs the request.
        PublicParams publicParams = new PublicParams(accessKey, accessSecret);
        PlayInfoParams playInfoParams = new PlayInfoParams(mediaId, authInfo, securityToken, playDomain, encryptRand);
        ParamsSigner paramsSigner = new ParamsSigner(accessKey, accessSecret);

        String url = paramsSigner.buildSignedUrl("https://mts." + region + ".aliyuncs.com/",
                "GET", publicParams.getParams(), playInfoParams.getParams());

        // 签名后的url带有鉴权信息，不写入日志
        VcPlayerLog.d(TAG, "mts region = " + region);
        // Declared outside the try so the JSON failure message can include whatever body was
        // received.
        String responseStr = null;
        try {
            responseStr = HttpClientUtil.doHttpGet(url);
            VcPlayerLog.d(TAG, "mts response : " + responseStr);
            if (TextUtils.isEmpty(responseStr)) {
                Message msg = newMessage();
                msg.what = 0;
                msg.arg1 = AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode();
                msg.obj = AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription();
                postMessage(msg);
                return;
            }

            JSONObject responseJson = new JSONObject(responseStr);
            // A body holding both StatusCode and ResponseStr is treated as an error reply, and its
            // ResponseStr text becomes the message under the request-error code; any other JSON
            // object is parsed as play info.
            if (responseJson.has("StatusCode") && responseJson.has("ResponseStr")) {
                //应用后台返回的交换信息
                Message msg = newMessage();
                msg.what = 0;
                msg.arg1 = AliyunErrorCode.ALIVC_ERR_REQUEST_ERROR.getCode();
                msg.obj = JsonUtil.getString(responseJson, "ResponseStr");

                postMessage(msg);
            } else {
                PlayInfoResponse mediaListInfo = PlayInfoResponse.parse(responseJson);
                Message msg = newMessage();
                msg.what = 1;
                msg.obj = mediaListInfo;
                postMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            Message msg = newMessage();
            msg.what = 0;
            msg.arg1 = AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode();
            msg.obj = url + "request failed, response :" + responseStr;

            postMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();

            Message msg = newMessage();
            msg.what = 0;
            msg.arg1 = AliyunErrorCode.ALIVC_ERR_NO_NETWORK.getCode();
            msg.obj = url + " request failed , error :" + e.getLocalizedMessage();

            postMessage(msg);
        }
    }

    /**
     * obtainMessage takes a pooled message already targeted at handler; in direct mode the message
     * is never sent, so a plain Message is enough.
     */
    private Message newMessage() {
        if (runInThread) {
            return handler.obtainMessage();
        } else {
            return new Message();
        }
    }

    private void postMessage(Message msg) {
        if (runInThread) {
            handler.sendMessage(msg);
        } else {
            dispatchMessage(msg);
        }
    }
}
