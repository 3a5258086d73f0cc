/*
 * Callback that returns an AliyunPlayAuth for the given stream key, title and encryption flag.
 */
package com.aliyun.vodplayer.downloader;

import com.aliyun.vodplayer.media.AliyunPlayAuth;

/**
 * Hands a fresh play auth to a download that starts, since the one it was queued with may have
 * expired.
 */
public interface AliyunRefreshPlayAuthCallback {
    AliyunPlayAuth refreshPlayAuth(String vid, String quality, String format, String title, boolean encrypt);
}
