/*
 * Sends a progress event carrying only the video timestamp under code "2002". It calls
 * Logger.flush after the send, and it is the only report here that does so.
 */
package com.aliyun.vodplayer.report;

import android.content.Context;

public class ProgressReport {

    public static void report(long videoTimeStampMs, Context context) {
        String argsStr = buildParams(videoTimeStampMs);

        Logger logger = new Logger(context);
        String finalUrl = logger.buildUrl("2002", argsStr);

        ReportUtil.send(finalUrl);
        Logger.flush();
    }

    private static String buildParams(long videoTimeStampMs) {
        StringBuilder sb = new StringBuilder();
        sb.append("vt=").append(videoTimeStampMs);

        return ReportUtil.encode(sb.toString());
    }
}
