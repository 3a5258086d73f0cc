/*
 * Mutable description of a video, with a per-quality size table alongside its title, status, cover
 * and duration. The table is a LinkedHashMap, so qualities come back in the order they were first
 * added.
 */
package com.aliyun.vodplayer.media;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频信息：标题、状态、封面、时长，以及每个清晰度的大小.
 */
public class AliyunMediaInfo {
    private String videoId;
    private String title;
    private String status;
    private String postUrl;
    private int duration;
    private Map<String, Long> qualitySizes = new LinkedHashMap<String, Long>();

    public void addQuality(String quality, long size) {
        // Adding a quality again replaces its size but keeps its first position, because
        // LinkedHashMap insertion order ignores re-insertion.
        qualitySizes.put(quality, size);
    }

    /**
     * The qualities in the order they were added.
     */
    public List<String> getQualities() {
        // A new list each call, so changing it leaves the table untouched.
        return new ArrayList<String>(qualitySizes.keySet());
    }

    /**
     * 0 for a quality this media does not have.
     */
    public long getSize(String quality) {
        Long size = qualitySizes.get(quality);
        // Unboxes the stored Long; an absent quality yields 0 rather than null.
        return size == null ? 0 : size;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
