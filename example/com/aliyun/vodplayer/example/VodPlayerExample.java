/*
 * Drives the library end to end under Robolectric. run starts CloudStandIn and registers its
 * media, then plays VID and downloads one of its streams, in that order, and stops the cloud in a
 * finally block. Each phase hands the library listeners that print what they receive and set an
 * AtomicBoolean. waitFor then pumps the main looper until that flag is set. play authenticates
 * with STS credentials issued for the vid, while download uses the owning account's AccessKey pair
 * and playKey.
 */
package com.aliyun.vodplayer.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.aliyun.vodplayer.downloader.AliyunDownloadConfig;
import com.aliyun.vodplayer.downloader.AliyunDownloadInfoListener;
import com.aliyun.vodplayer.downloader.AliyunDownloadManager;
import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;
import com.aliyun.vodplayer.media.AliyunDataSource;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.media.AliyunVidSource;
import com.aliyun.vodplayer.media.AliyunVodPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.CloudStandIn;

/**
 * Plays a catalog video by vid to the end and downloads one of its streams, printing what the
 * library reports. Robolectric is the Android host; the cloud is its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VodPlayerExample {
    /**
     * The single catalog id used by both phases; CloudStandIn.issue and owner are both asked about
     * it.
     */
    private static final String VID = "v-harbour";

    @Test
    public void run() throws Exception {
        CloudStandIn cloud = CloudStandIn.start();
        cloud.registerMedia();
        // Once inside this block, stop runs whether play or download returns or throws.
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Playback reaches its end or an error before the download begins, because each phase
            // blocks in waitFor.
            play(context, cloud);
            download(context, cloud);
        } finally {
            cloud.stop();
        }
    }

    private static void play(Context context, CloudStandIn cloud) throws Exception {
        // Credentials are issued for VID on each run; their four parts feed acId, acKey, stsToken
        // and authInfo.
        CloudStandIn.Credentials credentials = cloud.issue(VID);
        // Asks for quality SD on the cloud's play domain and region; fourceQuality keeps the
        // builder default of false.
        AliyunVidSource source = new AliyunVidSource.AliyunVidSourceBuilder().setVid(VID)
                .setAcId(credentials.accessKeyId).setAcKey(credentials.accessKeySecret)
                .setStsToken(credentials.securityToken).setAuthInfo(credentials.authInfo)
                .setDomain(cloud.playDomain()).setDomainRegion(cloud.region()).setQuality("SD").build();

        AliyunVodPlayer player = new AliyunVodPlayer(context);
        // Set by either the completion or the error listener; waitFor below spins until one of
        // them fires.
        AtomicBoolean done = new AtomicBoolean();
        // Playback begins only from here: start is called after the qualities, sizes and duration
        // are printed, so without onPrepared the player never starts.
        player.setOnPreparedListener(() -> {
            System.out.println("onPrepared, quality " + player.getCurrentQuality());
            AliyunMediaInfo info = player.getMediaInfo();
            for (String quality : info.getQualities()) {
                System.out.println("  " + quality + ": " + info.getSize(quality) + " bytes");
            }
            System.out.println("  duration " + info.getDuration() + " ms");
            player.start();
        });
        player.setOnFirstFrameStartListener(() -> System.out.println("onFirstFrameStart"));
        player.setOnCompletionListener(() -> {
            System.out.println("onCompletion at " + player.getCurrentPosition() + " ms");
            done.set(true);
        });
        player.setOnStoppedListner(() -> System.out.println("onStopped"));
        // An error also ends the wait, so a failed play still reaches release and the download
        // phase.
        player.setOnErrorListener((code, extra, msg) -> {
            System.out.println("onError " + code + " " + msg);
            done.set(true);
        });
        // Returns at once; the listeners above run later, on the main looper that waitFor drives.
        player.prepareAsync(source);
        waitFor(done);
        // Reached only after completion or error has set done.
        player.release();
    }

    private static void download(Context context, CloudStandIn cloud) throws Exception {
        AliyunDownloadConfig config = new AliyunDownloadConfig();
        // Relative to the working directory, and made absolute before it goes into the config.
        config.setDownloadDir(new File("target/example-downloads").getAbsolutePath());
        config.setSecretImagePath(new File("target/example-downloads/secret.png").getAbsolutePath());
        // One download at a time.
        config.setMaxNums(1);
        // The manager comes from getInstance with the application context and gets this config
        // before the listener and any request.
        AliyunDownloadManager manager = AliyunDownloadManager.getInstance(context);
        manager.setDownloadConfig(config);

        // Reused for two waits: one for the prepare step and one for the download itself.
        AtomicBoolean done = new AtomicBoolean();
        manager.setDownloadInfoListener(new AliyunDownloadInfoListener() {
            // Setting done here lets the first waitFor, after prepareDownloadMedia, return.
            public void onPrepared(List<AliyunDownloadMediaInfo> infos) {
                for (AliyunDownloadMediaInfo info : infos) {
                    System.out.println("onPrepared " + info.getQuality() + " " + info.getFormat() + " " + info.getSize());
                }
                done.set(true);
            }

            public void onWait(AliyunDownloadMediaInfo info) {
                System.out.println("onWait " + info.getQuality() + " " + info.getFormat());
            }

            public void onStart(AliyunDownloadMediaInfo info) {
                System.out.println("onStart");
            }

            public void onProgress(AliyunDownloadMediaInfo info, int percent) {
                System.out.println("onProgress " + percent + "%");
            }

            public void onM3u8IndexUpdate(AliyunDownloadMediaInfo info, int index) {
                System.out.println("onM3u8IndexUpdate " + index);
            }

            public void onStop(AliyunDownloadMediaInfo info) {
                System.out.println("onStop");
            }

            // Prints the length of the file now at the save path, then ends the second wait.
            public void onCompletion(AliyunDownloadMediaInfo info) {
                File file = new File(info.getSavePath());
                System.out.println("onCompletion " + file.getPath() + ", " + file.length() + " bytes");
                done.set(true);
            }

            // Ends whichever wait is pending, prepare or download.
            public void onError(AliyunDownloadMediaInfo info, int code, String msg) {
                System.out.println("onError " + code + " " + msg);
                done.set(true);
            }
        });

        // The account that owns VID supplies accessKeyId, accessKeySecret and playKey as JSON
        // members; getString throws JSONException if one is absent.
        JSONObject account = cloud.owner(VID);
        // Names the FD quality in mp4 format as the stream to fetch.
        AliyunDataSource source = new AliyunDataSource.AliyunDataSourceBuilder(context).setVideoId(VID)
                .setAccessKeyId(account.getString("accessKeyId")).setAccessKeySecret(account.getString("accessKeySecret"))
                .setPlayKey(account.getString("playKey")).setQuality("FD").setFormat("mp4").build();
        // Prepare and start take the same source object, in this order, and each is followed by
        // its own wait.
        manager.prepareDownloadMedia(source);
        waitFor(done);
        // Without this reset the second waitFor would return at once, since the flag is still true
        // from onPrepared.
        done.set(false);
        manager.startDownloadMedia(source);
        waitFor(done);
    }

    /** Callbacks arrive on the main looper, which Robolectric runs when asked. */
    private static void waitFor(AtomicBoolean done) throws InterruptedException {
        // Each pass runs everything queued on the main looper, then sleeps 10 ms so work on other
        // threads can post more callbacks.
        while (!done.get()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
