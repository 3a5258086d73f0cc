/*
 * Builds a signed request url from two parameter maps. buildSignedUrl merges and sorts them into a
 * canonical query, and sign computes the HMAC over that query wrapped with the method.
 * percentEncode gives the encoding used by both the query and the signed string. The same query
 * text is put in the url and signed, so a server that rebuilds it from the url arrives at the same
 * signature.
 */
package com.aliyun.vodplayer.sign;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求签名：HMAC-SHA1, keyed with the secret and "&", over the method, "/" and the sorted,
 * percent-encoded query.
 */
public class ParamsSigner {
    private String accessKeySecret;

    public ParamsSigner(String accessKeyId, String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    /**
     * Both maps go into the query; null values are left out.
     */
    public String buildSignedUrl(String host, String method, Map<String, String> publicParams, Map<String, String> params) {
        // A TreeMap orders keys by String.compareTo, so upper case sorts before lower case; putAll
        // lets params override a public parameter with the same key.
        Map<String, String> sorted = new TreeMap<String, String>(publicParams);
        sorted.putAll(params);
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            if (entry.getValue() != null) {
                query.append(query.length() == 0 ? "" : "&")
                        .append(percentEncode(entry.getKey())).append("=").append(percentEncode(entry.getValue()));
            }
        }
        // The query is encoded a second time here, so an & inside it becomes %26 and a %20 becomes
        // %2520.
        String stringToSign = method + "&" + percentEncode("/") + "&" + percentEncode(query.toString());
        return host + "?" + query + "&Signature=" + percentEncode(sign(stringToSign));
    }

    private String sign(String stringToSign) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((accessKeySecret + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String percentEncode(String value) {
        try {
            // Turns URLEncoder's form style into strict percent-encoding: a space becomes %20
            // instead of +, * becomes %2A and ~ stays literal, so "a b*~" encodes as a%20b%2A~.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
