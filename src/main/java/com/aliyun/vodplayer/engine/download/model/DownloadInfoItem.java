/*
 * Pairs a stream's URL and its decryption inputs, sourceKey and circleCount, with the
 * AliyunDownloadMediaInfo returned by getMediaInfo.
 */
package com.aliyun.vodplayer.engine.download.model;

import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;

/**
 * 一个可下载的流：地址、解密参数，以及对外的下载信息.
 */
public class DownloadInfoItem {
    private String url;
    private String sourceKey;
    private int circleCount;
    private AliyunDownloadMediaInfo mediaInfo;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    /**
     * Sets sourceKey; the setter and the field have different names.
     */
    public void setKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    public int getCircleCount() {
        return circleCount;
    }

    public void setCircleCount(int circleCount) {
        this.circleCount = circleCount;
    }

    public AliyunDownloadMediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public void setMediaInfo(AliyunDownloadMediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }
}
