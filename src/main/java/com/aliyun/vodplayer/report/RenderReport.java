/*
 * Sends render timings under code "9004", with the video value under "vrt" and the audio value
 * under "art"; swapping the fields would mislabel them without any error.
 */
package com.aliyun.vodplayer.report;

import android.content.Context;

public class RenderReport {

    public static void report(RenderArgs args, Context context) {
        String argsStr = buildArgs(args);

        Logger logger = new Logger(context);
        String finalUrl = logger.buildUrl("9004", argsStr);

        ReportUtil.send(finalUrl);
    }

    private static String buildArgs(RenderArgs args) {
        StringBuilder sb = new StringBuilder();
        sb.append("vrt=").append(args.videoRenderTime).append("&");
        // No "vt" field is sent here, unlike most of the reports.
        sb.append("art=").append(args.audioRenderTime);

        return ReportUtil.encode(sb.toString());
    }

    public static class RenderArgs {
        public long videoRenderTime;
        public long audioRenderTime;
    }
}
