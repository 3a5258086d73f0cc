/*
 * Holds the four kinds of source a caller can hand the player, each in its own field with a plain
 * setter and getter. Setting one does not clear the others, and each getter returns null until its
 * setter has been called.
 */
package com.aliyun.vodplayer.engine;

import com.aliyun.vodplayer.media.AliyunDataSource;
import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.media.AliyunVidSource;

/**
 * 给上层封装的几种数据源都存在这里
 */
public class PlaySources {
    private AliyunDataSource dataSource;
    private AliyunPlayAuth playAuth;
    private AliyunLocalSource localSource;
    private AliyunVidSource vidSource;

    public void setDataSource(AliyunDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setPlayAuth(AliyunPlayAuth authInfo) {
        this.playAuth = authInfo;
    }

    public void setLocalSource(AliyunLocalSource localSource) {
        this.localSource = localSource;
    }

    public void setVidSource(AliyunVidSource vidSource) {
        this.vidSource = vidSource;
    }

    public AliyunDataSource getDataSource() {
        return dataSource;
    }

    public AliyunPlayAuth getPlayAuth() {
        return playAuth;
    }

    public AliyunVidSource getVidSource() {
        return vidSource;
    }

    public AliyunLocalSource getLocalSource() {
        return localSource;
    }
}
