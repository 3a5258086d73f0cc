package com.aliyun.vodplayer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.vodplayer.Await;
import com.aliyun.vodplayer.CloudFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class OnlinePlaybackTest extends CloudFixture {
    private final List<String> events = new ArrayList<>();

    private AliyunVodPlayer newPlayer() {
        AliyunVodPlayer player = new AliyunVodPlayer(RuntimeEnvironment.getApplication());
        player.enableNativeLog();
        player.setOnPreparedListener(() -> events.add("prepared"));
        player.setOnFirstFrameStartListener(() -> events.add("firstFrame"));
        player.setOnErrorListener((code, extra, msg) -> events.add("error " + code + " " + msg));
        return player;
    }

    /** The last prepare the native player was given. */
    private static String lastPrepare() {
        return nativeLog().stream().filter(msg -> msg.startsWith("prepare ")).reduce((a, b) -> b).orElse("");
    }

    private String playVid(String quality, boolean force) throws Exception {
        events.clear();
        AliyunVodPlayer player = newPlayer();
        player.prepareAsync(vidSource("v-harbour", quality, force));
        Await.until(() -> !events.isEmpty());
        String result = events.get(0).equals("prepared") ? player.getCurrentQuality() + " " + lastPrepare() : events.get(0);
        player.release();
        return result;
    }

    @Test
    public void vidSourcePlaysTheAskedQualityTheNearestOrOnlyTheForcedOne() throws Exception {
        String url = cloud.streamUrl("v-harbour", 2);
        String asked = playVid("SD", false);
        assertTrue(asked, asked.startsWith("SD prepare " + url + " start=0 key="));
        assertFalse(asked, asked.contains("key=null"));
        assertTrue(playVid("LD", false).startsWith("FD prepare " + cloud.streamUrl("v-harbour", 0) + " start=0 key=null"));
        assertTrue(playVid("HD", true).startsWith("HD prepare " + cloud.streamUrl("v-harbour", 3)));
        assertEquals("error " + AliyunErrorCode.ALIVC_ERROR_NO_INPUTFILE.getCode() + " "
                + AliyunErrorCode.ALIVC_ERROR_NO_INPUTFILE.getDescription(), playVid("LD", true));
    }

    @Test
    public void vidSourceMediaInfoHoldsEachQualityWithItsSize() throws Exception {
        AliyunVodPlayer player = newPlayer();
        player.prepareAsync(vidSource("v-harbour", "FD", false));
        Await.until(() -> events.contains("prepared"));
        AliyunMediaInfo info = player.getMediaInfo();
        assertEquals(List.of("FD", "SD", "HD"), info.getQualities());
        assertEquals(400000, info.getSize("FD"));
        assertEquals(800000, info.getSize("SD"));
        assertEquals(600000, info.getSize("HD"));
        assertEquals(1500, info.getDuration());
        player.release();
    }

    @Test
    public void playAuthPlaysWithItsVideoMeta() throws Exception {
        AliyunVodPlayer player = newPlayer();
        player.prepareAsync(new AliyunPlayAuth.AliyunPlayAuthBuilder().setPlayAuth(cloud.playAuth("v-glacier"))
                .setQuality("HD").build());
        Await.until(() -> events.contains("prepared"));
        AliyunMediaInfo info = player.getMediaInfo();
        assertEquals("Glacier walk", info.getTitle());
        assertEquals("Normal", info.getStatus());
        assertEquals("v-glacier", info.getVideoId());
        assertEquals("https://media.vodplayer.test/v-glacier/cover.jpg", info.getPostUrl());
        assertEquals(1200000, info.getSize("HD"));
        assertEquals("HD", player.getCurrentQuality());
        assertTrue(lastPrepare().startsWith("prepare " + cloud.streamUrl("v-glacier", 1)));
        player.release();
    }

    @Test
    public void wrongSecretIsARequestErrorWithTheServiceMessage() throws Exception {
        CloudStandIn.Credentials credentials = cloud.issue("v-harbour");
        AliyunVodPlayer player = newPlayer();
        player.prepareAsync(new AliyunVidSource.AliyunVidSourceBuilder().setVid("v-harbour")
                .setAcId(credentials.accessKeyId).setAcKey("not-the-secret").setStsToken(credentials.securityToken)
                .setAuthInfo(credentials.authInfo).setDomain(cloud.playDomain()).setDomainRegion(cloud.region()).build());
        Await.until(() -> !events.isEmpty());
        assertEquals(List.of("error " + AliyunErrorCode.ALIVC_ERR_REQUEST_ERROR.getCode()
                + " SignatureDoesNotMatch: the request signature does not match"), events);
    }

    @Test
    public void playAuthThatIsNotBase64JsonIsADataError() {
        AliyunVodPlayer player = newPlayer();
        player.prepareAsync(new AliyunPlayAuth.AliyunPlayAuthBuilder().setPlayAuth("%% not an auth %%").build());
        Await.until(() -> !events.isEmpty());
        assertEquals(List.of("error " + AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode() + " "
                + AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription()), events);
    }

    @Test
    public void playbackReportsArriveWithTheirEventCodes() throws Exception {
        AliyunVodPlayer player = newPlayer();
        player.prepareAsync(vidSource("v-harbour", "FD", false));
        Await.until(() -> events.contains("prepared"));
        player.start();
        Await.until(() -> events.contains("firstFrame"));
        player.stop();
        Await.until(() -> codes().contains("2002"));
        // prepare: video time and load cost; first frame: decoder cost; stop: progress
        assertTrue(codes().toString(), codes().containsAll(List.of("2003", "2010", "9002")));
        Map<String, String> report = cloud.reports().stream().filter(r -> "2003".equals(r.get("e"))).findFirst().get();
        assertEquals(cloud.streamUrl("v-harbour", 0), report.get("vu"));
        assertEquals("FD", report.get("de"));
        player.release();
    }

    @Test
    public void reportsAfterAQualitySwitchCarryTheNewStreamsLabels() throws Exception {
        AliyunVodPlayer player = newPlayer();
        player.prepareAsync(vidSource("v-harbour", "FD", false));
        Await.until(() -> events.contains("prepared"));
        player.start();
        Await.until(() -> events.contains("firstFrame"));
        player.changeQuality("HD");
        // the old stream's closing progress report, then the new stream's up to its first frame
        Await.until(() -> {
            List<String> codes = codes(); // reports still arrive while this reads them
            return codes.contains("2002") && codes.subList(codes.indexOf("2002"), codes.size()).contains("9002");
        });
        List<Map<String, String>> reports = new ArrayList<>(cloud.reports());
        for (Map<String, String> report : reports.subList(codes().indexOf("2002") + 1, reports.size())) {
            assertEquals(report.toString(), "HD", report.get("de"));
            assertEquals(report.toString(), cloud.streamUrl("v-harbour", 3), report.get("vu"));
        }
        player.release();
    }

    private List<String> codes() {
        return cloud.reports().stream().map(report -> report.get("e")).collect(Collectors.toList());
    }
}
