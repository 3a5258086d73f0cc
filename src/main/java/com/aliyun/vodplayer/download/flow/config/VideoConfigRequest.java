/*
 * Asks the VOD service for a video's download configuration and reports a VideoConfig or an error
 * code through the CallbackFlow listener. execute builds a signed GET URL from the key pair,
 * public parameters and video parameters, fetches it, and sorts the body into a result or an
 * error; when and on which thread execute runs is left to CallbackFlow.
 */
package com.aliyun.vodplayer.download.flow.config;

import android.text.TextUtils;

import com.aliyun.vodplayer.engine.download.model.VideoConfig;
import com.aliyun.vodplayer.flow.CallbackFlow;
import com.aliyun.vodplayer.sign.ParamsSigner;
import com.aliyun.vodplayer.sign.PublicParams;
import com.aliyun.vodplayer.media.AliyunErrorCode;
import com.aliyun.vodplayer.utils.HttpClientUtil;
import com.aliyun.vodplayer.utils.JsonUtil;
import com.aliyun.vodplayer.utils.VcPlayerLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoConfigRequest extends CallbackFlow {

    private static final String TAG = VideoConfigRequest.class.getSimpleName();

    private String videoId = null;
    private String accessKeyId = null;
    private String accessKeySecret = null;

    public VideoConfigRequest(String accessKey, String accessSecret, String vid, Listener listener) {
        super(listener);
        videoId = vid;
        accessKeyId = accessKey;
        accessKeySecret = accessSecret;
    }

    @Override
    public void execute() {
        // The key pair goes both to the public parameters and to the signer that computes the
        // signature over all parameters.
        PublicParams publicParams = new PublicParams(accessKeyId, accessKeySecret);
        VideoConfigParams videoConfigParams = new VideoConfigParams(videoId);
        ParamsSigner paramsSigner = new ParamsSigner(accessKeyId, accessKeySecret);
        Map<String, String> publicParamsMap = publicParams.getParams();
        // Version is put into the public map before signing so the signature covers it.
        publicParamsMap.put("Version", "2017-03-21");
        String url = paramsSigner.buildSignedUrl("https://vod.cn-shanghai.aliyuncs.com/", "GET", publicParamsMap, videoConfigParams.getParams());
        VcPlayerLog.d(TAG, "vod.cn-shanghai.aliyuncs.com download url = " + url);
        String responseStr = null;
        try {
            responseStr = HttpClientUtil.doHttpGet(url);
            VcPlayerLog.d(TAG, "vod.cn-shanghai.aliyuncs.com download url response = " + responseStr);
            // A null or empty body counts as a data error, not a network one.
            if (TextUtils.isEmpty(responseStr)) {
                postError(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(), AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription());
                return;
            }
            JSONObject responseJson = new JSONObject(responseStr);
            // An error body is recognised by having both StatusCode and ResponseStr; its
            // ResponseStr text becomes the message under the request error code.
            if (responseJson.has("StatusCode") && responseJson.has("ResponseStr")) {
                postError(AliyunErrorCode.ALIVC_ERR_REQUEST_ERROR.getCode(), JsonUtil.getString(responseJson, "ResponseStr"));
            } else {
                VideoConfig videoConfig = VideoConfig.fromJson(responseJson);
                postResult(videoConfig);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            postError(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(), url + " request failed , response :" + responseStr);
        } catch (Exception e) {
            e.printStackTrace();
            postError(AliyunErrorCode.ALIVC_ERR_NO_NETWORK.getCode(), url + " request failed , error :" + e.getLocalizedMessage());
        }

    }
}
