/*
 * The switch is one static flag, off at start and shared by every caller, so enableLog or
 * disableLog changes debug output everywhere at once.
 */
package com.aliyun.vodplayer.utils;

import android.util.Log;

/**
 * 日志输出. Debug lines are written only while the log is enabled; warnings and errors always.
 */
public class VcPlayerLog {
    private static boolean enabled = false;

    public static void enableLog() {
        enabled = true;
    }

    public static void disableLog() {
        enabled = false;
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
