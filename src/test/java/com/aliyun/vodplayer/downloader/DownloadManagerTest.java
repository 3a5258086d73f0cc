/*
 * Exercises AliyunDownloadManager end to end against the cloud from CloudFixture. setUp clears the
 * manager singleton and installs a listener that turns every callback into a short string in
 * events and keeps the callback's media info in last. Each test can therefore assert the exact
 * callback order and act on the latest info. configure points the manager at a temporary download
 * dir and allows one download at a time. Sources come from owner credentials (dataSource) or a
 * play auth (playAuth), and refresh hands the manager a new play auth when asked. Await.until runs
 * callbacks until the expected event appears.
 */
package com.aliyun.vodplayer.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.vodplayer.Await;
import com.aliyun.vodplayer.CloudFixture;
import com.aliyun.vodplayer.media.AliyunDataSource;
import com.aliyun.vodplayer.media.AliyunErrorCode;
import com.aliyun.vodplayer.media.AliyunPlayAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest extends CloudFixture {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Recreated in setUp for every test, so no queue or config leaks between tests.
     */
    private AliyunDownloadManager manager;
    private File dir;
    /**
     * Callbacks in arrival order, as strings such as wait, start, progress 40, index 2, or error
     * followed by the code.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Collects every onPrepared list and keeps growing across prepare calls until a test clears
     * it.
     */
    private final List<AliyunDownloadMediaInfo> prepared = new ArrayList<>();
    /**
     * Info from the latest per-media callback; tests pass it to stop and remove as the download's
     * handle.
     */
    private AliyunDownloadMediaInfo last;
    /**
     * Passed to startDownloadMedia for play auth downloads. Each call gets a new play auth from
     * the cloud for the same vid, quality, format and encryption, ignoring title. A failure
     * becomes an AssertionError, so the test fails instead of the download stalling.
     */
    private final AliyunRefreshPlayAuthCallback refresh = (vid, quality, format, title, encrypted) -> {
        try {
            return playAuth(vid, quality, format, encrypted);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    };

    @Before
    public void setUp() throws Exception {
        // each test starts as a fresh app process, with no manager yet
        Field instance = AliyunDownloadManager.class.getDeclaredField("instance");
        // Lets the reflective write go through whatever the field's declared access is.
        instance.setAccessible(true);
        // The target is null because the field is static; the next getInstance then builds a new
        // manager.
        instance.set(null, null);
        manager = AliyunDownloadManager.getInstance(RuntimeEnvironment.getApplication());
        manager.setDownloadInfoListener(new AliyunDownloadInfoListener() {
            public void onPrepared(List<AliyunDownloadMediaInfo> infos) {
                prepared.addAll(infos);
                events.add("prepared");
            }

            public void onStart(AliyunDownloadMediaInfo info) {
                record(info, "start");
            }

            public void onProgress(AliyunDownloadMediaInfo info, int percent) {
                record(info, "progress " + percent);
            }

            public void onStop(AliyunDownloadMediaInfo info) {
                record(info, "stop");
            }

            public void onCompletion(AliyunDownloadMediaInfo info) {
                record(info, "completion");
            }

            public void onError(AliyunDownloadMediaInfo info, int code, String msg) {
                record(info, "error " + code);
            }

            public void onWait(AliyunDownloadMediaInfo info) {
                record(info, "wait");
            }

            public void onM3u8IndexUpdate(AliyunDownloadMediaInfo info, int index) {
                record(info, "index " + index);
            }
        });
        // Only a path here; the directory itself appears once configure sets it, as the first test
        // checks.
        dir = new File(folder.getRoot(), "downloads/videos");
    }

    private void record(AliyunDownloadMediaInfo info, String event) {
        last = info;
        events.add(event);
    }

    /**
     * When secretImage is true, a three-byte file is written at the secret image path; when false,
     * the path points at nothing, and an encrypted play auth download then fails with
     * ALIVC_ERR_DOWNLOAD_NO_ENCRYPT_FILE. maxNums 1 runs one download at a time, which the
     * ordering tests rely on.
     */
    private void configure(boolean secretImage) throws Exception {
        AliyunDownloadConfig config = new AliyunDownloadConfig();
        config.setDownloadDir(dir.getPath());
        File image = new File(folder.getRoot(), "secret.png");
        if (secretImage) {
            Files.write(image.toPath(), new byte[]{1, 2, 3});
        }
        config.setSecretImagePath(image.getPath());
        config.setMaxNums(1);
        manager.setDownloadConfig(config);
    }

    /**
     * Takes the owner credentials for vid from the cloud: access key id, secret and play key.
     */
    private AliyunDataSource dataSource(String vid, String quality, String format) throws Exception {
        JSONObject owner = cloud.owner(vid);
        return new AliyunDataSource.AliyunDataSourceBuilder(RuntimeEnvironment.getApplication()).setVideoId(vid)
                .setAccessKeyId(owner.getString("accessKeyId")).setAccessKeySecret(owner.getString("accessKeySecret"))
                .setPlayKey(owner.getString("playKey")).setQuality(quality).setFormat(format).build();
    }

    /**
     * The boolean becomes the 1 or 0 that setIsEncripted takes.
     */
    private AliyunPlayAuth playAuth(String vid, String quality, String format, boolean encrypted) throws Exception {
        return new AliyunPlayAuth.AliyunPlayAuthBuilder().setPlayAuth(cloud.playAuth(vid)).setQuality(quality)
                .setFormat(format).setIsEncripted(encrypted ? 1 : 0).build();
    }

    /**
     * Joins quality, format, size, duration, encryption flag, title and file name, so one string
     * compares a whole stream; the file name is vid_quality_format.mp4 even for an m3u8 stream.
     */
    private static String describe(AliyunDownloadMediaInfo info) {
        return info.getQuality() + " " + info.getFormat() + " " + info.getSize() + " " + info.getDuration()
                + " " + info.isEncripted() + " " + info.getTitle() + " " + new File(info.getSavePath()).getName();
    }

    private List<String> unfinished() {
        // Sorting makes the manager's own list order irrelevant; each entry reads like "SD mp4
        // Stop".
        return manager.getUnfinishedDownload().stream().map(i -> i.getQuality() + " " + i.getFormat() + " " + i.getStatus())
                .sorted().collect(Collectors.toList());
    }

    @Test
    public void configCreatesTheDirectoryAndPrepareBeforeItIsAnInvalidSavePath() throws Exception {
        // There is no config yet; the error arrives before prepareDownloadMedia returns, so events
        // is checked without waiting.
        manager.prepareDownloadMedia(dataSource("v-harbour", "FD", "mp4"));
        assertEquals(List.of("error " + AliyunErrorCode.ALIVC_ERR_DOWNLOAD_INVALID_SAVE_PATH.getCode()), events);
        configure(false);
        assertTrue(dir.isDirectory());
    }

    @Test
    public void prepareListsTheStreamsTheDownloadModeAllows() throws Exception {
        configure(false);
        // v-archive is refused with ALIVC_ERR_DOWNLOAD_NO_PERMISSION, and nothing is prepared.
        manager.prepareDownloadMedia(dataSource("v-archive", "FD", "mp4"));
        Await.until(() -> !events.isEmpty());
        assertEquals(List.of("error " + AliyunErrorCode.ALIVC_ERR_DOWNLOAD_NO_PERMISSION.getCode()), events);

        manager.prepareDownloadMedia(dataSource("v-harbour", "FD", "mp4"));
        Await.until(() -> events.contains("prepared"));
        // A prepare reports every stream of the video, not only the requested FD, in the order FD,
        // SD, HD m3u8; the last test's prepared.get(1) relies on SD being second.
        assertEquals(List.of("FD mp4 400000 1500 0 Harbour at dawn v-harbour_FD_mp4.mp4",
                "SD mp4 800000 1500 0 Harbour at dawn v-harbour_SD_mp4.mp4",
                "HD m3u8 600000 1500 0 Harbour at dawn v-harbour_HD_m3u8.mp4"),
                prepared.stream().map(DownloadManagerTest::describe).collect(Collectors.toList()));
        assertEquals("https://media.vodplayer.test/v-harbour/cover.jpg", prepared.get(0).getCoverUrl());
        // Prepared streams are already listed as unfinished, with status Prepare.
        assertEquals(List.of("FD mp4 Prepare", "HD m3u8 Prepare", "SD mp4 Prepare"), unfinished());

        prepared.clear();
        events.clear();
        manager.prepareDownloadMedia(dataSource("v-glacier", "HD", "mp4"));
        Await.until(() -> events.contains("prepared"));
        // The 1 in each line is the encryption flag of v-glacier's streams.
        assertEquals(List.of("HD mp4 1200000 1200 1 Glacier walk v-glacier_HD_mp4.mp4",
                "SD m3u8 450000 1200 1 Glacier walk v-glacier_SD_m3u8.mp4"),
                prepared.stream().map(DownloadManagerTest::describe).collect(Collectors.toList()));

        prepared.clear();
        events.clear();
        // The same video prepared by play auth yields three streams, where the data source gave
        // two.
        manager.prepareDownloadMedia(playAuth("v-glacier", "HD", "mp4", true));
        Await.until(() -> events.contains("prepared"));
        assertEquals(3, prepared.size());
        assertEquals("Glacier walk", prepared.get(0).getTitle());
    }

    @Test
    public void downloadByDataSourceSavesTheStreamBytes() throws Exception {
        configure(false);
        // A return of 0 means the download was accepted; everything else arrives through
        // callbacks.
        assertEquals(0, manager.startDownloadMedia(dataSource("v-harbour", "FD", "mp4")));
        Await.until(() -> events.contains("completion"));
        // "progress 37" minus its nine-character prefix, the word progress and a space, parses to
        // 37.
        List<Integer> progress = events.stream().filter(e -> e.startsWith("progress "))
                .map(e -> Integer.parseInt(e.substring(9))).collect(Collectors.toList());
        assertEquals("wait", events.get(0));
        assertEquals("start", events.get(1));
        assertTrue(progress.size() > 1);
        // A list equal to its sorted copy never goes down.
        assertEquals(progress.stream().sorted().collect(Collectors.toList()), progress);
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        assertEquals(AliyunDownloadMediaInfo.Status.Complete, last.getStatus());
        // The FD stream's saved bytes must equal what the cloud serves for 0.mp4.
        assertArrayEquals(cloud.content("/v-harbour/0.mp4"), Files.readAllBytes(new File(last.getSavePath()).toPath()));
        // A completed download drops out of the unfinished list.
        assertEquals(List.of(), unfinished());
    }

    @Test
    public void m3u8SavesItsPlaylistAndSegments() throws Exception {
        configure(false);
        manager.startDownloadMedia(dataSource("v-harbour", "HD", "m3u8"));
        Await.until(() -> events.contains("completion"));
        assertTrue(events.containsAll(List.of("index 1", "index 2", "index 3")));
        // The saved path is the playlist itself, and it names its segments inside a directory
        // called v-harbour_HD_m3u8 within dir.
        File playlist = new File(last.getSavePath());
        assertTrue(new String(Files.readAllBytes(playlist.toPath())).contains("v-harbour_HD_m3u8/seg0.ts"));
        assertArrayEquals(cloud.content("/v-harbour/3/seg2.ts"),
                Files.readAllBytes(new File(dir, "v-harbour_HD_m3u8/seg2.ts").toPath()));
    }

    @Test
    public void withMaxNumsOneTheSecondDownloadWaitsForTheFirst() throws Exception {
        configure(false);
        manager.startDownloadMedia(dataSource("v-harbour", "SD", "mp4"));
        manager.startDownloadMedia(dataSource("v-harbour", "FD", "mp4"));
        // Both starts report wait at once, before either has begun.
        assertEquals(List.of("wait", "wait"), events);
        Await.until(() -> Collections.frequency(events, "completion") == 2);
        // With maxNums 1, the first completion comes before the second start; events.toString
        // serves as the failure message, showing the whole sequence.
        assertTrue(events.toString(), events.indexOf("completion") < events.lastIndexOf("start"));
        // SD and FD land in separate files, each holding its own stream's content.
        assertArrayEquals(cloud.content("/v-harbour/1.mp4"), Files.readAllBytes(new File(dir, "v-harbour_SD_mp4.mp4").toPath()));
        assertArrayEquals(cloud.content("/v-harbour/0.mp4"), Files.readAllBytes(new File(dir, "v-harbour_FD_mp4.mp4").toPath()));
    }

    @Test
    public void downloadByPlayAuthTakesAFreshAuthAndNeedsTheSecretImage() throws Exception {
        configure(false);
        manager.startDownloadMedia(playAuth("v-glacier", "HD", "mp4", true), refresh);
        Await.until(() -> events.stream().anyMatch(e -> e.startsWith("error")));
        // Without the secret image file, the encrypted play auth download ends in
        // ALIVC_ERR_DOWNLOAD_NO_ENCRYPT_FILE, checked as the last event.
        assertEquals("error " + AliyunErrorCode.ALIVC_ERR_DOWNLOAD_NO_ENCRYPT_FILE.getCode(), events.get(events.size() - 1));

        // Writing the image and setting the config again lets the same download complete.
        configure(true);
        events.clear();
        manager.startDownloadMedia(playAuth("v-glacier", "HD", "mp4", true), refresh);
        Await.until(() -> events.contains("completion"));
        assertArrayEquals(cloud.content("/v-glacier/1.mp4"), Files.readAllBytes(new File(last.getSavePath()).toPath()));
    }

    @Test
    public void aGoodConfigAfterARejectedOneLetsAPlayAuthDownloadStart() throws Exception {
        AliyunDownloadConfig rejected = new AliyunDownloadConfig();
        // folder.newFile makes plain a regular file, so plain/videos cannot be created and the
        // manager rejects this config.
        rejected.setDownloadDir(new File(folder.newFile("plain"), "videos").getPath());
        manager.setDownloadConfig(rejected);
        configure(false);
        // The later good config replaces the rejected one, and a play auth start is accepted with
        // 0.
        assertEquals(0, manager.startDownloadMedia(playAuth("v-harbour", "FD", "mp4", false), refresh));
        Await.until(() -> events.contains("completion"));
    }

    @Test
    public void aPlayAuthDownloadStartedAgainIsListedOnce() throws Exception {
        configure(false);
        manager.startDownloadMedia(playAuth("v-harbour", "SD", "mp4", false), refresh);
        Await.until(() -> events.stream().anyMatch(e -> e.startsWith("progress")));
        // Stops once bytes are flowing, using the info from the progress callback.
        manager.stopDownloadMedia(last);
        Await.until(() -> events.contains("stop"));
        manager.startDownloadMedia(playAuth("v-harbour", "SD", "mp4", false), refresh);
        // Restarting the same play auth download reuses its entry instead of adding a second.
        assertEquals(1, manager.getDownloadingMedias().size());
        Await.until(() -> events.contains("completion"));
        manager.removeDownloadMedia(last);
        assertEquals(List.of(), manager.getDownloadingMedias());
        // removeDownloadMedia deletes the saved file as well as the entry.
        assertFalse(new File(last.getSavePath()).exists());
    }

    @Test
    public void aQualityOrFormatTheVideoLacksIsNoMatch() throws Exception {
        configure(false);
        // LD is not among v-harbour's streams, so after wait the download fails with
        // ALIVC_ERR_DOWNLOAD_NO_MATCH.
        manager.startDownloadMedia(dataSource("v-harbour", "LD", "mp4"));
        Await.until(() -> events.stream().anyMatch(e -> e.startsWith("error")));
        assertEquals(List.of("wait", "error " + AliyunErrorCode.ALIVC_ERR_DOWNLOAD_NO_MATCH.getCode()), events);
    }

    @Test
    public void stopKeepsTheMediaUnfinishedAndRemoveDeletesIt() throws Exception {
        configure(false);
        manager.startDownloadMedia(dataSource("v-harbour", "SD", "mp4"));
        Await.until(() -> events.stream().anyMatch(e -> e.startsWith("progress")));
        AliyunDownloadMediaInfo info = last;
        manager.stopDownloadMedia(info);
        Await.until(() -> events.contains("stop"));
        assertFalse(events.contains("completion"));
        // A stopped download stays unfinished with status Stop and stays listed, and its partial
        // file remains on disk.
        assertEquals(List.of("SD mp4 Stop"), unfinished());
        assertEquals(List.of(info), manager.getDownloadingMedias());
        File file = new File(info.getSavePath());
        assertTrue(file.exists());

        // Removal clears it from both lists and deletes the file.
        manager.removeDownloadMedia(info);
        assertFalse(file.exists());
        assertEquals(List.of(), unfinished());
        assertEquals(List.of(), manager.getDownloadingMedias());
    }

    @Test
    public void aDownloadStoppedWhileItsSourceResolvesNeverStarts() throws Exception {
        configure(false);
        // Lets the test thread go on only after the callback has issued the stop.
        CountDownLatch stopped = new CountDownLatch(1);
        // This refresh callback stops the download before returning the auth, so the stop lands
        // while the source is still being resolved.
        manager.startDownloadMedia(playAuth("v-harbour", "SD", "mp4", false), (vid, quality, format, title, encrypted) -> {
            manager.stopDownloadMedia(last); // while the task resolves its source
            stopped.countDown();
            return refresh.refreshPlayAuth(vid, quality, format, title, encrypted);
        });
        stopped.await();
        // with one thread the next download runs once the stopped one has ended
        manager.startDownloadMedia(dataSource("v-harbour", "FD", "mp4"));
        Await.until(() -> events.contains("completion"));
        // The stopped SD download never wrote its file, while FD, queued behind it, completed.
        assertFalse(new File(dir, "v-harbour_SD_mp4.mp4").exists());
    }

    @Test
    public void stopWithThePreparedInfoStopsTheRunningDownload() throws Exception {
        configure(false);
        // The prepare supplies info objects separate from the ones the running download reports.
        manager.prepareDownloadMedia(dataSource("v-harbour", "SD", "mp4"));
        Await.until(() -> events.contains("prepared"));
        manager.startDownloadMedia(dataSource("v-harbour", "SD", "mp4"));
        Await.until(() -> events.stream().anyMatch(e -> e.startsWith("progress")));
        // prepared.get(1) is the SD stream, second in the order asserted in
        // prepareListsTheStreamsTheDownloadModeAllows; stopping with it halts the running SD
        // download.
        manager.stopDownloadMedia(prepared.get(1));
        // With one download at a time, FD can complete only after SD has stopped.
        manager.startDownloadMedia(dataSource("v-harbour", "FD", "mp4"));
        Await.until(() -> events.contains("completion"));
        // SD stays listed as stopped; the list is also the failure message.
        assertTrue(unfinished().toString(), unfinished().contains("SD mp4 Stop"));
    }
}
