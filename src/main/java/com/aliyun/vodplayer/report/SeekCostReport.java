/*
 * Sends a seek-cost event with the video time and cost under code "2011", encoded by ReportUtil
 * and wrapped by a Logger created from the given Context.
 */
package com.aliyun.vodplayer.report;

import android.content.Context;

public class SeekCostReport {

    public static void report(SeekCostArgs args, Context context) {
        String argsStr = buildArgs(args);

        Logger logger = new Logger(context);
        String finalUrl = logger.buildUrl("2011", argsStr);

        ReportUtil.send(finalUrl);
    }

    private static String buildArgs(SeekCostArgs args) {
        StringBuilder sb = new StringBuilder();
        sb.append("vt=").append(args.videoTime).append("&");
        // Both fields are longs, so a cost of 0 is sent as cost=0 rather than being left out.
        sb.append("cost=").append(args.cost);

        return ReportUtil.encode(sb.toString());
    }

    public static class SeekCostArgs {
        public long videoTime;
        public long cost;
    }
}
