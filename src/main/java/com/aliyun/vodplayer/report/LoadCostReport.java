/*
 * Sends a load-cost event with the same vt and cost layout as the other cost reports but under
 * code "2010", so the event code is the only thing in the URL that tells them apart.
 */
package com.aliyun.vodplayer.report;

import android.content.Context;

public class LoadCostReport {

    public static void report(LoadCostArgs args, Context context) {
        String argsStr = buildArgs(args);

        Logger logger = new Logger(context);
        String finalUrl = logger.buildUrl("2010", argsStr);

        ReportUtil.send(finalUrl);
    }

    private static String buildArgs(LoadCostArgs args) {
        StringBuilder sb = new StringBuilder();
        sb.append("vt=").append(args.videoTime).append("&");
        sb.append("cost=").append(args.cost);

        return ReportUtil.encode(sb.toString());
    }

    public static class LoadCostArgs {
        public long videoTime;
        public long cost;
    }
}
