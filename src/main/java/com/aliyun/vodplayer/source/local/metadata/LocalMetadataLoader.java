/*
 * Builds a LocalMediaInfo for an AliyunLocalSource and reports it through the CallbackFlow
 * listener. A source naming an existing file is read with MediaMetadataRetriever. Any other
 * non-empty source is treated as a network address; if no title is supplied, the title comes from
 * the last path segment. Both paths set url to the source string and format to "mp4" before
 * posting.
 */
package com.aliyun.vodplayer.source.local.metadata;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.aliyun.vodplayer.flow.CallbackFlow;
import com.aliyun.vodplayer.media.AliyunErrorCode;
import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.engine.flow.local.model.LocalMediaInfo;
import com.aliyun.vodplayer.utils.BitmapUtils;

import java.io.File;

/**
 * 本地数据请求Task.
 * 用于获取本地视频
 */

public class LocalMetadataLoader extends CallbackFlow<LocalMediaInfo> {

    private AliyunLocalSource localSource;

    private LocalMediaInfo mediaInfo;

    public LocalMetadataLoader(AliyunLocalSource localSource, Listener listener) {
        super(listener);
        this.localSource = localSource;
    }

    /**
     * Assumes localSource is not null, since getSource is called on it first.
     */
    @Override
    public void execute() {
        // An empty source is reported as no input file, so the listener always gets an answer.
        if (TextUtils.isEmpty(localSource.getSource())) {
            postError(AliyunErrorCode.ALIVC_ERROR_NO_INPUTFILE.getCode(),
                    AliyunErrorCode.ALIVC_ERROR_NO_INPUTFILE.getDescription());
            return;
        }
        mediaInfo = new LocalMediaInfo();

        File file = new File(localSource.getSource());
        if (file.exists()) {
            //本地地址 通过MediaPlayRetiever拿到信息
            readFileMetadata();

        } else {
            //网络地址
            mediaInfo.coverPath = localSource.getCoverPath();
            mediaInfo.title = localSource.getTitle();

            if (TextUtils.isEmpty(mediaInfo.title)) {
                String netPath = localSource.getSource();

                // The query string is cut before the last segment is taken, e.g.
                // "a/b/clip.mp4?t=1" becomes "a/b/clip.mp4" and then title "clip.mp4"; a source
                // with no '/' keeps the empty title.
                int index = netPath.indexOf('?');
                if (index < 0) {
                    index = netPath.length();
                }

                netPath = netPath.substring(0, index);

                index = netPath.lastIndexOf('/');
                if (index >= 0) {
                    mediaInfo.title = netPath.substring(index + 1, netPath.length());
                }
            }

        }

        mediaInfo.url = localSource.getSource();
        // Set to "mp4" for every source, whatever its extension.
        mediaInfo.format = "mp4";

        postResult(mediaInfo);
    }

    /**
     * Fills duration, height, width, title and cover from the file. Numeric values default to 0
     * when the key is missing or not an integer; Integer.valueOf on null throws, and the exception
     * is caught. The title falls back from the supplied title, to embedded metadata, to the file
     * name. The cover falls back from the supplied path to a frame saved beside the file, named
     * after the title. A RuntimeException, such as setDataSource failing, silently stops the
     * remaining steps and leaves later fields at their defaults; execute still posts the result.
     */
    private void readFileMetadata() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String filePath = localSource.getSource();
            retriever.setDataSource(filePath);
            String durationData = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int duration = 0;
            try {
                duration = Integer.valueOf(durationData);
            } catch (Exception e) {
            }
            mediaInfo.duration = duration;

            String heightData = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            int height = 0;
            if (!TextUtils.isEmpty(heightData)) {
                try {
                    height = Integer.valueOf(heightData);
                } catch (Exception e) {
                }
            }

            mediaInfo.height = height;

            String widthData = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            int width = 0;
            if (!TextUtils.isEmpty(widthData)) {
                try {
                    width = Integer.valueOf(widthData);
                } catch (Exception e) {
                }
            }

            mediaInfo.width = width;

            String title = localSource.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            }

            if (TextUtils.isEmpty(title)) {
                File file = new File(filePath);
                title = file.getName();
            }

            mediaInfo.title = title;

            String cover = localSource.getCoverPath();


            if (TextUtils.isEmpty(cover)) {
                Bitmap coverBmp = retriever.getFrameAtTime();
                if (coverBmp != null) {

                    File file = new File(filePath);
                    cover = BitmapUtils.bitmap2File(coverBmp, mediaInfo.title, file.getParentFile().getAbsolutePath());

                }
            }
            mediaInfo.coverPath = cover;

        } catch (RuntimeException ex) {
        } finally {
            try {
                // Released in finally so the retriever is freed on both success and failure.
                retriever.release();
            } catch (RuntimeException | java.io.IOException ex) {
                // Ignore failures while cleaning up.
            }
        }


    }
}
