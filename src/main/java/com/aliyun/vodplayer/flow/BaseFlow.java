/*
 * Abstract base for the step before playback that loads what is needed to play one source. The
 * four static create overloads each wrap the given source in a new PlaySources and return the
 * matching subclass. A caller sets a Callback, calls load(), and after onSuccess reads the
 * quality, the media info and the PlayInfoSelector from the flow. The inThread flag is kept here
 * so subclasses can run their work on a background thread or synchronously.
 */
package com.aliyun.vodplayer.flow;

import com.aliyun.vodplayer.engine.PlayInfoSelector;
import com.aliyun.vodplayer.engine.PlaySources;
import com.aliyun.vodplayer.flow.auth.PlayAuthFlow;
import com.aliyun.vodplayer.playinfo.PlayInfoSource;
import com.aliyun.vodplayer.source.local.LocalDataSource;
import com.aliyun.vodplayer.playinfo.source.VidPlayInfoSource;
import com.aliyun.vodplayer.media.AliyunDataSource;
import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.media.AliyunVidSource;

/**
 * <br/>
 * <p>
 * 播放开始前的流程控制类，主要用于获取播放源（PlaySource）。
 * 包括获取本地的或在线的。
 * </p>
 *
 */
public abstract class BaseFlow {
    /**
     * Set through setCallback and may stay null; the subclasses shown check it for null before
     * each call, so a flow without a callback runs but reports nothing.
     */
    protected Callback flowCallback;

    public interface Callback {
        /**
         * 成功回调
         */
        void onSuccess();

        /**
         * 失败回调
         *
         * @param code  错误码
         * @param error 失败描述
         */
        void onError(int code, String error);
    }

    public void setCallback(Callback callback) {
        flowCallback = callback;
    }

    /**
     * False for a null flow; otherwise defers to the subclass, so a PlayAuthFlow is ready only
     * when it was built with a non-null AliyunPlayAuth.
     */
    public static boolean isReady(BaseFlow flow) {
        return flow != null && flow.hasPlayAuth();
    }

    public abstract void load();

    private static final String TAG = BaseFlow.class.getSimpleName();

    public abstract String getQuality();

    public abstract boolean isForceQuality();

    public abstract AliyunMediaInfo getMediaInfo();

    public abstract PlayInfoSelector getPlayInfo();

    protected abstract boolean hasPlayAuth();

    /**
     * True for a flow that plays a file or URL as given, without the cloud.
     */
    public boolean isLocal() {
        return false;
    }

    protected BaseFlow() {
    }

    /**
     * Each overload fills only one field of a fresh PlaySources, and the subclass constructor
     * reads back just that field, as PlayAuthFlow does with getPlayAuth.
     */
    public static BaseFlow create(AliyunVidSource aliyunVidSource) {
        PlaySources proxy = new PlaySources();
        proxy.setVidSource(aliyunVidSource);
        return new VidPlayInfoSource(proxy);
    }

    public static BaseFlow create(AliyunLocalSource aliyunLocalSource) {
        PlaySources proxy = new PlaySources();
        proxy.setLocalSource(aliyunLocalSource);
        return new LocalDataSource(proxy);
    }

    public static BaseFlow create(AliyunPlayAuth aliyunPlayAuth) {
        PlaySources proxy = new PlaySources();
        proxy.setPlayAuth(aliyunPlayAuth);
        return new PlayAuthFlow(proxy);
    }

    public static BaseFlow create(AliyunDataSource aliyunDataSource) {
        PlaySources proxy = new PlaySources();
        proxy.setDataSource(aliyunDataSource);
        return new PlayInfoSource(proxy);
    }

    /**
     * Defaults to true. MediaListFlow copies it into its fetcher at request time, so it has to be
     * set before load() to have any effect.
     */
    private boolean inThread = true;

    public void setInThread(boolean inThread) {
        this.inThread = inThread;
    }

    public boolean isInThread() {
        return inThread;
    }

}
