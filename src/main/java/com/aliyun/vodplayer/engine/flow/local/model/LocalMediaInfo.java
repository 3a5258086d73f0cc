/*
 * Plain holder with public fields and no behavior; readers and writers use the fields directly.
 */
package com.aliyun.vodplayer.engine.flow.local.model;

/**
 * 本地视频的信息，由LocalMetadataLoader填写.
 */
public class LocalMediaInfo {
    public String url;
    public String title;
    public String coverPath;
    public String format;
    public String activityName;
    public int duration;
    public int width;
    public int height;
}
