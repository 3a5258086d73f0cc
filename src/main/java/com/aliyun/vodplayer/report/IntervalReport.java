/*
 * Sends an interval event with the video time and interval, encoded by ReportUtil and wrapped by
 * Logger.buildUrl with code "9001", using a new Logger for each call.
 */
package com.aliyun.vodplayer.report;

import android.content.Context;

public class IntervalReport {

    public static void report(IntervalArgs args, Context context) {
        String argsStr = buildArgs(args);

        Logger logger = new Logger(context);
        String finalUrl = logger.buildUrl("9001", argsStr);

        ReportUtil.send(finalUrl);
    }

    private static String buildArgs(IntervalArgs args) {
        StringBuilder sb = new StringBuilder();
        sb.append("vt=").append(args.videoTime).append("&");
        // videoTime 8000 and interval 1000 produce vt=8000&interval=1000 before encoding.
        sb.append("interval=").append(args.interval);

        return ReportUtil.encode(sb.toString());
    }

    public static class IntervalArgs {
        public long videoTime;
        public long interval;
    }
}
