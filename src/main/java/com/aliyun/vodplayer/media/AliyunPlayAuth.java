/*
 * Holds a playAuth string and the choices for one play or download: the quality, whether it is
 * forced, and the format, title, size and encryption flag of a stream. It stores no video id;
 * getVideoId derives one from the auth through PlayAuthInfo on each call. Values are set only
 * through AliyunPlayAuthBuilder.
 */
package com.aliyun.vodplayer.media;

import com.aliyun.vodplayer.engine.flow.playauth.model.PlayAuthInfo;

/**
 * 通过播放凭证（playAuth）播放或下载的源. The format, title, size and encryption flag name the
 * stream to download.
 */
public class AliyunPlayAuth {
    private String playAuth;
    private String quality;
    /**
     * false unless setForceQuality(true) is called.
     */
    private boolean forceQuality;
    private String format;
    private String title;
    private int size;
    /**
     * An int flag, 0 until setIsEncripted is called.
     */
    private int isEncripted;

    public String getPlayAuth() {
        return playAuth;
    }

    /**
     * Read from the auth itself; null when it does not decode.
     */
    public String getVideoId() {
        return PlayAuthInfo.extractVideoId(this);
    }

    public String getQuality() {
        return quality;
    }

    public boolean isForceQuality() {
        return forceQuality;
    }

    public String getFormat() {
        return format;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return size;
    }

    public int getIsEncripted() {
        return isEncripted;
    }

    public static class AliyunPlayAuthBuilder {
        /**
         * Every build call returns this same instance, so setters used after build change the auth
         * already returned.
         */
        private final AliyunPlayAuth aliyunPlayAuth = new AliyunPlayAuth();

        public AliyunPlayAuthBuilder setPlayAuth(String playAuth) {
            aliyunPlayAuth.playAuth = playAuth;
            return this;
        }

        public AliyunPlayAuthBuilder setQuality(String quality) {
            aliyunPlayAuth.quality = quality;
            return this;
        }

        public AliyunPlayAuthBuilder setForceQuality(boolean forceQuality) {
            aliyunPlayAuth.forceQuality = forceQuality;
            return this;
        }

        public AliyunPlayAuthBuilder setFormat(String format) {
            aliyunPlayAuth.format = format;
            return this;
        }

        public AliyunPlayAuthBuilder setTitle(String title) {
            aliyunPlayAuth.title = title;
            return this;
        }

        public AliyunPlayAuthBuilder setSize(int size) {
            aliyunPlayAuth.size = size;
            return this;
        }

        /**
         * 1 for an encrypted stream, 0 otherwise.
         */
        public AliyunPlayAuthBuilder setIsEncripted(int isEncripted) {
            aliyunPlayAuth.isEncripted = isEncripted;
            return this;
        }

        public AliyunPlayAuth build() {
            return aliyunPlayAuth;
        }
    }
}
