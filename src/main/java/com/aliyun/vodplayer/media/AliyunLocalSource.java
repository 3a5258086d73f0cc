/*
 * Holds a local or remote source with an optional title and cover path; each field stays null
 * until the matching builder setter sets it.
 */
package com.aliyun.vodplayer.media;

/**
 * 本地文件或网络地址的播放源.
 */
public class AliyunLocalSource {
    private String source;
    private String title;
    private String coverPath;

    public String getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public static class AliyunLocalSourceBuilder {
        /**
         * Every build returns this same instance, so setter calls made after build change a source
         * that was already built.
         */
        private final AliyunLocalSource localSource = new AliyunLocalSource();

        /**
         * A file path or a URL.
         */
        public AliyunLocalSourceBuilder setSource(String source) {
            localSource.source = source;
            return this;
        }

        public AliyunLocalSourceBuilder setTitle(String title) {
            localSource.title = title;
            return this;
        }

        public AliyunLocalSourceBuilder setCoverPath(String coverPath) {
            localSource.coverPath = coverPath;
            return this;
        }

        public AliyunLocalSource build() {
            return localSource;
        }
    }
}
