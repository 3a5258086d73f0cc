/*
 * Wraps one VodPlayerCore engine behind the IAliyunVodPlayer interface. Each playback command is
 * checked against a PlayerStateMachine, and engine callbacks are forwarded to whichever outside
 * listeners are set. A prepareAsync call builds a BaseFlow from the source and loads its play
 * info. prepareInternal then creates the engine if needed, picks a stream by quality, applies
 * cache settings and calls prepare. InnerPreparedListener finishes the cycle in one of three ways,
 * depending on whether the state is ChangeQuality, Replay or a fresh prepare. The surface, cache
 * settings, native-log switch and preparing flag live on the instance, so they survive engine
 * creation and are applied again on every prepare.
 */
package com.aliyun.vodplayer.engine;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.aliyun.vodplayer.control.VodPlayerCore;
import com.aliyun.vodplayer.flow.BaseFlow;
import com.aliyun.vodplayer.source.local.LocalDataSource;
import com.aliyun.vodplayer.playinfo.response.PlayInfo;
import com.aliyun.vodplayer.media.AliyunErrorCode;
import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.media.AliyunVidSource;
import com.aliyun.vodplayer.media.IAliyunVodPlayer;
import com.aliyun.vodplayer.report.Logger;
import com.aliyun.vodplayer.utils.VcPlayerLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * description: 点播播放器实现类，将内部播放器的回调转发给外部设置的监听接口
 */

public class VodPlayerImpl implements IAliyunVodPlayer {
    private static final String TAG = "lfj0913" + VodPlayerImpl.class.getSimpleName();
    /**
     * Static, so every instance shares this pool. setThreadExecutorService replaces it for all of
     * them, and getThreadExecutor hands it out to other classes.
     */
    private static ExecutorService threadExecutor = Executors.newCachedThreadPool();//共享的线程池
    private Context context = null;
    /**
     * Stays null until createEngine runs and becomes null again after release; every command
     * method treats null as a no-op.
     */
    private PlayerStateMachine stateMachine = null;
    /**
     * Created lazily by prepareInternal on the first prepare, then reused by replay and quality
     * switches until release clears it.
     */
    private VodPlayerCore mediaPlayer = null;

    //播放器监听listener
    private OnInfoListener infoListener = null;
    private OnErrorListener errorListener = null;
    private OnRePlayListener rePlayListener = null;
    private OnAutoPlayListener autoPlayListener = null;
    private OnPreparedListener preparedListener = null;
    private OnCompletionListener completionListener = null;
    private OnStoppedListener stoppedListener = null;
    private OnSeekCompleteListener seekCompleteListener = null;
    private OnBufferingUpdateListener bufferingUpdateListener = null;
    private OnVideoSizeChangedListener videoSizeChangedListener = null;
    private OnLoadingListener loadingListener = null;
    private OnChangeQualityListener changeQualityListener = null;
    private OnFirstFrameStartListener firstFrameStartListener = null;

    /**
     * Replaced by each prepareAsync and by changeQuality with new auth. replay and changeQuality
     * without auth reuse it without loading again.
     */
    private BaseFlow playSource;
    /**
     * Quality the flow reported after its load; prepareInternal selects the stream with it on
     * every prepare that is not a quality switch.
     */
    private String playKey;
    /**
     * Target of a quality switch; prepareInternal reads it only while the state is ChangeQuality.
     */
    private String pendingQuality = null;
    private boolean autoPlayEnabled = false;
    private AliyunMediaInfo mediaInfo;
    private PlayInfoSelector playInfoSelector;
    /**
     * The four cache fields keep the last setPlayingCache values so that each prepareInternal can
     * apply them to the engine.
     */
    private boolean cacheEnabled = false;
    private String cacheDir = null;
    private int cacheMaxDuration = 0;
    private long cacheMaxSize = 0;
    /**
     * Kept so an engine created after setSurface still receives the surface in createEngine.
     */
    private Surface surface = null;
    /**
     * Set by InnerCompletionListener and cleared at the start of each prepareInternal; while true,
     * getCurrentPosition returns the duration.
     */
    private boolean completed = false;
    private boolean preparing = false;
    /**
     * Remembered so an engine created later gets the matching per-engine log switch in
     * createEngine.
     */
    private boolean nativeLogEnabled = false;
    /**
     * Position captured by saveQualityPosition before a switch and handed to the engine as its
     * start position; cleared once the switch is prepared.
     */
    private long changeQualityPosition = 0;


    public VodPlayerImpl(Context context) {
        // Only the application context is kept; it is later passed to the engine and used for the
        // brightness settings.
        this.context = context.getApplicationContext();
        VcPlayerLog.e(TAG, "切换清晰度 $ new player  ");
    }

    // 设置资源准备结束监听
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    // 第一帧显示监听
    @Override
    public void setOnFirstFrameStartListener(OnFirstFrameStartListener listener) {
        firstFrameStartListener = listener;
    }

    // 设置完成seek监听
    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    // 播放完成监听
    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    // 播放停止监听
    @Override
    public void setOnStoppedListner(OnStoppedListener listener) {
        stoppedListener = listener;
    }

    // 设置Loading监听
    @Override
    public void setOnLoadingListener(OnLoadingListener listener) {
        loadingListener = listener;
    }

    // 结束缓冲监听
    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }

    // 播放错误监听
    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    // 播放状态信息监听
    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    // 分辨率事件监听
    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    // 清晰度切换监听
    @Override
    public void setOnChangeQualityListener(OnChangeQualityListener listener) {
        changeQualityListener = listener;
        VcPlayerLog.e(TAG, "切换清晰度 $ setChangeQualityListener = " + changeQualityListener);
    }

    // 重播结果监听
    @Override
    public void setOnRePlayListener(OnRePlayListener listener) {
        rePlayListener = listener;
    }

    // 设置自动播放监听
    @Override
    public void setOnAutoPlayListener(OnAutoPlayListener listener) {
        autoPlayListener = listener;
    }

    // 设置Surface Holder,后面所有的Display相关的设置,除非在应用层动态修改，
    // 否则底层MediaPlayer内部会沿用最后一次设置的值
    @Override
    public void setDisplay(SurfaceHolder holder) {
        // The holder must be non-null; routing through setSurface stores the surface even when no
        // engine exists yet.
        setSurface(holder.getSurface());
    }

    // 设置Surface,后面所有的Display相关的设置,除非在应用层动态修改，
    // 否则底层MediaPlayer内部会沿用最后一次设置的值
    @Override
    public void setSurface(Surface surface) {
        // Stored first so createEngine can attach it later; an existing engine gets it
        // immediately.
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setVideoSurface(this.surface);
        }
    }

    // 通知mediaplayer surface发生了改变
    @Override
    public void surfaceChanged() {
        if (mediaPlayer != null) {
            // Does nothing before the engine exists, since the engine is created only on prepare.
            mediaPlayer.notifySurfaceChanged();
        }
    }

    // 准备播放视频,完成资源缓冲,等待播放命令

    @Override
    public void prepareAsync(AliyunPlayAuth playAuth) {
        playSource = BaseFlow.create(playAuth); //根据播放凭证生成播放流程对象
        // requestPlayInfo may return at once if an earlier load or prepare is still running.
        requestPlayInfo(); //请求播放地址信息
    }

    @Override
    public void prepareAsync(AliyunLocalSource localSource) {
        playSource = BaseFlow.create(localSource);//根据本地源生成播放流程对象
        // Only this overload forces an existing state machine back to Idle before loading.
        if (stateMachine != null) {
            stateMachine.setState(PlayerState.Idle);
        }
        requestPlayInfo();//请求播放地址信息
    }

    @Override
    public void prepareAsync(AliyunVidSource vidSource) {
        playSource = BaseFlow.create(vidSource);
        //根据vid源生成播放流程对象
        requestPlayInfo();//请求播放地址信息
    }

    /**
     * 访问服务，获取vid对应的视频资源地址
     */
    private void requestPlayInfo() {
        // Re-entry guard. A second prepare or a quality switch with new auth does nothing while a
        // load or prepare is in flight. Every failure path below clears the flag, and
        // InnerPreparedListener clears it on success, so it never stays set after an outcome is
        // reported. reset and release clear it too, since they drop the outcome.
        if (preparing) {
            return;
        }
        preparing = true;

        // A flow that is not ready is reported through errorListener as ALIVC_ERROR_NO_INPUTFILE
        // with extra 2, the same code prepareInternal uses when no stream is found.
        if (!BaseFlow.isReady(playSource)) {
            VcPlayerLog.w(TAG, "！！！！！BaseFlow.hasSetSource");
            preparing = false;
            if (errorListener != null) {
                AliyunErrorCode errorCode = AliyunErrorCode.ALIVC_ERROR_NO_INPUTFILE;
                errorListener.onError(errorCode.getCode(), 2, errorCode.getDescription());
            }
            return;
        }

        //获取到可播放内容信息后，执行此回调接口
        playSource.setCallback(new BaseFlow.Callback() {
            @Override
            public void onSuccess() {
                //数据准备OK，可进行播放器状态更新、播放操作了
                if (playSource != null) {
                    mediaInfo = playSource.getMediaInfo();
                    // The flow's media info, stream selector and default quality are cached here;
                    // replay and changeQuality read them again from the same flow.
                    playInfoSelector = playSource.getPlayInfo();
                    playKey = playSource.getQuality();
                    prepareInternal();//开始进入播放
                }
            }

            @Override
            public void onError(int code, String msg) {
                //数据无法准备，报告错误
                VcPlayerLog.e(TAG, "VideoPlayInfoRequest fail : " + "code =" + " " + code + ", " + "msg =" + " " + msg);
                // Clearing the flag here lets a later prepareAsync start a new load after this
                // failure.
                preparing = false;
                if (errorListener != null) {
                    errorListener.onError(code, 2, msg);
                }
            }
        });
        // Starts the load; the outcome arrives only through the callback above, and
        // prepareInternal runs from onSuccess.
        playSource.load();//拉取可播放视频流信息
    }

    /**
     * 资源准备
     */
    private void prepareInternal() {
        VcPlayerLog.d(TAG, "prepareAsyncActual（）。。。。");
        // Clearing this makes getCurrentPosition read the engine again instead of returning the
        // duration left over from a finished playback.
        completed = false;
        // Only the first prepare, or the first prepare after release, builds the engine; the state
        // machine is created along with it.
        if (mediaPlayer == null) {
            createEngine();
        }
        // This failure is silent: the flag is cleared and no listener is told.
        if (stateMachine == null) {
            preparing = false;
            return;
        }

        // A Prepare that the state machine rejects is also dropped silently, with only the
        // preparing flag cleared.
        boolean canDo = stateMachine.canPerform(PlayerStateMachine.Action.Prepare);
        if (!canDo) {
            preparing = false;
            return;
        }

        VcPlayerLog.d(TAG, "prepareAsync（）。。。。");

        // 初始化播放参数
        PlayInfo playInfo = null;
        // 在切换清晰度的时候，playkey还是最开始的playkey，不符合要求。
        if (playInfoSelector != null && stateMachine.getState() == PlayerState.ChangeQuality) {
                //根据清晰度选择播放流
            playInfo = playInfoSelector.selectPlayInfo(pendingQuality, playSource.isForceQuality());
        } else if (playInfoSelector != null) {
                //初始进入重置播放器为默认清晰度
            playInfo = playInfoSelector.selectPlayInfo(playKey, playSource.isForceQuality());
        }
        VcPlayerLog.d("lfj0915" + TAG, "playInfo = " + playInfo);
        // playInfo stays null when there is no selector or the selector finds no stream for
        // pendingQuality (during a switch) or playKey (otherwise); that case and an empty URL
        // below both report this same code with extra 2.
        AliyunErrorCode errorCode = AliyunErrorCode.ALIVC_ERROR_NO_INPUTFILE;
        if (playInfo == null) {
            preparing = false;
            if (errorListener != null) {
                errorListener.onError(errorCode.getCode(), 2, errorCode.getDescription());
            }
            return;
        }
        String url = playInfo.getUrl();
        // The report Logger records the URL, the start of preparing and the definition, which is
        // "OD" when there is no selector.
        Logger.setUrl(url);
        Logger.startPrepare();
        if (playInfoSelector != null) {
                    Logger.setDefinition(playInfoSelector.getCurrentQuality());
            VcPlayerLog.w(TAG, "prepareAsync  url  Definition = " + playInfoSelector.getCurrentQuality());
        } else {
                    Logger.setDefinition("OD");
            VcPlayerLog.w(TAG, "prepareAsync  url  Definition = OD");
        }

        VcPlayerLog.w(TAG, "prepareAsync  url  = " + url);
        if (TextUtils.isEmpty(url)) {
            preparing = false;
            if (errorListener != null) {
                errorListener.onError(errorCode.getCode(), 2, errorCode.getDescription());
            }
            return;
        }

        // 将播放信息连同clientRand值一起传给播放器
        if (playInfoSelector != null) {
            // The selector's client random value goes along with the stream; then the stored cache
            // settings are applied and prepare is called, so the cache configuration reaches the
            // engine before prepare.
            mediaPlayer.setPlayInfo(playInfo, playInfoSelector.getClientRand());
        } else {
            mediaPlayer.setPlayInfo(playInfo, null);
        }
        //缓存是否开启
        applyPlayingCache(cacheEnabled, cacheDir, cacheMaxDuration, cacheMaxSize);
        /**
         * prepare 完成播放的准备工作，清晰度切换的时候也会调用此命令
         */
        mediaPlayer.prepare();
    }

    /**
     * Wires every Inner listener, so all engine events pass through this class before reaching
     * outside listeners. The state machine is replaced with a new Idle one unless the current
     * state is ChangeQuality, in which case the existing machine is kept so the pending switch
     * carries on.
     */
    private void createEngine() {
        mediaPlayer = new VodPlayerCore(context);
        mediaPlayer.setOnInfoListener(new InnerInfoListener());
        mediaPlayer.setOnErrorListener(new InnerErrorListener());
        mediaPlayer.setOnPreparedListener(new InnerPreparedListener());
        mediaPlayer.setOnCompletionListener(new InnerCompletionListener());
        mediaPlayer.setOnStoppedListener(new InnerStoppedListener());
        mediaPlayer.setOnSeekCompleteListener(new InnerSeekCompleteListener());
        mediaPlayer.setOnBufferingUpdateListener(new InnerBufferingUpdateListener());
        mediaPlayer.setOnVideoSizeChangedListener(new InnerVideoSizeChangedListener());
        mediaPlayer.setVideoSurface(surface);

        if (nativeLogEnabled) {
            mediaPlayer.enableNativeLog();
        } else {
            mediaPlayer.disableNativeLog();
        }
        if (stateMachine == null || stateMachine.getState() != PlayerState.ChangeQuality) {
            stateMachine = new PlayerStateMachine();
            stateMachine.setState(PlayerState.Idle);
        }
    }

    // 恢复播放视频
    @Override
    public void resume() {
        // Same gate as start, with Action.Start, but calls the engine's resume instead of play;
        // both end in Started.
        if (mediaPlayer == null || stateMachine == null) {
            return;
        }
        boolean canDo = stateMachine.canPerform(PlayerStateMachine.Action.Start);
        if (!canDo) {
            return;
        }
        mediaPlayer.resume();
        stateMachine.setState(PlayerState.Started);
    }

    //开始播放视频
    @Override
    public void start() {
        // A start that the state machine rejects, or one issued before any prepare, does nothing
        // and reports nothing.
        if (mediaPlayer == null || stateMachine == null) {
            return;
        }
        boolean canDo = stateMachine.canPerform(PlayerStateMachine.Action.Start);
        if (!canDo) {
            return;
        }
        // 真实播放视频文件的入口
        mediaPlayer.play();
        stateMachine.setState(PlayerState.Started);
    }

    // 暂停播放视频
    @Override
    public void pause() {
        if (mediaPlayer == null || stateMachine == null) {
            return;
        }
        boolean canDo = stateMachine.canPerform(PlayerStateMachine.Action.Pause);
        if (!canDo) {
            return;
        }
        mediaPlayer.pause();
        // The state is set only after the engine call, so a rejected pause leaves the state
        // untouched.
        stateMachine.setState(PlayerState.Paused);
    }

    // seek 使播放视频从指定位置开始播放
    @Override
    public void seekTo(int ms) {
        if (mediaPlayer == null || stateMachine == null) {
            return;
        }
        boolean canDo = stateMachine.canPerform(PlayerStateMachine.Action.Seek);
        if (!canDo) {
            return;
        }
        // The state does not change for a seek; completion is reported later through
        // InnerSeekCompleteListener.
        mediaPlayer.seekTo(ms);
    }

    // 停止播放视频
    @Override
    public void stop() {
        if (mediaPlayer == null || stateMachine == null) {
            return;
        }
        boolean canDo = stateMachine.canPerform(PlayerStateMachine.Action.Stop);
        if (!canDo) {
            return;
        }
        mediaPlayer.stop();
        // stop moves the state to Stopped; InnerStoppedListener then forwards the engine's own
        // stop notice without touching the state.
        stateMachine.setState(PlayerState.Stopped);
    }

    // 停止播放并回到Idle，之后任何prepareAsync都可以再次进行
    @Override
    public void reset() {
        // A load still in flight is detached, so none of its outcome reaches the app.
        if (playSource != null) {
            playSource.setCallback(null);
        }
        // stop goes through the Stop check, so if that is refused the engine is not stopped, yet
        // the state is still forced to Idle below.
        stop();
        if (stateMachine != null) {
            stateMachine.setState(PlayerState.Idle);
        }
        preparing = false;
    }

    // 释放播放器,在不使用时需要释放播放器
    @Override
    public void release() {
        // The fields are cleared even when releaseInternal returns early, so afterwards
        // getPlayerState reports Idle and every null-checked call becomes a no-op. A load still in
        // flight is detached, as in reset.
        if (playSource != null) {
            playSource.setCallback(null);
        }
        // releaseInternal stops and destroys the engine only when the state machine permits
        // Release.
        releaseInternal();
        stateMachine = null;
        mediaPlayer = null;
        playSource = null;
        preparing = false;

    }

    private void releaseInternal() {
        if (mediaPlayer == null || stateMachine == null) {
            return;
        }
        boolean canDo = stateMachine.canPerform(PlayerStateMachine.Action.Release);
        if (!canDo) {
            return;
        }
        // The engine is stopped before it is destroyed, and the state becomes Released just before
        // release drops the machine.
        mediaPlayer.stop();
        mediaPlayer.destroy();
        stateMachine.setState(PlayerState.Released);
    }

    // 设置左右声道音量，范围(0~100),也就是原声状态下，播放器最高音量的百分比。
    @Override
    public void setVolume(int volume) {
        if (mediaPlayer == null) {
            return;
        }
        // Maps the 0 to 100 scale to the engine's 0.0 to 1.0 range; for example, 50 becomes 0.5f.
        mediaPlayer.setVolume(volume * 1.0f / 100);
    }

    @Override
    public int getVolume() {
        if (mediaPlayer == null) {
            return 0;
        }
        // The cast truncates; for example, an engine volume of 0.505f returns 50.
        return (int) (mediaPlayer.getVolume() * 100);
    }

    // 设置视频画面的显示模式
    @Override
    public void setVideoScalingMode(VideoScalingMode mode) {
        if (mediaPlayer == null) {
            return;
        }
        // Passes the enum ordinal, so the order of VideoScalingMode constants must match the
        // integers the engine expects.
        mediaPlayer.setScalingMode(mode.ordinal());
    }

    // 设置自动播放标示
    @Override
    public void setAutoPlay(boolean autoPlay) {
        // Read only in the fresh-prepare branch of InnerPreparedListener; replay and quality
        // switches start playback regardless.
        this.autoPlayEnabled = autoPlay;
    }

    // 重新播放视频
    @Override
    public void replay() {
        // Assumes an earlier prepare left playSource and stateMachine set. It reuses the flow's
        // loaded data without a new load, and InnerPreparedListener sees Replay, starts playback
        // and calls rePlayListener.
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.stop();
        stateMachine.setState(PlayerState.Replay);

        mediaInfo = playSource.getMediaInfo();
        playInfoSelector = playSource.getPlayInfo();
        playKey = playSource.getQuality();
        prepareInternal();
    }

    // 设置播放器超时时间
    @Override
    public void setNetworkTimeout(int time) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setTimeout(time);
    }

    // 设置播放器静音模式
    @Override
    public void setMuteMode(boolean mute) {
        if (mediaPlayer == null) {
            return;
        }
        // Unmuting sets a fixed 0.5, so getVolume then reports 50 whatever the volume was before
        // muting.
        if (mute) {
            mediaPlayer.setVolume(0.0f);
        } else {
            mediaPlayer.setVolume(0.5f);
        }
    }

    /**
     * Without an engine the result is 0.
     */
    public double getDoubleProperty(int id, double defaultValue) {
        if (mediaPlayer != null) {
            return mediaPlayer.getDoubleProperty(id, defaultValue);
        }
        return 0;
    }

    public long getLongProperty(int id, long defaultValue) {
        if (mediaPlayer != null) {
            return mediaPlayer.getLongProperty(id, defaultValue);
        }
        return 0;
    }


    /**
     * Maps engine property ids to display names and an optional unit suffix. Ids 10001 to 10003
     * are read as doubles with the suffix appended, 18000 to 18003 as plain doubles, and 20001 to
     * 20010 as longs with id-specific formatting in putDebugInfo.
     */
    enum DebugPropertyKey {
        FLT_VIDEO_DECODE_FPS("dec-fps", 10001),
        FLT_VIDEO_OUTPUT_FSP("out-fps", 10002),
        FLT_FFP_PLAYBACK_RATE("plybk-rate", 10003),
        INT64_SELECT_VIDEO_STREAM("select-v", 20001),
        INT64_SELECT_AUDIO_STREAM("select_a", 20002),
        INT64_VIDEO_DECODER("v-dec", 20003),
        INT64_AUDIO_DECODER("a-dec", 20004),
        /**
         * These two are the only keys with a suffix, but putDebugInfo formats ids 20005 and 20006
         * with formatDuration, so the suffix is not appended to them.
         */
        INT64_VIDEO_CACHE_DURATION("vcache-dur", "sec", 20005),
        INT64_AUDIO_CACHE_DURATION("acache-dur", "sec", 20006),
        INT64_VIDEO_CACHE_BYTES("vcache-bytes", 20007),
        INT64_AUDIO_CACHE_BYTES("acache-bytes", 20008),
        INT64_VIDEO_CACHE_PACKETS("vcache-pkts", 20009),
        INT64_AUDIO_CACHE_PACKETS("acache-pkts", 20010),
        DOUBLE_CREATE_PLAY_TIME("create_player", 18000),
        DOUBLE_OPEN_FORMAT_TIME("open-url", 18001),
        DOUBLE_FIND_STREAM_TIME("find-stream", 18002),
        DOUBLE_OPEN_STREAM_TIME("open-stream", 18003);


        private String name;
        private String suffix;
        private int propertyId;

        private DebugPropertyKey(String name, int propertyId) {
            this.name = name;
            this.propertyId = propertyId;
            this.suffix = "";
        }

        private DebugPropertyKey(String name, String suffix, int propertyId) {
            this.name = name;
            this.propertyId = propertyId;
            this.suffix = suffix;
        }

        public int getPropertyId() {
            return propertyId;
        }

        /**
         * Linear search over all constants; returns null for an id that has no key.
         */
        public static String getNameById(int id) {
            String name = null;
            for (DebugPropertyKey key : DebugPropertyKey.values()) {
                if (key.getPropertyId() == id) {
                    name = key.name;
                    break;
                }
            }
            return name;
        }

        /**
         * Returns an empty string for an unknown id, so concatenating it never fails.
         */
        public static String getSuffixById(int id) {
            String suffix = "";
            for (DebugPropertyKey key : DebugPropertyKey.values()) {
                if (key.getPropertyId() == id) {
                    suffix = key.suffix;
                    break;
                }
            }
            return suffix;
        }
    }

    /* private function for getting all debuginfo*/
    private static String formatDuration(long duration) {
        // Values of 1000 and above are shown in seconds with two decimals, for example 2500
        // becomes "2.50 sec"; smaller values stay whole, for example 800 becomes "800 msec".
        if (duration >= 1000) {
            return String.format(Locale.US, "%.2f sec", ((float) duration) / 1000);
        } else {
            return String.format(Locale.US, "%d msec", duration);
        }
    }

    private static String formatBytes(long bytes) {
        // Decimal units are used: 250000 becomes "0.25 MB", 5000 becomes "5.0 KB", 100 becomes
        // "0.1 KB" and 99 becomes "99 B".
        if (bytes >= 100 * 1000) {
            return String.format(Locale.US, "%.2f MB", ((float) bytes) / 1000 / 1000);
        } else if (bytes >= 100) {
            return String.format(Locale.US, "%.1f KB", ((float) bytes) / 1000);
        } else {
            return String.format(Locale.US, "%d B", bytes);
        }
    }

    /**
     * The id ranges below do not overlap, so each id falls into at most one branch. The map is
     * changed in place and also returned.
     */
    private Map<String, String> putDebugInfo(int id, Map<String, String> debugInfo) {
        double doubleValue = 0;
        long intValue = 0;

        String name = null, value = null;
        if (id <= 10003 && 10001 <= id) {
            doubleValue = getDoubleProperty(id, 0);
            name = DebugPropertyKey.getNameById(id);
            value = Double.toString(doubleValue).concat(DebugPropertyKey.getSuffixById(id));
            debugInfo.put(name, value);
        }
        if (id >= 18000 && 18003 >= id) {
            doubleValue = getDoubleProperty(id, 0);
            name = DebugPropertyKey.getNameById(id);
            value = Double.toString(doubleValue);
            debugInfo.put(name, value);
        }
        if (id <= 20010 && 20001 <= id) {
            intValue = getLongProperty(id, 0);
            name = DebugPropertyKey.getNameById(id);
            // The byte counts and cache durations get their own formatters; id 20003 reports 1 and
            // 2 as named decoders and any other value as a number.
            if (id == 20007 || id == 20008) {
                value = formatBytes(intValue);
            } else if (id == 20005 || id == 20006) {
                value = formatDuration(intValue);
            } else if (id == 20003) {
                if (intValue == 1) {
                    value = "AVCodec";
                } else if (intValue == 2) {
                    value = "MediaCodec";
                } else {
                    value = Long.toString(intValue).concat(DebugPropertyKey.getSuffixById(id));
                }
            } else {
                value = Long.toString(intValue).concat(DebugPropertyKey.getSuffixById(id));
            }
            debugInfo.put(name, value);
        }
        return debugInfo;
    }

    @Override
    public Map<String, String> getAllDebugInfo() {
        // A HashMap gives no key order. Ids 18004 and 20011 to 20020 lie outside every range in
        // putDebugInfo and add nothing, so the map holds at most 17 entries.
        Map<String, String> debugInfo = new HashMap<String, String>();
        // double type debuginfo
        int startId = 10001, endId = 10003;
        for (; startId <= endId; startId++) {
            debugInfo = putDebugInfo(startId, debugInfo);
        }
        startId = 18000;
        endId = 18004;
        for (; startId <= endId; startId++) {
            debugInfo = putDebugInfo(startId, debugInfo);
        }
        startId = 20001;
        endId = 20020;
        // long/int type debuginfo
        for (; startId <= endId; startId++) {
            debugInfo = putDebugInfo(startId, debugInfo);
        }

        return debugInfo;
    }


    @Override
    public void setScreenBrightness(int value) {
        try {
            // Any exception, such as a SecurityException when the app may not write system
            // settings, is logged and swallowed, so the caller gets no signal.
            boolean suc = Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);// 首先设置手动模式
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
            Log.d("Player", "setScreenBrightness suc " + suc);
        } catch (Exception e) {
            Log.e("Player", "cannot set brightness cause of no write_setting permission");
        }
    }

    @Override
    public int getScreenBrightness() {
        // Returns -1 when the brightness setting cannot be found.
        int ret = -1;
        try {
            ret = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            VcPlayerLog.e(TAG, "getScreenBrightness failed: " + e.getMessage());
        }

        return ret;
    }

    // 获取缓冲区位置
    @Override
    public int getBufferingPosition() {
        if (mediaPlayer == null) {
            return 0;
        }

        return mediaPlayer.getBufferPosition();
    }

    // 设置最大的缓存时长
    @Override
    public void setMaxBufferDuration(int maxDuration) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setMaxBufferDuration(maxDuration);
    }

    @Override
    public int getVideoWidth() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getVideoHeight();
    }

    @Override
    public long getDuration() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        if (mediaPlayer == null) {
            return 0;
        }

        VcPlayerLog.d(TAG, "getCurrentPosition isCompletion = " + completed);
        // After completion the position is reported as the full duration rather than whatever the
        // engine returns.
        if (completed) {
            return getDuration();
        } else {
            return mediaPlayer.getCurrentPosition();
        }
    }

    @Override
    public boolean isPlaying() {
        PlayerState state = getPlayerState();
        // Only Started counts as playing, so a play/pause toggle built on it resumes a paused player.
        return state == PlayerState.Started;
    }

    @Override
    public PlayerState getPlayerState() {
        // Reports Idle both before the first prepare and after release, since both leave the
        // machine null.
        if (stateMachine == null) {
            return PlayerState.Idle;
        } else {
            return stateMachine.getState();
        }
    }

    @Override
    public AliyunMediaInfo getMediaInfo() {
        return mediaInfo;
    }

    @Override
    public String getCurrentQuality() {
        // Returns null until a load has set the selector; changeQuality relies on this.
        if (playInfoSelector != null) {
            return playInfoSelector.getCurrentQuality();
        }
        return null;
    }


    // 该接口是用于code值的说明
    // 1: mediaPlayer == null
    // 2：stateMachine == null 或当前状态下不能切换
    // 3：和当前播放清晰度一致
    @Override
    public void changeQuality(String quality) {
            VcPlayerLog.w(TAG, "切换清晰度。。changeQuality。。。");
        // This check runs before the engine checks. With no selector loaded the current quality is
        // null, so any non-empty quality passes it and fails later with code 1 or 2.
        if (TextUtils.isEmpty(quality) || quality.equals(getCurrentQuality())) {
            // 要切换的清晰度和当前正在播放的清晰度一样，就不用切换了
            // 要有回调
            VcPlayerLog.w(TAG, "切换清晰度。。changeQuality。。。相同，就不切换");
            if (changeQualityListener != null) {
                changeQualityListener.onChangeQualityFail(3, "和当前播放清晰度一致");
            }
            return;
        }

        if (mediaPlayer == null) {
            if (changeQualityListener != null) {
                changeQualityListener.onChangeQualityFail(1, "播放器未创建");
            }
            return;
        }

        if (stateMachine == null) {
            if (changeQualityListener != null) {
                changeQualityListener.onChangeQualityFail(2, "在此播放器状态下不能切换");
            }
            return;
        }
        boolean canDo = stateMachine.canPerform(PlayerStateMachine.Action.ChangeQuality);
        if (!canDo) {
            if (changeQualityListener != null) {
                changeQualityListener.onChangeQualityFail(2, "在此播放器状态下不能切换");
            }
            return;
        }
        //保存当前位置
        saveQualityPosition();
        // Must be set before the state becomes ChangeQuality, because prepareInternal selects the
        // stream by pendingQuality only in that state.
        pendingQuality = quality;
        stateMachine.setState(PlayerState.ChangeQuality);
        mediaPlayer.stop();
        // The engine is stopped first and then told where to start; the long position is cast to
        // int for the engine.
        mediaPlayer.setStartPosition((int) changeQualityPosition);

        //get  mediainfo, play key ,playinfo
        mediaInfo = playSource.getMediaInfo();
        // Reuses the flow already loaded, so no new network request is made; the stream change
        // comes only from pendingQuality.
        playInfoSelector = playSource.getPlayInfo();
        playKey = playSource.getQuality();
        // Success is reported later by InnerPreparedListener. Failures inside prepareInternal go
        // to errorListener, not to changeQualityListener.
        prepareInternal();
    }

    // 功能描述：切换清晰度
    // 该接口是用于code值的说明
    // 1: mediaPlayer == null
    // 2：stateMachine == null 或当前状态下不能切换
    // 3：和当前播放清晰度一致
    @Override
    public void changeQuality(String quality, AliyunPlayAuth playAuth) {
        // With no new auth the switch takes the cheaper path that reuses the loaded flow.
        if (playAuth == null) {
            changeQuality(quality);
            return;
        }

        VcPlayerLog.w(TAG, "切换清晰度。。changeQuality。。。");

        if (TextUtils.isEmpty(quality) || quality.equals(getCurrentQuality())) {
            // 要切换的清晰度和当前正在播放的清晰度一样，就不用切换了
            VcPlayerLog.w(TAG, "切换清晰度。。changeQuality。。。相同，就不切换");
            if (changeQualityListener != null) {
                changeQualityListener.onChangeQualityFail(3, "和当前播放清晰度一致");
            }
            return;
        }

        if (mediaPlayer == null) {
            if (changeQualityListener != null) {
                changeQualityListener.onChangeQualityFail(1, "播放器未创建");
            }
            return;
        }

        if (stateMachine == null) {
            if (changeQualityListener != null) {
                changeQualityListener.onChangeQualityFail(2, "在此播放器状态下不能切换");
            }
            return;
        }
        boolean canDo = stateMachine.canPerform(PlayerStateMachine.Action.ChangeQuality);
        if (!canDo) {
            if (changeQualityListener != null) {
                changeQualityListener.onChangeQualityFail(2, "在此播放器状态下不能切换");
            }
            return;
        }
        // The new auth's flow replaces the loaded one only once the switch is accepted, so a
        // rejected switch leaves the player as it was.
        playSource = BaseFlow.create(playAuth);
        //保存当前播放时间
        saveQualityPosition();
        // Set after the new flow is created and the position saved, and before the state changes,
        // for the same reason as in the single-argument overload.
        pendingQuality = quality;
        // 切换状态
        stateMachine.setState(PlayerState.ChangeQuality);
        mediaPlayer.stop();
        // 设置开始播放时间
        mediaPlayer.setStartPosition((int) changeQualityPosition);
        // Goes through the full load. If an earlier load or prepare is still flagged,
        // requestPlayInfo returns without loading the new flow.
        requestPlayInfo();
        // Issued right after the load is requested; whether it does anything depends on the state
        // machine allowing Start in ChangeQuality, and InnerPreparedListener starts playback again
        // once the switch is prepared.
        start();
    }


    /**
     * 开启调试日志的输出。
     */
    @Override
    public void enableNativeLog() {
        // The two static calls switch logging globally; the flag makes createEngine turn on the
        // per-engine log for engines built later.
        nativeLogEnabled = true;
        VcPlayerLog.enableLog();
        VodPlayerCore.enableNativeLog();
    }

    /**
     * 关闭调试日志的输出
     */
    @Override
    public void disableNativeLog() {
        nativeLogEnabled = false;
        VcPlayerLog.disableLog();
        VodPlayerCore.disableNativeLog();
    }

    /**
     * 设置使用的线程池
     *
     * @param executorService 线程池实例
     */
    @Override
    public void setThreadExecutorService(ExecutorService executorService) {
        // Because the field is static, this replaces the pool for every instance and for callers
        // of getThreadExecutor.
        threadExecutor = executorService;
    }

    // 设置边播边缓存配置
    // enable: 缓存边播放边缓存功能是否开启
    // saveDir：保存路径
    // maxDurationS：缓存最大时长
    // maxSizeMB：缓存文件最大值
    @Override
    public void setPlayingCache(boolean enable, String saveDir, int maxDurationS, long maxSizeMB) {
        // The settings are always stored, since every prepareInternal applies the stored ones.
        // They are applied immediately only in Prepared, Idle, Stopped or Released.
        cacheEnabled = enable;
        cacheDir = saveDir;
        cacheMaxDuration = maxDurationS;
        cacheMaxSize = maxSizeMB;
        if (mediaPlayer != null && stateMachine != null) {
            if (stateMachine.getState().equals(PlayerState.Prepared)
                    || stateMachine.getState().equals(PlayerState.Idle)
                    || stateMachine.getState().equals(PlayerState.Stopped)
                    || stateMachine.getState().equals(PlayerState.Released)) {
                applyPlayingCache(enable, saveDir, maxDurationS, maxSizeMB);
            }
        }
    }

    // 私有函数。真正调用底层的地方
    private void applyPlayingCache(boolean enable, String saveDir, int maxDurationS, long maxSizeMB) {
        // Local sources always get caching turned off, whatever the enable argument says.
        if (playSource instanceof LocalDataSource) {
            mediaPlayer.setPlayingCache(false, saveDir, maxDurationS, maxSizeMB);
        } else {
            boolean canCache = enable;
            //我们用客户端来做缓存检验
            if(enable) {
                // The client-side check needs the media duration and the size for the current
                // quality, so it relies on mediaInfo and playInfoSelector from a completed load.
                CacheRuleChecker cacheRuleChecker = new CacheRuleChecker(saveDir, maxDurationS, maxSizeMB);
                    canCache = cacheRuleChecker.check(mediaInfo.getDuration()
                            , mediaInfo.getSize(playInfoSelector.getCurrentQuality()));
            }
            VcPlayerLog.d("lfj0913" + TAG, "canCache = " + canCache);
            // The checker's verdict replaces enable, while the directory and limits are passed on
            // unchanged.
            mediaPlayer.setPlayingCache(canCache, saveDir, maxDurationS, maxSizeMB);
        }
    }

    public static ExecutorService getThreadExecutor() {
        return threadExecutor;
    }

    private void saveQualityPosition() {
        // Goes through getCurrentPosition, so a switch after completion starts at the duration.
        changeQualityPosition = getCurrentPosition();
        VcPlayerLog.d(TAG, "切换清晰度 ... changeQualityPosition = " + changeQualityPosition);
    }


    private class InnerVideoSizeChangedListener implements OnVideoSizeChangedListener {
        @Override
        public void onVideoSizeChanged(int width, int height) {
            VcPlayerLog.d(TAG, "InnerVideoSizeChangedListener $ onVideoSizeChanged  "
                    + "width = " + width
                    + " , height = " + height);
            if (videoSizeChangedListener != null) {
                videoSizeChangedListener.onVideoSizeChanged(width, height);
            }
        }
    }

    private class InnerSeekCompleteListener implements OnSeekCompleteListener {
        @Override
        public void onSeekComplete() {
            VcPlayerLog.d(TAG, "InnerSeekCompleteListener $ onSeekComplete  ");
            if (seekCompleteListener != null) {
                seekCompleteListener.onSeekComplete();
            }
        }
    }

    /**
     * 提示信息listener
     */
    private class InnerInfoListener implements OnInfoListener {
        @Override
        public void onInfo(int what, int extra) {
            // Four what codes also go to dedicated listeners (first frame, buffering start,
            // buffering end and buffering progress with extra as the percent). Every info event,
            // those four included, is then passed to infoListener as well.
            VcPlayerLog.d(TAG, "InnerInfoListener $ onInfo == "
                    + "what = " + what
                    + ", extra = " + extra);
            //提示首帧播放，加载开始，加载结束，缓冲进度提示
            if (3 == what) { // 首帧渲染
                if (stateMachine != null && stateMachine.getState() == PlayerState.ChangeQuality) {
                    VcPlayerLog.d(TAG, "切换清晰度 $ 首帧播放");
                }
                if (firstFrameStartListener != null) {
                    firstFrameStartListener.onFirstFrameStart();
                }
            } else if (101 == what) { // 开始缓冲
                VcPlayerLog.d(TAG, "开始缓冲");
                if (loadingListener != null) {
                    loadingListener.onLoadStart();
                }
            } else if (102 == what) { // 缓冲结束
                VcPlayerLog.d(TAG, "缓冲结束");
                if (loadingListener != null) {
                    loadingListener.onLoadEnd();
                }
            } else if (105 == what) { // 缓冲进度
                VcPlayerLog.d(TAG, "缓冲进度  " + extra + "%");
                if (loadingListener != null) {
                    loadingListener.onLoadProgress(extra);
                }
            }

            if (infoListener != null) {
                infoListener.onInfo(what, extra);
            }
        }
    }

    private class InnerErrorListener implements OnErrorListener {
        @Override
        public void onError(int errorCode, int extra, String msg) {
                // Engine errors are forwarded unchanged; the state machine is not updated here.
                VcPlayerLog.w(TAG, "InnerErrorListener $ onError == "
                        + "errorCode = " + errorCode
                        + ", extra = " + extra);

                if (errorListener != null) {
                    errorListener.onError(errorCode, extra, msg);
                }
        }
    }

    /**
     * 缓存百分比
     */
    private class InnerBufferingUpdateListener implements OnBufferingUpdateListener {
        @Override
        public void onBufferingUpdate(int percent) {
                VcPlayerLog.d(TAG, "InnerBufferingUpdateListener $ onBufferingUpdate == percent = " + percent);
                // A pure forward with no state change; the percent comes straight from the engine.
                if (bufferingUpdateListener != null) {
                    bufferingUpdateListener.onBufferingUpdate(percent);
            }
        }
    }

    /**
     * 播放停止listener
     */
    private class InnerStoppedListener implements OnStoppedListener {
        @Override
        public void onStopped() {
            // Forwards only; stop already set the state to Stopped before the engine reports this.
            if (stoppedListener != null) {
                stoppedListener.onStopped();
            }
        }
    }

    private class InnerCompletionListener implements OnCompletionListener {
        @Override
        public void onCompletion() {
            VcPlayerLog.d(TAG, " InnerCompletionListener $ onCompletion");
            // Set before the outside listener runs, so a getCurrentPosition call made from the
            // callback already returns the duration, and isPlaying is false: the core has stopped.
            completed = true;
            // After completion the state becomes Stopped, so whatever the state machine allows
            // from Stopped decides whether start, replay or a quality switch can follow.
            if (stateMachine != null) {
                stateMachine.setState(PlayerState.Stopped);
            }
            if (completionListener != null) {
                completionListener.onCompletion();
            }
        }
    }

    /**
     * 视频资源准备好的事件listener
     */
    private class InnerPreparedListener implements OnPreparedListener {
        @Override
        public void onPrepared() {
                VcPlayerLog.d(TAG, "InnerPreparedListener $ onPrepared");
                // Cleared before the null check, so the flag is reset even when the player was
                // released during prepare.
                preparing = false;
                if (stateMachine == null) {
                    VcPlayerLog.w(TAG, "InnerPreparedListener $ onPrepared released, return");
                    return;
                }

                // A quality switch sets Prepared, then starts playback at the saved start
                // position, clears that position, and only then reports the new quality to
                // changeQualityListener.
                if (stateMachine.getState() == PlayerState.ChangeQuality) {
                    VcPlayerLog.d(TAG, "切换清晰度 $ onPrepared");
                    stateMachine.setState(PlayerState.Prepared);
                    start();
                    changeQualityPosition = 0;
                    VcPlayerLog.e(TAG, "切换清晰度 $ onPrepared mOutChangeQualityListener = " + changeQualityListener);
                    if (changeQualityListener != null) {
                        changeQualityListener.onChangeQualitySuccess(getCurrentQuality());
                    }

                } else if (stateMachine.getState().equals(PlayerState.Replay)) {
                    // A replay starts playback at once and reports success; preparedListener and
                    // autoplay are not involved.
                    VcPlayerLog.d(TAG, "重播 $ onPrepared");
                    stateMachine.setState(PlayerState.Prepared);
                    start();
                    if (rePlayListener != null) {
                        rePlayListener.onReplaySuccess();
                    }
                } else {
                    // A fresh prepare tells preparedListener first. Only when autoplay is on does
                    // it start playback and then notify autoPlayListener.
                    stateMachine.setState(PlayerState.Prepared);
                    if (preparedListener != null) {
                        preparedListener.onPrepared();
                    }
                    if (autoPlayEnabled) {
                        start();
                        if (autoPlayListener != null) {
                            autoPlayListener.onAutoPlayStarted();
                        }
                    }
                }
        }
    }
}
