package com.aliyun.vodplayer.media;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import com.aliyun.vodplayer.Await;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalPlaybackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();

    private AliyunVodPlayer newPlayer() {
        AliyunVodPlayer player = new AliyunVodPlayer(RuntimeEnvironment.getApplication());
        player.setOnPreparedListener(() -> events.add("prepared"));
        player.setOnFirstFrameStartListener(() -> events.add("firstFrame"));
        player.setOnCompletionListener(() -> events.add("completion"));
        player.setOnErrorListener((code, extra, msg) -> events.add("error " + code));
        return player;
    }

    private static void register(String source, String duration) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
    }

    @Test
    public void localFilePlaysToCompletion() throws Exception {
        File file = folder.newFile("clip.mp4");
        register(file.getPath(), "300");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Harbour");
        AliyunVodPlayer player = newPlayer();

        player.prepareAsync(new AliyunLocalSource.AliyunLocalSourceBuilder().setSource(file.getPath()).build());
        Await.until(() -> events.contains("prepared"));
        assertEquals("Harbour", player.getMediaInfo().getTitle());
        assertEquals(300, player.getMediaInfo().getDuration());

        player.start();
        Await.until(() -> events.contains("completion"));
        assertEquals(List.of("prepared", "firstFrame", "completion"), events);
        assertEquals(300, player.getDuration());
        assertEquals(player.getDuration(), player.getCurrentPosition());
        player.release();
    }

    @Test
    public void urlTakesItsTitleFromTheLastPathSegment() {
        String url = "https://media.vodplayer.test/videos/sunrise.mp4?token=1";
        register(url, "200");
        AliyunVodPlayer player = newPlayer();

        player.prepareAsync(new AliyunLocalSource.AliyunLocalSourceBuilder().setSource(url).build());
        Await.until(() -> events.contains("prepared"));
        assertEquals("sunrise.mp4", player.getMediaInfo().getTitle());
        player.start();
        Await.until(() -> events.contains("completion"));
        player.release();
    }

    @Test
    public void emptyPathIsReportedAndTheNextPrepareWorks() throws Exception {
        AliyunVodPlayer player = newPlayer();

        player.prepareAsync(new AliyunLocalSource.AliyunLocalSourceBuilder().setSource("").build());
        Await.until(() -> !events.isEmpty());
        assertEquals(List.of("error " + AliyunErrorCode.ALIVC_ERROR_NO_INPUTFILE.getCode()), events);

        File file = folder.newFile("next.mp4");
        register(file.getPath(), "100");
        player.prepareAsync(new AliyunLocalSource.AliyunLocalSourceBuilder().setSource(file.getPath()).build());
        Await.until(() -> events.contains("prepared"));
        player.release();
    }
}
