/*
 * Runs one media download as a Runnable. It resolves the media's download sources through a
 * DownloadFlow, picks the source that matches the requested vid, quality and format, and drives a
 * DownloadBridge to fetch it. Construction builds an Idle media record and persists it through
 * DownloadDbHelper. run resolves sources from either a play-auth object or a data source, then
 * onMediaReady checks the chosen source, persists it and starts the bridge. The inner bridge
 * listeners update the current record's status and progress and forward each event to the
 * AliyunDownloadInfoListener, which must be set before run. The active flag, cleared by stop,
 * blocks a pending start and later error reports.
 */
package com.aliyun.vodplayer.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.aliyun.vodplayer.engine.download.model.DownloadInfoItem;
import com.aliyun.vodplayer.downloader.AliyunDownloadConfig;
import com.aliyun.vodplayer.downloader.AliyunDownloadInfoListener;
import com.aliyun.vodplayer.downloader.AliyunDownloadManager;
import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;
import com.aliyun.vodplayer.downloader.AliyunRefreshPlayAuthCallback;
import com.aliyun.vodplayer.media.AliyunDataSource;
import com.aliyun.vodplayer.media.AliyunErrorCode;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.utils.VcPlayerLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class DownloadTask implements Runnable {

    private static final String TAG = DownloadTask.class.getSimpleName();

    /**
     * Supplies the download directory, used for the store and for save paths, and the secret image
     * path checked for encrypted media.
     */
    private AliyunDownloadConfig config;
    /**
     * Held weakly so a queued task does not keep the Context alive. If the Context has been
     * collected, a data-source task does nothing.
     */
    private WeakReference<Context> contextRef;
    /**
     * Cleared only by stop and never set back to true. Once false, run and onMediaReady return
     * early and bridge errors are not reported, so a stopped task cannot be restarted.
     */
    private boolean active = true;
    private AliyunDataSource dataSource;
    /**
     * The two constructors set either playAuth or dataSource, never both; run and isSameMedia
     * check playAuth first.
     */
    private AliyunPlayAuth playAuth;
    private DownloadDbHelper store;
    private AliyunDownloadInfoListener listener = null;
    /**
     * Starts as the record created in the constructor and is replaced in onMediaReady by the
     * matched source's media info. getMediaInfo therefore returns different objects before and
     * after the source resolves.
     */
    private AliyunDownloadMediaInfo mediaInfo;
    private DownloadBridge downloadBridge;
    /**
     * Stays null until onMediaReady picks a matching source.
     */
    private DownloadInfoItem currentRecord;                         //当前那任务信息
    /**
     * Static, so all tasks share one main-thread Handler. Listener calls that begin off the main
     * thread are posted through it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private AliyunRefreshPlayAuthCallback refreshCallback;

    private DownloadBridge.ErrorListener innerErrorListener = new DownloadBridge.ErrorListener() {
        @Override
        public void onError(String url, int errorCode, String msg) {

            AliyunDownloadMediaInfo mediaInfo = currentRecord.getMediaInfo();
            if (mediaInfo != null) {
                // The status becomes Error even for a stopped task, but the listener hears of it
                // only while active.
                mediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Error);
                if (active) {
                    listener.onError(mediaInfo, errorCode, msg);
                }
            }
        }
    };

    private DownloadBridge.CompletionListener innerCompletionListener = new DownloadBridge.CompletionListener() {
        @Override
        public void onCompletion(String url) {
            AliyunDownloadMediaInfo mediaInfo = currentRecord.getMediaInfo();
            // Completion forces progress to 100, whatever value was last reported.
            mediaInfo.setProgress(100);
            mediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Complete);
            listener.onCompletion(mediaInfo);
        }
    };

    private DownloadBridge.ProgressListener innerProgressListener = new DownloadBridge.ProgressListener() {
        @Override
        public void onProgress(String url, int progress) {
            AliyunDownloadMediaInfo mediaInfo = currentRecord.getMediaInfo();
            if (mediaInfo != null) {
                // The stored progress only rises. The listener still receives the reported value,
                // which the bridge already caps at its own maximum.
                if (progress > mediaInfo.getProgress()) {
                    mediaInfo.setProgress(progress);
                }
                listener.onProgress(mediaInfo, progress);
            }
        }
    };

    private DownloadBridge.StartListener innerStartListener = new DownloadBridge.StartListener() {
        @Override
        public void onStart(String url) {
            AliyunDownloadMediaInfo mediaInfo = currentRecord.getMediaInfo();
            if (mediaInfo != null) {
                mediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Start);
                listener.onStart(mediaInfo);
            }
        }
    };

    private DownloadBridge.StopListener innerStopListener = new DownloadBridge.StopListener() {
        @Override
        public void onStop(String url) {

            // Unlike the other handlers, this one allows a null currentRecord, because stop posts
            // a stop event even before any source is chosen. In that case the listener is not
            // called.
            if (currentRecord != null) {
                AliyunDownloadMediaInfo mediaInfo = currentRecord.getMediaInfo();
                if (mediaInfo != null) {
                    mediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Stop);
                    listener.onStop(mediaInfo);
                }
            }
        }
    };

    private DownloadBridge.M3u8IndexListener innerIndexListener = new DownloadBridge.M3u8IndexListener() {
        @Override
        public void onIndexUpdate(String url, int index) {
            AliyunDownloadMediaInfo mediaInfo = currentRecord.getMediaInfo();
            if (mediaInfo != null) {
                // The stored index is what onMediaReady passes to startDownload when this media
                // info is started.
                mediaInfo.setDownloadIndex(index);
                listener.onM3u8IndexUpdate(mediaInfo, index);
            }
        }
    };

    /**
     * config and store must be assigned before createMediaInfo, which reads the download directory
     * and persists through the store.
     */
    public DownloadTask(Context context, AliyunDataSource dataSource, AliyunDownloadConfig config) {
        contextRef = new WeakReference<Context>(context);
        this.dataSource = dataSource;
        this.config = config;
        store = new DownloadDbHelper(config.getDownloadDir());
        mediaInfo = createMediaInfo(this.dataSource.getVideoId(),
                this.dataSource.getQuality(),
                this.dataSource.getFormat(),
                this.dataSource.getTitle(),
                this.dataSource.getSize());
    }

    public DownloadTask(Context context, AliyunPlayAuth playAuth, AliyunDownloadConfig config, AliyunRefreshPlayAuthCallback callback) {
        contextRef = new WeakReference<Context>(context);
        this.playAuth = playAuth;
        this.config = config;
        store = new DownloadDbHelper(config.getDownloadDir());
        mediaInfo = createMediaInfo(this.playAuth.getVideoId(),
                this.playAuth.getQuality(),
                this.playAuth.getFormat(),
                this.playAuth.getTitle(),
                this.playAuth.getSize());
        // Without a callback, the flow's refreshPlayAuth returns null.
        this.refreshCallback = callback;
    }

    public AliyunDownloadMediaInfo getMediaInfo() {
        return mediaInfo;
    }

    @Override
    public void run() {

        // A task stopped before it reaches its executor does nothing and calls no listener.
        if (!active) {
            return;
        }
        if (playAuth != null) {
            startFromPlayAuth(playAuth);
        } else if (dataSource != null) {
            startFromDataSource(dataSource);
        }
    }

    private void startFromPlayAuth(final AliyunPlayAuth playAuth) {

        final DownloadFlow downloadNetFlow = new DownloadFlow(playAuth, DownloadFlow.FlowType.start) {
            @Override
            public AliyunPlayAuth refreshPlayAuth(String vid, String quality, String format, String title, boolean encrypt) {
                if (refreshCallback != null) {
                    DownloadTask.this.playAuth = refreshCallback.refreshPlayAuth(vid, quality, format, title, encrypt);
                    return DownloadTask.this.playAuth;
                }
                return null;
            }
        };

        downloadNetFlow.setOnDownloadFlowListener(new DownloadFlow.FlowListener() {

            @Override
            public void onFail(final int code, final String msg) {
                VcPlayerLog.d(TAG, "getDownloadNetFlow onFail : " + msg);
                // The flow is told not to run on the main thread, so failures are posted to
                // mainHandler before touching mediaInfo and the listener.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Error);
                        listener.onError(mediaInfo, code, msg);
                    }
                });
            }

            @Override
            public void onSuccess() {
                List<DownloadInfoItem> downloadInfos = downloadNetFlow.getDownloadInfos();
                DownloadInfoItem finalInfo = null;
                if (downloadInfos != null && !downloadInfos.isEmpty()) {
                    for (DownloadInfoItem downloadInfo : downloadInfos) {
                        AliyunDownloadMediaInfo outMediaInfo = downloadInfo.getMediaInfo();
                        if (outMediaInfo != null) {
                            // Picks the first source whose format, quality and vid are non-empty
                            // and equal to the request and whose encryption flag matches. For
                            // example, a request for format m3u8 skips an mp4 entry even if vid
                            // and quality match. Only the chosen source gets a save path and is
                            // persisted. With no match, finalInfo stays null and onMediaReady
                            // reports a no-match error.
                            if (!TextUtils.isEmpty(outMediaInfo.getFormat()) && outMediaInfo.getFormat().equals(playAuth.getFormat()) &&
                                    !TextUtils.isEmpty(outMediaInfo.getQuality()) && outMediaInfo.getQuality().equals(playAuth.getQuality()) &&
                                    !TextUtils.isEmpty(outMediaInfo.getVid()) && outMediaInfo.getVid().equals(playAuth.getVideoId()) &&
                                    outMediaInfo.isEncripted() == playAuth.getIsEncripted()) {
                                //更新MediaInfo的保存路径
                                outMediaInfo.setSavePath(AliyunDownloadManager.createSavePath(outMediaInfo, config.getDownloadDir()));
                                store.saveMediaInfo(outMediaInfo);
                                finalInfo = downloadInfo;
                                break;
                            }
                        }
                    }
                }
                VcPlayerLog.d(TAG, "getDownloadNetFlow onSuccess : " + finalInfo);
                onMediaReady(finalInfo);
            }
        });
        downloadNetFlow.setRunInMainThread(false);
        downloadNetFlow.get();
    }

    private void startFromDataSource(final AliyunDataSource dataSource) {

        // If the Context has been collected, returns without calling any listener, leaving
        // mediaInfo Idle.
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        final DownloadFlow downloadNetFlow = new DownloadFlow(context, dataSource) {
            @Override
            public AliyunPlayAuth refreshPlayAuth(String vid, String quality, String format, String title, boolean encrypt) {
                // Data-source downloads have no play-auth to refresh, so a refresh always yields
                // null.
                return null;
            }
        };

        downloadNetFlow.setOnDownloadFlowListener(new DownloadFlow.FlowListener() {

            @Override
            public void onFail(final int code, final String msg) {
                VcPlayerLog.d(TAG, "getDownloadNetFlow onFail : " + msg);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Error);
                        listener.onError(mediaInfo, code, msg);
                    }
                });
            }

            @Override
            public void onSuccess() {
                List<DownloadInfoItem> downloadInfos = downloadNetFlow.getDownloadInfos();
                DownloadInfoItem finalInfo = null;
                if (downloadInfos != null && !downloadInfos.isEmpty()) {
                    for (DownloadInfoItem downloadInfo : downloadInfos) {
                        AliyunDownloadMediaInfo outMediaInfo = downloadInfo.getMediaInfo();
                        if (outMediaInfo != null) {
                            // Same matching as the play-auth path, minus the encryption-flag
                            // check.
                            if (!TextUtils.isEmpty(outMediaInfo.getFormat()) && outMediaInfo.getFormat().equals(dataSource.getFormat()) &&
                                    !TextUtils.isEmpty(outMediaInfo.getQuality()) && outMediaInfo.getQuality().equals(dataSource.getQuality()) &&
                                    !TextUtils.isEmpty(outMediaInfo.getVid()) && outMediaInfo.getVid().equals(dataSource.getVideoId())) {
                                //更新MediaInfo的保存路径
                                outMediaInfo.setSavePath(AliyunDownloadManager.createSavePath(outMediaInfo, config.getDownloadDir()));
                                store.saveMediaInfo(outMediaInfo);
                                finalInfo = downloadInfo;
                                break;
                            }
                        }
                    }
                }
                VcPlayerLog.d(TAG, "getDownloadNetFlow onSuccess : " + finalInfo);
                onMediaReady(finalInfo);
            }
        });
        downloadNetFlow.setRunInMainThread(false);
        downloadNetFlow.get();
    }

    public void stop() {
        // Cleared first so a source still being resolved will not start a bridge after this call.
        active = false;

        // The bridge is null until onMediaReady runs; before that there is nothing to stop.
        if (downloadBridge != null) {
            downloadBridge.stopDownload();
        }
        // The stop event is posted from here whether or not a bridge exists, so the listener
        // learns of the stop. Any stop event from the bridge goes through the same inner listener.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (currentRecord != null) {
                    innerStopListener.onStop(currentRecord.getUrl());
                } else {
                    innerStopListener.onStop(null);
                }
            }
        });
    }

    public void deleteDownload() {
        // Acts only once a bridge exists. Before a source is chosen, neither the downloaded files
        // nor the stored record are removed.
        if (downloadBridge != null) {
            downloadBridge.clearDownloads();
            store.deleteMediaInfo(mediaInfo);
        }
    }

    public void setInfoListener(AliyunDownloadInfoListener listener) {
        this.listener = listener;
    }

    private AliyunDownloadMediaInfo createMediaInfo(String vid, String quality, String format, String title, int size) {

        AliyunDownloadMediaInfo mediaInfo = new AliyunDownloadMediaInfo();
        mediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Idle);
        mediaInfo.setProgress(0);
        mediaInfo.setVid(vid);
        mediaInfo.setFormat(format);
        mediaInfo.setQuality(quality);
        mediaInfo.setTitle(title);
        mediaInfo.setSize(size);
        mediaInfo.setSavePath(AliyunDownloadManager.createSavePath(mediaInfo, config.getDownloadDir()));

        // Persisted at once, so a record exists in the store as soon as the task is constructed,
        // before any network work.
        store.saveMediaInfo(mediaInfo);

        VcPlayerLog.d(TAG, "newDownloadMediaInfoByVid ..title = " + mediaInfo.getTitle());
        return mediaInfo;
    }

    public boolean isSameMedia(String vid, String quality, String format) {
        // Any null argument means no match.
        if (vid == null || quality == null || format == null) {
            return false;
        }

        // Compares against playAuth when present, otherwise against the data source. All three of
        // vid, quality and format must be equal; a request differing only in format returns false.
        if (playAuth != null) {
            return vid.equals(playAuth.getVideoId())
                    && quality.equals(playAuth.getQuality())
                    && format.equals(playAuth.getFormat());
        } else if (dataSource != null) {
            return vid.equals(dataSource.getVideoId())
                    && quality.equals(dataSource.getQuality())
                    && format.equals(dataSource.getFormat());
        }

        return false;
    }

    /**
     * Runs on the flow's thread. Every listener call from here is posted to the main thread. A
     * task stopped while its source was resolved starts nothing.
     */
    private void onMediaReady(final DownloadInfoItem finalInfo) {
        if (!active) {
            return;
        }
        if (finalInfo == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Error);
                    listener.onError(mediaInfo, AliyunErrorCode.ALIVC_ERR_DOWNLOAD_NO_MATCH.getCode(), AliyunErrorCode.ALIVC_ERR_DOWNLOAD_NO_MATCH.getDescription());
                }
            });
            return;
        }

        AliyunDownloadMediaInfo info = finalInfo.getMediaInfo();
        // When isEncripted returns 1, the secret image path from config must name an existing
        // regular file. Otherwise the download is refused with a no-encrypt-file error.
        if (info != null && info.isEncripted() == 1) {
            File encryptedFile = new File(config.getSecretImagePath());
            if (!encryptedFile.exists() || !encryptedFile.isFile()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Error);
                        listener.onError(mediaInfo, AliyunErrorCode.ALIVC_ERR_DOWNLOAD_NO_ENCRYPT_FILE.getCode(), AliyunErrorCode.ALIVC_ERR_DOWNLOAD_NO_ENCRYPT_FILE.getDescription());

                    }
                });
                return;
            }
        }

        store.saveMediaInfo(info);

        info.setStatus(AliyunDownloadMediaInfo.Status.Wait);

        // Must be assigned before the start event is posted and before the bridge starts, because
        // the inner listeners read currentRecord.
        currentRecord = finalInfo;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                innerStartListener.onStart(currentRecord.getUrl());
            }
        });


        // A fresh bridge for each start. All six inner listeners are attached before startDownload
        // so events from this download reach the task.
        downloadBridge = new DownloadBridge();
        downloadBridge.setErrorListener(innerErrorListener);
        downloadBridge.setProgressListener(innerProgressListener);
        downloadBridge.setCompletionListener(innerCompletionListener);
        downloadBridge.setStartListener(innerStartListener);
        downloadBridge.setStopListener(innerStopListener);
        downloadBridge.setIndexListener(innerIndexListener);


        // From here on, mediaInfo is the matched source's media info, so getMediaInfo and later
        // error paths use the record being downloaded.
        mediaInfo = currentRecord.getMediaInfo();
        downloadBridge.setSourceKey(currentRecord.getSourceKey(), currentRecord.getCircleCount());
        File saveMp4File = new File(mediaInfo.getSavePath());


        //m3u8 ， 设置m3u8 的保存路径
        if ("m3u8".equalsIgnoreCase(mediaInfo.getFormat())) {
            String name = saveMp4File.getName();
            int index = name.lastIndexOf(".");
            String savePath = name.substring(0, index);
            downloadBridge.setM3u8SavePath(savePath, saveMp4File.getParentFile().getAbsolutePath());
        }
        // Set for every format, m3u8 included.
        downloadBridge.setSaveFilePath(saveMp4File.getAbsolutePath());

        VcPlayerLog.e(TAG, "startDownloadMedia  url = " + currentRecord.getUrl());

        // Passes the stored segment index as the start point. The return code is only logged here.
        int ret = downloadBridge.startDownload(currentRecord.getUrl(), mediaInfo.getFormat(), mediaInfo.getDownloadIndex());


        VcPlayerLog.e(TAG, "startDownloadMedia ret = " + ret + " , url = " + currentRecord.getUrl());
    }

}
