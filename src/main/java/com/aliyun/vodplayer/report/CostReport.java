/*
 * Sends a cost event: videoTime and cost are joined into a query string, passed through
 * ReportUtil.encode, wrapped by Logger.buildUrl with event code "3001", then sent.
 */
package com.aliyun.vodplayer.report;

import android.content.Context;

public class CostReport {

    public static void report(CostArgs args, Context context) {
        String argsStr = buildArgs(args);

        Logger logger = new Logger(context);
        String finalUrl = logger.buildUrl("3001", argsStr);

        ReportUtil.send(finalUrl);
    }

    private static String buildArgs(CostArgs args) {
        StringBuilder sb = new StringBuilder();
        // videoTime 5000 and cost 320 give vt=5000&cost=320 before encoding.
        sb.append("vt=").append(args.videoTime).append("&");
        sb.append("cost=").append(args.cost);

        return ReportUtil.encode(sb.toString());
    }

    public static class CostArgs {
        public long videoTime;
        public long cost;
    }
}
