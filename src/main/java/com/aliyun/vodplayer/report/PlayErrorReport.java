/*
 * Sends a play-error event with a string error code and message under code "3002", first stamping
 * the call time into a shared static field.
 */
package com.aliyun.vodplayer.report;

import android.content.Context;

public class PlayErrorReport {

    /**
     * -1 means no play error has been reported yet; after that it holds the wall-clock
     * milliseconds of the latest report call.
     */
    public static long reportTimeMs = -1L;

    public static void report(ErrorArgs args, Context context) {
        reportTimeMs = System.currentTimeMillis();
        String argsStr = buildArgs(args);

        Logger logger = new Logger(context);
        String finalUrl = logger.buildUrl("3002", argsStr);

        ReportUtil.send(finalUrl);
    }

    private static String buildArgs(ErrorArgs args) {
        StringBuilder sb = new StringBuilder();
        sb.append("vt=").append(args.videoTime).append("&");
        sb.append("error_code=").append(args.errorCode).append("&");
        sb.append("error_msg=").append(args.errorMsg);

        return ReportUtil.encode(sb.toString());
    }

    public static class ErrorArgs {
        public long videoTime;
        public String errorCode;
        public String errorMsg;
    }
}
