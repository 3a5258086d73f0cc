/*
 * Logs a debug message under the tag Trace, prefixed with the caller's stack frame; that frame is
 * index 1, because index 0 is trace itself.
 */
package com.aliyun.vodplayer.common;

import com.aliyun.vodplayer.utils.VcPlayerLog;

public class TraceUtil {

    /**
     * Logs the message with the method that called trace.
     */
    public static void trace(String msg) {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        VcPlayerLog.d("Trace", caller + " " + msg);
    }
}
