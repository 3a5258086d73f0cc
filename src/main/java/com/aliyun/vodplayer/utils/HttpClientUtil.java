/*
 * Performs a blocking GET and returns the whole reply as text; ReportUtil calls it from its
 * background thread and ignores the result.
 */
package com.aliyun.vodplayer.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpClientUtil {
    private static final int TIMEOUT_MS = 10000;

    /**
     * Returns the body of the reply, an error reply's too, so that the caller can read the error
     * it carries. Throws when the server cannot be reached.
     */
    public static String doHttpGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connecting, and each read, may take up to 10 seconds before a SocketTimeoutException, an
        // IOException, ends the call.
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        try {
            // getErrorStream may return null when an error reply has no body; that case gives the
            // null return below.
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The body is read fully into memory and decoded as UTF-8, whatever charset the reply
            // declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
