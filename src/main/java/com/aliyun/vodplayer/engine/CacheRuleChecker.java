/*
 * Decides whether a video may be cached while it plays by comparing its duration and size with
 * limits fixed at construction.
 */
package com.aliyun.vodplayer.engine;

import android.text.TextUtils;

/**
 * 边播边缓存的规则：只缓存时长和大小都不超过上限的视频，且必须有缓存目录.
 */
public class CacheRuleChecker {
    private String saveDir;
    private int maxDurationS;
    private long maxSizeMB;

    public CacheRuleChecker(String saveDir, int maxDurationS, long maxSizeMB) {
        this.saveDir = saveDir;
        this.maxDurationS = maxDurationS;
        this.maxSizeMB = maxSizeMB;
    }

    /**
     * @param durationMs 视频时长，毫秒
     * @param sizeBytes  当前清晰度的大小，字节
     */
    public boolean check(long durationMs, long sizeBytes) {
        // Limits are converted to the caller's units: maxDurationS 300 gives 300000 ms and
        // maxSizeMB 100 gives 104857600 bytes. Values equal to a limit pass, and a null or empty
        // saveDir always fails.
        return !TextUtils.isEmpty(saveDir)
                && durationMs <= maxDurationS * 1000L
                && sizeBytes <= maxSizeMB * 1024 * 1024;
    }
}
