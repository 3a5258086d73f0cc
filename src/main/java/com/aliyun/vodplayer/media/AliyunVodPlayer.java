/*
 * Wraps a single VodPlayerImpl engine behind the IAliyunVodPlayer interface. Every listener
 * setter, source preparation, playback control and query is forwarded to that engine unchanged.
 * The engine is created once in the constructor and held in one field, which each method checks
 * for null before delegating. After release() clears that field, every setter and control call is
 * silently ignored and every getter returns a fixed fallback instead of throwing. The wrapper
 * keeps no state beyond that reference; listeners, settings and playback state all live in the
 * engine.
 */
package com.aliyun.vodplayer.media;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.aliyun.vodplayer.engine.VodPlayerImpl;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * 点播播放器.
 */
public class AliyunVodPlayer implements IAliyunVodPlayer {

    /**
     * The wrapper's only state. It is non-null from construction until release() and is never
     * reassigned, so a released wrapper cannot be revived and a new AliyunVodPlayer must be built
     * instead.
     */
    private VodPlayerImpl player = null;

    /**
     * 初始化播放器{@link AliyunVodPlayer}
     *
     * @param context 传入Context
     */
    public AliyunVodPlayer(Context context) {
        // Every other method depends on this assignment, since no later path creates an engine.
        player = new VodPlayerImpl(context);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        // Each listener setter follows this pattern: the listener is handed to the engine, which
        // keeps it. After release() the null check turns the call into a no-op, and the listener
        // is dropped.
        if (player != null) {
            player.setOnPreparedListener(onPreparedListener);
        }
    }

    @Override
    public void setOnFirstFrameStartListener(OnFirstFrameStartListener
                                                     onFirstFrameStartListener) {
        if (player != null) {
            player.setOnFirstFrameStartListener(onFirstFrameStartListener);
        }
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener
                                                  onSeekCompleteListener) {
        if (player != null) {
            player.setOnSeekCompleteListener(onSeekCompleteListener);
        }
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        if (player != null) {
            player.setOnCompletionListener(onCompletionListener);
        }
    }

    @Override
    public void setOnStoppedListner(OnStoppedListener onStoppedListener) {
        if (player != null) {
            player.setOnStoppedListner(onStoppedListener);
        }
    }

    @Override
    public void setOnLoadingListener(OnLoadingListener onLoadingListener) {
        if (player != null) {
            player.setOnLoadingListener(onLoadingListener);
        }
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener onBufferingUpdateListener) {
        if (player != null) {
            player.setOnBufferingUpdateListener(onBufferingUpdateListener);
        }
    }

    @Override
    public void setOnErrorListener(OnErrorListener onErrorListener) {
        if (player != null) {
            player.setOnErrorListener(onErrorListener);
        }
    }

    @Override
    public void setOnInfoListener(OnInfoListener onInfoListener) {
        if (player != null) {
            player.setOnInfoListener(onInfoListener);
        }
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener onVideoSizeChangedListener) {
        if (player != null) {
            player.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
        }
    }

    @Override
    public void setOnChangeQualityListener(OnChangeQualityListener onChangeQualityListener) {
        if (player != null) {
            player.setOnChangeQualityListener(onChangeQualityListener);
        }
    }

    @Override
    public void setOnRePlayListener(OnRePlayListener onRePlayListener) {
        if (player != null) {
            player.setOnRePlayListener(onRePlayListener);
        }
    }

    @Override
    public void setOnAutoPlayListener(OnAutoPlayListener onAutoPlayListener) {
        if (player != null) {
            player.setOnAutoPlayListener(onAutoPlayListener);
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        // Either a SurfaceHolder here or a bare Surface through setSurface can be attached. The
        // wrapper passes along whichever is given and keeps no record of it.
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void surfaceChanged() {
        if (player != null) {
            player.surfaceChanged();
        }
    }

    @Override
    public void prepareAsync(AliyunPlayAuth aliyunPlayAuth) {
        // Three overloads choose the source kind by the argument's static type: play-auth
        // credentials, a local source or a vid source. Each goes straight to the matching engine
        // overload.
        if (player != null) {
            player.prepareAsync(aliyunPlayAuth);
        }
    }

    @Override
    public void prepareAsync(AliyunLocalSource aliyunLocalSource) {
        if (player != null) {
            player.prepareAsync(aliyunLocalSource);
        }
    }

    @Override
    public void prepareAsync(AliyunVidSource aliyunVidSource) {
        if (player != null) {
            player.prepareAsync(aliyunVidSource);
        }
    }

    @Override
    public void start() {
        if (player != null) {
            player.start();
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void resume() {
        // The engine has no separate resume operation; its start() is called. Resuming after
        // pause() and starting after preparation therefore take the same path.
        if (player != null) {
            player.start();
        }
    }

    @Override
    public void seekTo(int ms) {
        // The position is an int in milliseconds, while getDuration and getCurrentPosition return
        // long. A target past Integer.MAX_VALUE ms, about 24.8 days, cannot be expressed through
        // this method.
        if (player != null) {
            player.seekTo(ms);
        }
    }

    @Override
    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void reset() {
        if (player != null) {
            player.reset();
        }
    }

    @Override
    public void release() {
        // The engine is released first and the reference is dropped afterwards. A second release()
        // finds null and does not reach the engine again.
        if (player != null) {
            player.release();
        }
        player = null;
    }

    @Override
    public void setVolume(int volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public int getVolume() {
        if (player != null) {
            return player.getVolume();
        }
        // Fallback after release. A caller cannot tell it apart from a real volume of 0.
        return 0;
    }

    @Override
    public int getVideoWidth() {
        if (player != null) {
            return player.getVideoWidth();
        }
        return 0;
    }

    @Override
    public int getVideoHeight() {
        if (player != null) {
            return player.getVideoHeight();
        }
        return 0;
    }

    @Override
    public long getDuration() {
        if (player != null) {
            return player.getDuration();
        }
        return 0;
    }

    @Override
    public long getCurrentPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    @Override
    public PlayerState getPlayerState() {
        if (player != null) {
            return player.getPlayerState();
        }
        // Once released there is no engine to ask, so the reported state is Idle rather than
        // anything describing the release.
        return PlayerState.Idle;
    }

    @Override
    public AliyunMediaInfo getMediaInfo() {
        if (player != null) {
            return player.getMediaInfo();
        }
        // A released wrapper returns null, so callers must handle it; the same holds for
        // getCurrentQuality and getAllDebugInfo.
        return null;
    }

    @Override
    public String getCurrentQuality() {
        if (player != null) {
            return player.getCurrentQuality();
        }
        return null;
    }

    @Override
    public void changeQuality(String quality) {
        if (player != null) {
            player.changeQuality(quality);
        }
    }

    @Override
    public void changeQuality(String quality, AliyunPlayAuth playAuth) {
        if (player != null) {
            player.changeQuality(quality, playAuth);
        }
    }

    @Override
    public void enableNativeLog() {
        if (player != null) {
            player.enableNativeLog();
        }
    }

    @Override
    public void disableNativeLog() {
        if (player != null) {
            player.disableNativeLog();
        }
    }

    @Override
    public void setThreadExecutorService(ExecutorService threadService) {
        if (player != null) {
            player.setThreadExecutorService(threadService);
        }
    }

    @Override
    public void setPlayingCache(boolean enable, String saveDir, int maxDurationS, long maxSizeMB) {
        if (player != null) {
            // Arguments pass through unvalidated. By their names the limits are seconds and
            // megabytes, so 300 and 200 would mean five minutes and 200 MB.
            player.setPlayingCache(enable, saveDir, maxDurationS, maxSizeMB);
        }
    }

    @Override
    public void setVideoScalingMode(VideoScalingMode mode) {
        if (player != null) {
            player.setVideoScalingMode(mode);
        }
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        if (player != null) {
            player.setAutoPlay(autoPlay);
        }
    }

    @Override
    public void replay() {
        if (player != null) {
            player.replay();
        }
    }

    @Override
    public void setNetworkTimeout(int mstimeout) {
        if (player != null) {
            // Passed as given, in milliseconds by its name; for example, 15000 is fifteen seconds.
            // No range check is done here.
            player.setNetworkTimeout(mstimeout);
        }
    }

    @Override
    public void setMuteMode(boolean mute) {
        if (player != null) {
            player.setMuteMode(mute);
        }
    }

    @Override
    public Map<String, String> getAllDebugInfo() {
        if (player != null) {
            return player.getAllDebugInfo();
        }
        return null;
    }

    @Override
    public void setScreenBrightness(int brightness) {
        if (player != null) {
            player.setScreenBrightness(brightness);
        }
    }

    @Override
    public int getScreenBrightness() {
        if (player != null) {
            return player.getScreenBrightness();
        }
        // Unlike the other numeric getters, this falls back to -1 rather than 0. A released
        // wrapper is therefore distinguishable from a brightness of 0.
        return -1;
    }

    @Override
    public int getBufferingPosition() {
        if (player != null) {
            return player.getBufferingPosition();
        }
        // Falls back to 0 after release, like the other position getters.
        return 0;
    }

    @Override
    public void setMaxBufferDuration(int maxDuration) {
        if (player != null) {
            player.setMaxBufferDuration(maxDuration);
        }
    }

    /**
     * 获取SDK版本号.
     *
     * @return SDK版本号.
     */
    public static String getSDKVersion() {

        // A fixed literal that ignores any instance. It can be read before a player is constructed
        // or after one is released.
        return "3.0.0";
    }
}
