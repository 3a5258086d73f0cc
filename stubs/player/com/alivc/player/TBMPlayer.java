/*
 * Stand-in for the native player, a renderer that is not rebuilt here. It decodes and draws
 * nothing: prepare reads the media's duration and size through MediaMetadataRetriever, and the
 * position then runs with the clock while playing. It answers through IPlayingHandler with the
 * status codes that VodPlayerCore reads, and writes each call to the log while the native log is
 * on. The key helpers are plain derivations of their arguments, not a cipher.
 */
package com.alivc.player;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TBMPlayer {
    private static final String TAG = "TBMPlayer";
    private static final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "tbm_clock");
        thread.setDaemon(true);
        return thread;
    });
    private static boolean nativeLog = false;

    private IPlayingHandler handler;
    private Surface surface;
    private String url;
    private int duration;
    private int width;
    private int height;
    private long openCostMs;
    private int maxBufferMs = 10000;
    private boolean prepared;
    private boolean playing;
    private boolean paused;
    private boolean firstFrameShown;
    private int basePosition;
    private long startNanos;
    private ScheduledFuture<?> endOfStream;

    public TBMPlayer(Surface surface, IPlayingHandler handler) {
        this.surface = surface;
        this.handler = handler;
    }

    public static void enableNativeLog() {
        nativeLog = true;
    }

    public static void disableNativeLog() {
        nativeLog = false;
    }

    private static void log(String msg) {
        if (nativeLog) {
            Log.d(TAG, msg);
        }
    }

    public static String getClientRand() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getEncryptRand(String clientRand) {
        return Base64.encodeToString(clientRand.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String getKey(String clientRand, String rand, String plaintext) {
        return Integer.toHexString((clientRand + "|" + rand + "|" + plaintext).hashCode());
    }

    public static int getCircleCount(String clientRand, String rand, String complexity) {
        int base = 0;
        try {
            base = Integer.parseInt(complexity);
        } catch (NumberFormatException e) {
            // no complexity: the count comes from the rands alone
        }
        return base + Math.abs((clientRand + "|" + rand).hashCode() % 8);
    }

    public static void setEncryptFile(String path, Context context) {
        log("setEncryptFile " + path);
    }

    private void status(int what, int arg0, int arg1, String data) {
        IPlayingHandler h = handler;
        if (h != null) {
            h.onStatus(what, arg0, arg1, data);
        }
    }

    public synchronized int prepare(String url, int startMs, int mode, String key, int circleCount) {
        log("prepare " + url + " start=" + startMs + " key=" + key + " circleCount=" + circleCount);
        this.url = url;
        boolean remote = url.startsWith("http");
        status(7, 4, startMs, null);
        if (!remote && !new File(url).exists()) {
            status(3, 2, 6, null);
            return -1;
        }
        if (remote) {
            status(1, 20, 0, null);
            status(7, 7, startMs, null);
        }
        long openStart = System.currentTimeMillis();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (remote) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            width = parseOrZero(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = parseOrZero(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (RuntimeException e) {
            status(3, 5, 0, null);
            return -1;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w(TAG, "release: " + e.getMessage());
            }
        }
        openCostMs = System.currentTimeMillis() - openStart;
        status(6, width, height, null);
        if (remote) {
            status(1, 22, 100, null);
            status(1, 21, 0, null);
            status(7, 8, startMs, null);
        }
        basePosition = Math.min(startMs, duration);
        prepared = true;
        status(3, 3, 0, null);
        status(7, 5, basePosition, String.valueOf(openCostMs));
        return 0;
    }

    private static int parseOrZero(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public synchronized void start() {
        log("start");
        if (!prepared || playing) {
            return;
        }
        if (!firstFrameShown) {
            firstFrameShown = true;
            status(8, 0, 0, null);
            status(7, 1, basePosition, null);
        }
        run();
    }

    private void run() {
        playing = true;
        paused = false;
        startNanos = System.nanoTime();
        endOfStream = clock.schedule(this::reachEnd, duration - basePosition, TimeUnit.MILLISECONDS);
    }

    private synchronized void reachEnd() {
        if (!playing) {
            return;
        }
        hold(duration);
        status(2, 18, 1, null);
    }

    /**
     * Stops the clock at the given position.
     */
    private void hold(int position) {
        basePosition = position;
        playing = false;
        if (endOfStream != null) {
            endOfStream.cancel(false);
            endOfStream = null;
        }
    }

    public synchronized void pause(int timeoutMs) {
        log("pause");
        if (playing) {
            hold(getCurrentPosition());
            paused = true;
        }
    }

    public synchronized boolean paused() {
        return paused;
    }

    public synchronized void resume() {
        log("resume");
        if (paused) {
            run();
        }
    }

    public synchronized int stop() {
        log("stop");
        if (!prepared) {
            return 0; // nothing prepared or playing: nothing to stop or report
        }
        int position = getCurrentPosition();
        hold(position);
        status(7, 6, position, null);
        prepared = false;
        paused = false;
        firstFrameShown = false;
        status(2, 16, 0, null);
        return 0;
    }

    public synchronized void seek_to(int ms) {
        log("seek_to " + ms);
        status(7, 2, ms, null);
        boolean wasPlaying = playing;
        hold(Math.max(0, Math.min(ms, duration)));
        if (wasPlaying) {
            run();
        }
        status(2, 17, 0, null);
        status(7, 3, basePosition, null);
    }

    public synchronized void release() {
        log("release");
        hold(basePosition);
        prepared = false;
        handler = null;
    }

    public synchronized int getCurrentPosition() {
        if (!playing) {
            return basePosition;
        }
        long elapsed = (System.nanoTime() - startNanos) / 1000000;
        return (int) Math.min(duration, basePosition + elapsed);
    }

    public synchronized int getTotalDuration() {
        return duration;
    }

    /**
     * A local file is buffered whole; a stream up to the maximum buffer duration ahead.
     */
    public synchronized int getBufferPosition() {
        if (url == null || !url.startsWith("http")) {
            return duration;
        }
        return Math.min(duration, getCurrentPosition() + maxBufferMs);
    }

    public synchronized int getVideoWidth() {
        return width;
    }

    public synchronized int getVideoHeight() {
        return height;
    }

    /**
     * 20005 and 20006: the milliseconds buffered ahead.
     */
    public synchronized long getPropertyLong(int key, long defaultValue) {
        if (key == 20005 || key == 20006) {
            return getBufferPosition() - getCurrentPosition();
        }
        return defaultValue;
    }

    /**
     * 18001: the milliseconds that opening the media took.
     */
    public synchronized double getPropertyDouble(int key, double defaultValue) {
        return key == 18001 ? openCostMs : defaultValue;
    }

    public synchronized void setVideoSurface(Surface surface) {
        log("setVideoSurface " + surface);
        this.surface = surface;
    }

    public synchronized void releaseVideoSurface() {
        log("releaseVideoSurface");
        surface = null;
    }

    public void setSurfaceChanged() {
        log("setSurfaceChanged");
    }

    public void setPlayingCache(boolean enable, String dir, int maxDuration, long maxSize) {
        log("setPlayingCache " + enable + " " + dir + " " + maxDuration + " " + maxSize);
    }

    public synchronized void setMaxBufferDuration(int ms) {
        log("setMaxBufferDuration " + ms);
        maxBufferMs = ms;
    }

    public void setVideoScalingMode(int mode) {
        log("setVideoScalingMode " + mode);
    }

    public void setTimeout(int ms) {
        log("setTimeout " + ms);
    }
}
