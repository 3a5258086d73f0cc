package com.aliyun.vodplayer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.aliyun.vodplayer.Await;
import com.aliyun.vodplayer.CloudFixture;
import com.aliyun.vodplayer.engine.VodPlayerImpl;
import com.aliyun.vodplayer.media.IAliyunVodPlayer.PlayerState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest extends CloudFixture {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();

    private AliyunVodPlayer newPlayer() {
        AliyunVodPlayer player = new AliyunVodPlayer(RuntimeEnvironment.getApplication());
        player.enableNativeLog();
        player.setOnPreparedListener(() -> events.add("prepared"));
        player.setOnFirstFrameStartListener(() -> events.add("firstFrame"));
        player.setOnSeekCompleteListener(() -> events.add("seekComplete"));
        player.setOnStoppedListner(() -> events.add("stopped"));
        player.setOnCompletionListener(() -> events.add("completion"));
        player.setOnRePlayListener(() -> events.add("replay"));
        player.setOnAutoPlayListener(() -> events.add("autoPlay"));
        player.setOnBufferingUpdateListener(percent -> events.add("buffering " + percent));
        player.setOnErrorListener((code, extra, msg) -> events.add("error " + code));
        player.setOnChangeQualityListener(new IAliyunVodPlayer.OnChangeQualityListener() {
            @Override
            public void onChangeQualitySuccess(String quality) {
                events.add("changed " + quality);
            }

            @Override
            public void onChangeQualityFail(int code, String msg) {
                events.add("changeFail " + code);
            }
        });
        return player;
    }

    private AliyunVodPlayer prepared(String quality) throws Exception {
        AliyunVodPlayer player = newPlayer();
        player.prepareAsync(vidSource("v-harbour", quality, false));
        Await.until(() -> events.contains("prepared"));
        return player;
    }

    private AliyunVodPlayer playing(String quality) throws Exception {
        AliyunVodPlayer player = prepared(quality);
        player.start();
        Await.until(() -> events.contains("firstFrame"));
        return player;
    }

    @Test
    public void pauseResumeAndCallsTheStateDoesNotAllow() throws Exception {
        AliyunVodPlayer player = prepared("FD");
        player.pause();
        player.seekTo(0);
        assertEquals(PlayerState.Prepared, player.getPlayerState());
        player.start();
        Await.until(() -> events.contains("firstFrame"));
        player.pause();
        player.pause();
        assertEquals(PlayerState.Paused, player.getPlayerState());
        assertFalse(player.isPlaying());
        Thread.sleep(100); // the core pauses on its own thread
        long paused = player.getCurrentPosition();
        Thread.sleep(100);
        assertEquals(paused, player.getCurrentPosition());
        player.resume();
        assertEquals(PlayerState.Started, player.getPlayerState());
        assertTrue(player.isPlaying());
        Await.until(() -> player.getCurrentPosition() > paused);
        player.release();
    }

    @Test
    public void seekStopReplayAndRelease() throws Exception {
        AliyunVodPlayer player = playing("FD");
        player.seekTo(1000);
        Await.until(() -> events.contains("seekComplete"));
        assertTrue(player.getCurrentPosition() >= 1000);

        player.stop();
        Await.until(() -> events.contains("stopped"));
        assertEquals(PlayerState.Stopped, player.getPlayerState());

        events.clear();
        player.replay();
        Await.until(() -> events.contains("completion"));
        // the replay's stop of a stopped player reports nothing
        assertEquals(List.of("replay", "firstFrame", "completion"), events.subList(0, 3));

        player.release();
        player.start();
        player.seekTo(10);
        player.changeQuality("SD");
        player.release();
        assertEquals(PlayerState.Idle, player.getPlayerState());
        assertNull(player.getMediaInfo());
    }

    @Test
    public void theEndStopsThePlayerSoThatAnyPrepareWorksAgain() throws Exception {
        AliyunVodPlayer player = playing("FD");
        player.setOnCompletionListener(() -> events.add("completion playing=" + player.isPlaying()));
        player.seekTo(1400);
        Await.until(() -> events.stream().anyMatch(e -> e.startsWith("completion")));
        assertTrue(events.toString(), events.contains("completion playing=false"));
        assertEquals(PlayerState.Stopped, player.getPlayerState());
        assertEquals(player.getDuration(), player.getCurrentPosition());
        events.clear();
        player.prepareAsync(vidSource("v-harbour", "SD", false));
        Await.until(() -> events.contains("prepared"));
        player.release();
    }

    @Test
    public void autoPlayStartsAfterPrepared() throws Exception {
        AliyunVodPlayer player = newPlayer();
        player.setAutoPlay(true);
        player.prepareAsync(vidSource("v-harbour", "FD", false));
        Await.until(() -> events.contains("firstFrame"));
        assertEquals(List.of("prepared", "autoPlay", "firstFrame"), events);
        assertEquals(PlayerState.Started, player.getPlayerState());
        player.release();
    }

    @Test
    public void resetReturnsToIdleSoThatAnyPrepareWorksAgain() throws Exception {
        AliyunVodPlayer player = playing("FD");
        player.reset();
        assertEquals(PlayerState.Idle, player.getPlayerState());
        events.clear();
        player.prepareAsync(new AliyunPlayAuth.AliyunPlayAuthBuilder().setPlayAuth(cloud.playAuth("v-glacier")).build());
        Await.until(() -> events.contains("prepared"));
        assertEquals("Glacier walk", player.getMediaInfo().getTitle());
        player.release();
    }

    @Test
    public void resetDetachesTheLoadInFlight() throws Exception {
        AliyunVodPlayer player = newPlayer();
        shadowOf(Looper.getMainLooper()).idle();
        player.prepareAsync(vidSource("v-harbour", "FD", false));
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(5); // until the load's result waits on the main looper
        }
        player.reset();
        player.prepareAsync(vidSource("v-glacier", "FD", false));
        Await.until(() -> events.contains("prepared"));
        assertEquals(List.of("prepared"), events);
        assertEquals(1200, player.getMediaInfo().getDuration()); // v-glacier's
        player.release();
    }

    @Test
    public void theEngineReleasedDuringALoadPreparesAgain() throws Exception {
        VodPlayerImpl player = new VodPlayerImpl(RuntimeEnvironment.getApplication());
        player.setOnPreparedListener(() -> events.add("prepared"));
        player.setOnErrorListener((code, extra, msg) -> events.add("error " + code));
        player.prepareAsync(vidSource("v-harbour", "FD", false));
        player.release();
        player.prepareAsync(vidSource("v-glacier", "FD", false));
        Await.until(() -> !events.isEmpty());
        assertEquals(List.of("prepared"), events);
        assertEquals(1200, player.getMediaInfo().getDuration()); // v-glacier's
        player.release();
    }

    @Test
    public void changeQualityPlaysOnFromTheSavedPosition() throws Exception {
        AliyunVodPlayer player = playing("FD");
        player.pause();
        player.seekTo(600);
        Await.until(() -> events.contains("seekComplete"));
        player.changeQuality("SD");
        Await.until(() -> events.contains("changed SD"));
        assertEquals("SD", player.getCurrentQuality());
        assertEquals(PlayerState.Started, player.getPlayerState());
        String prepare = nativeLog().stream().filter(msg -> msg.startsWith("prepare ")).reduce((a, b) -> b).get();
        assertTrue(prepare, prepare.startsWith("prepare " + cloud.streamUrl("v-harbour", 2) + " start=600 "));

        player.changeQuality("FD", new AliyunPlayAuth.AliyunPlayAuthBuilder().setPlayAuth(cloud.playAuth("v-harbour")).build());
        Await.until(() -> events.contains("changed FD"));
        assertEquals("FD", player.getCurrentQuality());
        assertEquals(PlayerState.Started, player.getPlayerState());
        player.release();
    }

    @Test
    public void changeQualityIsRefusedForTheSameQualityOrAStateThatCannotSwitch() throws Exception {
        AliyunVodPlayer player = prepared("FD");
        player.changeQuality("SD");
        player.start();
        Await.until(() -> events.contains("firstFrame"));
        player.changeQuality("FD");
        player.changeQuality("");
        assertEquals(List.of("prepared", "changeFail 2", "firstFrame", "changeFail 3", "changeFail 3"), events);
        player.release();
    }

    @Test
    public void aRefusedSwitchWithANewAuthChangesNothing() throws Exception {
        AliyunVodPlayer player = playing("FD");
        player.changeQuality("FD", new AliyunPlayAuth.AliyunPlayAuthBuilder().setPlayAuth(cloud.playAuth("v-harbour")).build());
        assertEquals("changeFail 3", events.get(events.size() - 1));
        player.changeQuality("SD");
        Await.until(() -> events.contains("changed SD") || events.stream().anyMatch(e -> e.startsWith("error")));
        assertTrue(events.toString(), events.contains("changed SD"));
        player.release();
    }

    @Test
    public void volumeMuteAndBrightness() throws Exception {
        AliyunVodPlayer player = prepared("FD");
        player.setVolume(100);
        assertEquals(100, player.getVolume());
        player.setVolume(50);
        int half = player.getVolume();
        player.setMuteMode(true);
        assertEquals(0, player.getVolume());
        player.setMuteMode(false);
        assertEquals(half, player.getVolume());
        player.setScreenBrightness(120);
        assertEquals(120, player.getScreenBrightness());
        player.release();
    }

    @Test
    public void settingsReachTheCore() throws Exception {
        AliyunVodPlayer player = prepared("FD");
        player.setVideoScalingMode(IAliyunVodPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        player.setNetworkTimeout(5000);
        player.setMaxBufferDuration(800);
        assertTrue(nativeLog().containsAll(List.of("setVideoScalingMode 1", "setTimeout 5000", "setMaxBufferDuration 800")));
        assertEquals(800, player.getBufferingPosition());
        assertEquals(640, player.getVideoWidth());
        assertEquals(360, player.getVideoHeight());
        assertEquals("3.0.0", AliyunVodPlayer.getSDKVersion());

        player.disableNativeLog();
        int logged = nativeLog().size();
        player.setNetworkTimeout(6000);
        assertEquals(logged, nativeLog().size());
        player.release();
    }

    @Test
    public void playingCacheOnlyWhereTheRulesAllowAndNeverForALocalSource() throws Exception {
        AliyunVodPlayer player = prepared("FD");
        player.setPlayingCache(true, "cache", 300, 100);
        player.setPlayingCache(true, "cache", 1, 100);
        player.release();

        File file = folder.newFile("clip.mp4");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
        events.clear();
        player = newPlayer();
        player.prepareAsync(new AliyunLocalSource.AliyunLocalSourceBuilder().setSource(file.getPath()).build());
        Await.until(() -> events.contains("prepared"));
        player.setPlayingCache(true, "cache", 300, 100);
        assertEquals(List.of("setPlayingCache true cache 300 100", "setPlayingCache false cache 1 100",
                "setPlayingCache false cache 300 100"), nativeLog().stream()
                .filter(msg -> msg.startsWith("setPlayingCache")).collect(Collectors.toList()));
        player.release();
    }

    @Test
    public void debugInfoAndBufferingUpdates() throws Exception {
        AliyunVodPlayer player = playing("FD");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(events.toString(), events.contains("buffering 100"));
        player.pause();
        Thread.sleep(100); // the core pauses on its own thread
        Map<String, String> debug = player.getAllDebugInfo();
        assertEquals(Set.of("dec-fps", "out-fps", "plybk-rate", "create_player", "open-url", "find-stream",
                "open-stream", "select-v", "select_a", "v-dec", "a-dec", "vcache-dur", "acache-dur",
                "vcache-bytes", "acache-bytes", "vcache-pkts", "acache-pkts"), debug.keySet());
        long ahead = player.getBufferingPosition() - player.getCurrentPosition();
        assertEquals(ahead >= 1000 ? String.format("%.2f sec", ahead / 1000f) : ahead + " msec", debug.get("vcache-dur"));
        assertEquals("0 B", debug.get("vcache-bytes"));
        player.release();
    }
}
