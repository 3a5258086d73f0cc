/*
 * Mutable bean for one downloadable stream and how far its download has got. DownloadDbHelper
 * copies every field into a row and back again. A new field therefore needs a matching column
 * there before it can be kept in the download records.
 */
package com.aliyun.vodplayer.downloader;

/**
 * One downloadable stream of a video and the state of its download. vid, quality and format are
 * its key.
 */
public class AliyunDownloadMediaInfo {

    public enum Status {
        /**
         * DownloadDbHelper stores constant names as text and reads them back with valueOf, so
         * renaming a constant breaks older records.
         */
        Idle, Prepare, Wait, Start, Stop, Complete, Error
    }

    private String vid;
    private String quality;
    private String format;
    private String title;
    private String coverUrl;
    private String savePath;
    private int size;
    private int duration;
    private int progress;
    private int downloadIndex;
    /**
     * An int flag, not a boolean; it is written unchanged to the encripted column.
     */
    private int encripted;
    /**
     * Idle until setStatus is called, so a new object starts with a non-null status.
     */
    private Status status = Status.Idle;

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * For m3u8: the number of segments already saved.
     */
    public int getDownloadIndex() {
        return downloadIndex;
    }

    public void setDownloadIndex(int downloadIndex) {
        this.downloadIndex = downloadIndex;
    }

    /**
     * 1 for an encrypted stream, 0 otherwise.
     */
    public int isEncripted() {
        return encripted;
    }

    public void setEncripted(int encripted) {
        this.encripted = encripted;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
