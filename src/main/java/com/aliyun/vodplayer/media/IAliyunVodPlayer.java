/*
 * Declares the contract of the on-demand player. A caller registers listeners through one setter
 * each, binds output with setDisplay or setSurface, and hands a source to one of the prepareAsync
 * overloads. It then drives playback with start, pause, resume, seekTo, stop, reset and release.
 * Events come back through the nested listener interfaces, and getters expose state, size,
 * duration, position and buffering. What each call does belongs to the implementing class.
 */
package com.aliyun.vodplayer.media;

import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * 点播播放器接口，以及播放器回调的监听接口.
 */
public interface IAliyunVodPlayer {

    /**
     * The values getPlayerState can return; Replay and ChangeQuality sit beside the usual
     * lifecycle states.
     */
    enum PlayerState {
        Idle, Prepared, Started, Paused, Stopped, Replay, ChangeQuality, Released, Error
    }

    /**
     * The ordinal is the mode number handed to the core.
     */
    enum VideoScalingMode {
        /**
         * So SCALE_TO_FIT is mode 0 and SCALE_TO_FIT_WITH_CROPPING is mode 1; reordering or
         * inserting a constant changes the number the core receives.
         */
        VIDEO_SCALING_MODE_SCALE_TO_FIT, VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
    }

    interface OnPreparedListener {
        void onPrepared();
    }

    interface OnFirstFrameStartListener {
        void onFirstFrameStart();
    }

    interface OnSeekCompleteListener {
        void onSeekComplete();
    }

    interface OnCompletionListener {
        void onCompletion();
    }

    interface OnStoppedListener {
        void onStopped();
    }

    interface OnLoadingListener {
        void onLoadStart();

        void onLoadEnd();

        void onLoadProgress(int percent);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(int percent);
    }

    interface OnErrorListener {
        void onError(int errorCode, int extra, String msg);
    }

    interface OnInfoListener {
        void onInfo(int what, int extra);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height);
    }

    /**
     * One listener serves both outcomes of a quality change: a quality name on success, or a code
     * and message on failure.
     */
    interface OnChangeQualityListener {
        void onChangeQualitySuccess(String quality);

        void onChangeQualityFail(int code, String msg);
    }

    interface OnRePlayListener {
        void onReplaySuccess();
    }

    interface OnAutoPlayListener {
        void onAutoPlayStarted();
    }

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnFirstFrameStartListener(OnFirstFrameStartListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnStoppedListner(OnStoppedListener listener);

    void setOnLoadingListener(OnLoadingListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnChangeQualityListener(OnChangeQualityListener listener);

    void setOnRePlayListener(OnRePlayListener listener);

    void setOnAutoPlayListener(OnAutoPlayListener listener);

    void setDisplay(SurfaceHolder holder);

    void setSurface(Surface surface);

    void surfaceChanged();

    /**
     * One overload per kind of source; AliyunVidSource is the kind CloudFixture builds from issued
     * credentials.
     */
    void prepareAsync(AliyunPlayAuth playAuth);

    void prepareAsync(AliyunLocalSource localSource);

    void prepareAsync(AliyunVidSource vidSource);

    void start();

    void pause();

    void resume();

    void seekTo(int ms);

    void stop();

    void reset();

    void release();

    void setVolume(int volume);

    int getVolume();

    int getVideoWidth();

    int getVideoHeight();

    long getDuration();

    long getCurrentPosition();

    boolean isPlaying();

    PlayerState getPlayerState();

    AliyunMediaInfo getMediaInfo();

    String getCurrentQuality();

    void changeQuality(String quality);

    void changeQuality(String quality, AliyunPlayAuth playAuth);

    void enableNativeLog();

    void disableNativeLog();

    void setThreadExecutorService(ExecutorService executorService);

    void setPlayingCache(boolean enable, String saveDir, int maxDurationS, long maxSizeMB);

    void setVideoScalingMode(VideoScalingMode mode);

    void setAutoPlay(boolean autoPlay);

    void replay();

    void setNetworkTimeout(int msTimeout);

    void setMuteMode(boolean mute);

    Map<String, String> getAllDebugInfo();

    void setScreenBrightness(int brightness);

    int getScreenBrightness();

    int getBufferingPosition();

    void setMaxBufferDuration(int maxDuration);
}
