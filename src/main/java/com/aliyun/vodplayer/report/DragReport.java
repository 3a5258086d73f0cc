/*
 * Sends a drag event built from the drag start and end timestamps, encoded and wrapped by
 * Logger.buildUrl with code "2004".
 */
package com.aliyun.vodplayer.report;

import android.content.Context;

public class DragReport {

    /**
     * Public and static, so any caller can read when the last drag report was made; it stays 0
     * until the first report.
     */
    public static long dragStartMs = 0L;

    public static void report(DragArgs args, Context context) {
        // Set before the URL is built or sent, so it records the time of the call rather than of
        // delivery.
        dragStartMs = System.currentTimeMillis();
        String argsStr = buildArgs(args);

        Logger logger = new Logger(context);
        String finalUrl = logger.buildUrl("2004", argsStr);
        ReportUtil.send(finalUrl);
    }

    private static String buildArgs(DragArgs args) {
        StringBuilder sb = new StringBuilder();
        sb.append("drag_from_timestamp=").append(args.dragFromTimestamp).append("&");
        sb.append("drag_to_timestamp=").append(args.dragToTimestamp);

        return ReportUtil.encode(sb.toString());
    }

    public static class DragArgs {
        public long dragFromTimestamp;
        public long dragToTimestamp;
    }
}
