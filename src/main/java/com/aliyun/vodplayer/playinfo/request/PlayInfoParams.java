/*
 * Builds the play-info query parameters for one video and signs them with a key.
 * buildRequestParams signs the client fields and video id first. It adds PlaySign and Action only
 * afterwards, so those two keys are not covered by the signature.
 */
package com.aliyun.vodplayer.playinfo.request;

import com.aliyun.vodplayer.utils.EncodeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * @doc 请求参数打包类
 */

public class PlayInfoParams {
    private String vid;
    private String apiKey;

    public PlayInfoParams(String vid,String apiKey){
        this.vid = vid;
        this.apiKey = apiKey;
    }

    /**
     * @doc 打包签名
     * @return 签名完成后的params
     */

    public Map<String, String> buildRequestParams() {
        Map<String,String> params = new HashMap<String, String>();
        params.put("Channel","Android");
        // The millisecond timestamp makes the signature differ from one call to the next.
        params.put("ClientTS",""+System.currentTimeMillis());
        params.put("ClientVersion","0.0.1");
        params.put("SignVersion","0.0.1");
        params.put("VideoId",vid);
        String playSign = signParams(params);
        params.put("PlaySign",playSign);
        params.put("Action","GetVideoPlayInfo");
        return params;
    }
    /**
     * @doc 签名
     */
    private String signParams(Map<String, String> params) {
        // Sorting makes the string independent of HashMap order, and the LinkedHashMap keeps that
        // order. Its toString gives {A=1, B=2}, which the two replacements turn into {A=1,B=2};
        // any colon or space inside a value is rewritten too.
        List<String> keys = new ArrayList<>();
        keys.addAll(params.keySet());
        Collections.sort(keys);
        HashMap<String, String> map = new LinkedHashMap<>();
        for(String str: keys) {
            map.put(str, params.get(str));
        }
        String signOri = map.toString();
        signOri = signOri.replace(":", "=");
        signOri = signOri.replace(" ", "");
        // Line breaks in the Base64 text are removed so the digest depends only on the encoded
        // characters. The MD5 of that text followed by apiKey is the signature.
        String sign = EncodeUtils.getBase64(signOri).replaceAll("\n", "").replaceAll("\r", "");
        String seed = sign+apiKey;
        return EncodeUtils.getMD5(seed);
    }
}
