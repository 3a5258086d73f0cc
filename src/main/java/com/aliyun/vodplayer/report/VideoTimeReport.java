/*
 * Sends the current video timestamp under code "2003" and records the call time in reportTimeMs.
 */
package com.aliyun.vodplayer.report;

import android.content.Context;

public class VideoTimeReport {

    /**
     * Stays -1 until the first report; callers can compare it with the current time to see how
     * long ago the last one was made.
     */
    public static long reportTimeMs = -1L;

    public static void report(long videoTimeStampMs, Context context) {
        reportTimeMs = System.currentTimeMillis();
        String argsStr = buildParams(videoTimeStampMs);

        Logger logger = new Logger(context);
        String finalUrl = logger.buildUrl("2003", argsStr);

        ReportUtil.send(finalUrl);
    }

    private static String buildParams(long videoTimeStamp) {
        StringBuilder sb = new StringBuilder();
        sb.append("vt=").append(videoTimeStamp);

        return ReportUtil.encode(sb.toString());
    }
}
