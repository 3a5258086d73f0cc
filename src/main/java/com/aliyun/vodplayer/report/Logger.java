/*
 * Every playback label lives in a static field shared by all Logger instances; an instance holds
 * only the Context that supplies the app's package name. The static setters, called as a playback
 * moves on, change what every later buildUrl reads. buildUrl only reads these fields and the clock
 * and changes nothing, so it can be called any number of times.
 */
package com.aliyun.vodplayer.report;

import android.content.Context;

import com.aliyun.vodplayer.media.AliyunVodPlayer;

import java.util.UUID;

/**
 * Builds the url of each playback report: the public parameters of the current playback, then the
 * event code and the report's own encoded arguments. A playback is one session, from startPrepare
 * until flush. The stream's url and definition stay until the next prepare sets them.
 */
public class Logger {
    private static final String REPORT_URL = "https://vod-report.aliyuncs.com/report";

    private static String userId = "";
    private static String url = null;
    private static String playUrl = null;
    private static String definition = null;
    /**
     * Starts random, so reports built before the first startPrepare still carry a session id.
     */
    private static String sessionId = UUID.randomUUID().toString();
    /**
     * Zero means onPrepare has not run yet; neither startPrepare nor flush resets it, so
     * afterwards pt always measures from the latest onPrepare.
     */
    private static long prepareTimeMs = 0;

    private Context context;

    public Logger(Context context) {
        this.context = context;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    /**
     * 正在准备的流
     */
    public static void setUrl(String streamUrl) {
        url = streamUrl;
    }

    /**
     * 正在播放的流，停止后为null
     */
    public static void setPlayUrl(String streamUrl) {
        playUrl = streamUrl;
    }

    public static void setDefinition(String quality) {
        definition = quality;
    }

    /**
     * A new prepare starts a new session.
     */
    public static void startPrepare() {
        sessionId = UUID.randomUUID().toString();
    }

    /**
     * The core has begun to prepare; later reports carry the time since then.
     */
    public static void onPrepare() {
        prepareTimeMs = System.currentTimeMillis();
    }

    /**
     * Ends the session once its last report is sent. The labels are kept: a stream prepared before
     * the stopped one's last report arrives has already set its own.
     */
    public static void flush() {
        playUrl = null;
        // A new id here means reports built after the flush, even before the next startPrepare, no
        // longer share the ended session's id.
        sessionId = UUID.randomUUID().toString();
    }

    /**
     * @param eventCode 事件码
     * @param args      已编码的事件参数
     */
    public String buildUrl(String eventCode, String args) {
        StringBuilder sb = new StringBuilder(REPORT_URL);
        sb.append("?e=").append(eventCode);
        sb.append("&t=").append(System.currentTimeMillis());
        sb.append("&ri=").append(sessionId);
        sb.append("&ui=").append(ReportUtil.encode(String.valueOf(userId)));
        sb.append("&app=").append(ReportUtil.encode(context.getPackageName()));
        sb.append("&sv=").append(AliyunVodPlayer.getSDKVersion());
        // A definition that was never set goes out as the encoded text null, which String.valueOf
        // gives for a null reference.
        sb.append("&de=").append(ReportUtil.encode(String.valueOf(definition)));
        // While a stream plays, its url is reported; once flush clears playUrl, the stream being
        // prepared is reported instead.
        sb.append("&vu=").append(ReportUtil.encode(String.valueOf(playUrl != null ? playUrl : url)));
        // For example, onPrepare at 1000 ms and a report at 1350 ms give pt=350.
        sb.append("&pt=").append(prepareTimeMs == 0 ? 0 : System.currentTimeMillis() - prepareTimeMs);
        sb.append("&args=").append(args);
        return sb.toString();
    }
}
