/*
 * Turns one set of decoder timings into a report and queues it. buildArgs joins the fields and
 * encodes them, Logger.buildUrl adds the session parameters under event code 9002, and
 * ReportUtil.send makes the request on its own thread, so report returns before anything is sent.
 */
package com.aliyun.vodplayer.report;

import android.content.Context;

public class DecoderCostReport {

    public enum Mode {
        fixed
    }

    public static void report(DecoderCostArgs args, Context context) {
        String argsStr = buildArgs(args);

        Logger logger = new Logger(context);
        String finalUrl = logger.buildUrl("9002", argsStr);

        ReportUtil.send(finalUrl);
    }

    /**
     * For example, fixed, 1500, 10, 20, 30 give "mode=fixed&vt=1500&bc=10&rc=20&dc=30" before
     * encoding.
     */
    private static String buildArgs(DecoderCostArgs args) {
        StringBuilder sb = new StringBuilder();
        sb.append("mode=").append(args.mode).append("&");
        sb.append("vt=").append(args.videoTime).append("&");
        sb.append("bc=").append(args.bufferCost).append("&");
        sb.append("rc=").append(args.renderCost).append("&");
        sb.append("dc=").append(args.decodeCost);

        // The whole string is encoded at once, so the example becomes
        // mode%3Dfixed%26vt%3D1500%26bc%3D10%26rc%3D20%26dc%3D30 and travels as the single value
        // after args= in the final url.
        return ReportUtil.encode(sb.toString());
    }

    public static class DecoderCostArgs {
        public Mode mode;
        public long videoTime;
        public long bufferCost;
        public long renderCost;
        public long decodeCost;
    }
}
