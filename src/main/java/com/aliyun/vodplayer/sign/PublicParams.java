/*
 * Supplies the parameters every signed request carries; the caller merges them with request
 * parameters such as PlayInfoParams before ParamsSigner signs them.
 */
package com.aliyun.vodplayer.sign;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * 每个请求都要带的公共参数.
 */
public class PublicParams {
    private String accessKeyId;

    public PublicParams(String accessKeyId, String accessKeySecret) {
        this.accessKeyId = accessKeyId;
    }

    /**
     * A new map on each call, with a fresh nonce and time, that the caller may add to.
     */
    public Map<String, String> getParams() {
        // A formatter is made per call, so none is shared between threads; Locale.US keeps the
        // digits ASCII, and the UTC zone matches the literal Z in the pattern.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, String> params = new HashMap<String, String>();
        params.put("Format", "JSON");
        params.put("AccessKeyId", accessKeyId);
        params.put("SignatureMethod", "HMAC-SHA1");
        params.put("SignatureVersion", "1.0");
        // The fresh nonce makes two otherwise equal requests differ.
        params.put("SignatureNonce", UUID.randomUUID().toString());
        params.put("Timestamp", format.format(new Date()));
        return params;
    }
}
