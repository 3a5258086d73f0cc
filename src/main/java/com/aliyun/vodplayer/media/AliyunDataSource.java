/*
 * Carries what a videoId-based play or download request needs: the account's AccessKey pair, the
 * playKey, the preferred quality and whether it is forced. It also carries the format, title and
 * size of the stream to fetch. Instances are filled only through AliyunDataSourceBuilder, whose
 * setters write straight into one object and return the builder for chaining.
 */
package com.aliyun.vodplayer.media;

import android.content.Context;

/**
 * 通过videoId、AccessKey和playKey播放或下载的源. The format, title and size name the stream to
 * download.
 */
public class AliyunDataSource {
    private String videoId;
    private String accessKeyId;
    private String accessKeySecret;
    private String playKey;
    private String quality;
    /**
     * false unless setForceQuality(true) is called.
     */
    private boolean forceQuality;
    private String format;
    private String title;
    /**
     * 0 until setSize is called.
     */
    private int size;

    public String getVideoId() {
        return videoId;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getPlayKey() {
        return playKey;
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

    public static class AliyunDataSourceBuilder {
        /**
         * Created together with the builder and returned by every build call. Setters called after
         * build therefore change the source already handed out, and two builds give the same
         * object.
         */
        private final AliyunDataSource dataSource = new AliyunDataSource();

        public AliyunDataSourceBuilder(Context context) {
        }

        public AliyunDataSourceBuilder setVideoId(String videoId) {
            dataSource.videoId = videoId;
            return this;
        }

        public AliyunDataSourceBuilder setAccessKeyId(String accessKeyId) {
            dataSource.accessKeyId = accessKeyId;
            return this;
        }

        public AliyunDataSourceBuilder setAccessKeySecret(String accessKeySecret) {
            dataSource.accessKeySecret = accessKeySecret;
            return this;
        }

        public AliyunDataSourceBuilder setPlayKey(String playKey) {
            dataSource.playKey = playKey;
            return this;
        }

        public AliyunDataSourceBuilder setQuality(String quality) {
            dataSource.quality = quality;
            return this;
        }

        public AliyunDataSourceBuilder setForceQuality(boolean forceQuality) {
            dataSource.forceQuality = forceQuality;
            return this;
        }

        public AliyunDataSourceBuilder setFormat(String format) {
            dataSource.format = format;
            return this;
        }

        public AliyunDataSourceBuilder setTitle(String title) {
            dataSource.title = title;
            return this;
        }

        public AliyunDataSourceBuilder setSize(int size) {
            dataSource.size = size;
            return this;
        }

        public AliyunDataSource build() {
            return dataSource;
        }
    }
}
