/*
 * A single-thread executor gives that ordering: send returns at once, and each request waits for
 * the one before it. The reply body is ignored. encode is the form-style URL encoding used for
 * every report value.
 */
package com.aliyun.vodplayer.report;

import com.aliyun.vodplayer.utils.HttpClientUtil;
import com.aliyun.vodplayer.utils.VcPlayerLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends reports in the background, one at a time and in order. A report that fails is dropped.
 */
public class ReportUtil {
    private static final String TAG = ReportUtil.class.getSimpleName();
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    public static void send(final String url) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A malformed url throws MalformedURLException, which is an IOException, so it
                    // is logged and dropped like a failed request.
                    HttpClientUtil.doHttpGet(url);
                } catch (IOException e) {
                    VcPlayerLog.w(TAG, "report not sent: " + e.getMessage());
                }
            }
        });
    }

    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
