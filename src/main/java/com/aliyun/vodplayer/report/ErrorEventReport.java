/*
 * Sends an error event with the video time, numeric error code and message, encoded and wrapped by
 * Logger.buildUrl with code "4001".
 */
package com.aliyun.vodplayer.report;

import android.content.Context;

public class ErrorEventReport {

    public static void report(ErrorEventArgs args, Context context) {
        String argsStr = buildArgs(args);

        Logger logger = new Logger(context);
        String finalUrl = logger.buildUrl("4001", argsStr);

        ReportUtil.send(finalUrl);
    }

    private static String buildArgs(ErrorEventArgs args) {
        StringBuilder sb = new StringBuilder();
        sb.append("vt=").append(args.videoTime).append("&");
        sb.append("error_code=").append(args.errorCode).append("&");
        // The message is appended as-is before encoding; a null errorMsg becomes the text "null"
        // through StringBuilder.
        sb.append("error_msg=").append(args.errorMsg);

        return ReportUtil.encode(sb.toString());
    }

    public static class ErrorEventArgs {
        public long videoTime;
        public int errorCode;
        public String errorMsg;
    }
}
