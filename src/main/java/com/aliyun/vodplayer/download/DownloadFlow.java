/*
 * Resolves what a video may be downloaded as and turns the result into a list of download items.
 * get() picks a path from the constructor used: with a play auth it loads media info at once under
 * the EncryptionNormal priority; with a data source it first runs a VideoConfigRequest, whose
 * download mode either sets encryptionMode or reports a permission failure. loadMediaInfo then
 * runs a BaseFlow loader and, on success, stores the media info and play info selector before
 * notifying the FlowListener. getDownloadInfos reads that stored state, so it belongs after
 * onSuccess.
 */
package com.aliyun.vodplayer.download;

import android.content.Context;

import com.alivc.player.TBMPlayer;
import com.aliyun.vodplayer.engine.PlayInfoSelector;
import com.aliyun.vodplayer.download.flow.config.VideoConfigRequest;
import com.aliyun.vodplayer.engine.download.model.DownloadInfoItem;
import com.aliyun.vodplayer.engine.download.model.VideoConfig;
import com.aliyun.vodplayer.flow.BaseFlow;
import com.aliyun.vodplayer.flow.CallbackFlow;
import com.aliyun.vodplayer.playinfo.response.PlayInfo;
import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;
import com.aliyun.vodplayer.media.AliyunDataSource;
import com.aliyun.vodplayer.media.AliyunErrorCode;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.utils.VcPlayerLog;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloadFlow {

    /**
     * The flag is passed through setInThread to the config request and to the loader as each one
     * starts, so set it before get().
     */
    public void setRunInMainThread(boolean runInMainThread) {
        this.runInMainThread = runInMainThread;
    }

    /**
     * Read only on the play auth path: prepare loads with the auth as given, start first replaces
     * it through refreshPlayAuth.
     */
    public enum FlowType {
        prepare,
        start,
    }

    private boolean runInMainThread = true;
    private BaseFlow loader;
    private PlayInfoSelector playInfoSelector;
    private AliyunMediaInfo mediaInfo;
    /**
     * Filter passed to filterByPriority in getDownloadInfos; on the data source path it is
     * overwritten by the download mode before media info loads.
     */
    private PlayInfoSelector.Priority encryptionMode = PlayInfoSelector.Priority.EncryptionNormal;
    private FlowType flowType;

    public static interface FlowListener {
        void onSuccess();

        void onFail(int errorCode, String msg);
    }

    private FlowListener flowListener;
    private AliyunDataSource dataSource;
    private AliyunPlayAuth playAuth;

    /**
     * Copies quality, key id, key secret, play key and video id into a fresh source with forced
     * quality; playAuth and flowType stay null, so get() takes the config request path.
     */
    public DownloadFlow(Context context, AliyunDataSource dataSource) {
        AliyunDataSource.AliyunDataSourceBuilder dataSourceBuilder = new AliyunDataSource.AliyunDataSourceBuilder(context);
        dataSourceBuilder.setQuality(dataSource.getQuality());
        dataSourceBuilder.setForceQuality(true);
        dataSourceBuilder.setAccessKeySecret(dataSource.getAccessKeySecret());
        dataSourceBuilder.setPlayKey(dataSource.getPlayKey());
        dataSourceBuilder.setVideoId(dataSource.getVideoId());
        dataSourceBuilder.setAccessKeyId(dataSource.getAccessKeyId());
        this.dataSource = dataSourceBuilder.build();
    }

    /**
     * Leaves dataSource null, so get() goes straight to loading media info; if playAuth is null
     * here, get() does nothing and the listener is never called.
     */
    public DownloadFlow(AliyunPlayAuth playAuth, FlowType flowType) {
        this.playAuth = playAuth;
        this.flowType = flowType;
    }

    public void get() {
        if (playAuth != null) {
            prepareWithPlayAuth();
        } else if (dataSource != null) {
            requestVideoConfig();
        }
    }

    private void prepareWithPlayAuth() {
        // No config request runs on this path, so the priority is fixed instead of being chosen
        // from a download mode.
        encryptionMode = PlayInfoSelector.Priority.EncryptionNormal;
        loadMediaInfo();
    }

    private void requestVideoConfig() {
        final VideoConfigRequest videoConfigRequest = new VideoConfigRequest(dataSource.getAccessKeyId(),
                dataSource.getAccessKeySecret(), dataSource.getVideoId(), new CallbackFlow.Listener<VideoConfig>() {
            @Override
            public void onResult(VideoConfig requestInfo) {
                // Maps the service's download mode to a filter: off reports
                // ALIVC_ERR_DOWNLOAD_NO_PERMISSION, on-normal selects NormalOnly and on-encryption
                // selects EncryptionOnly, each then loading media info.
                String downloadMode = requestInfo.getDownloadMode();
                if (downloadMode.equals("off")) {
                    if (flowListener != null) {
                        flowListener.onFail(AliyunErrorCode.ALIVC_ERR_DOWNLOAD_NO_PERMISSION.getCode(),
                                AliyunErrorCode.ALIVC_ERR_DOWNLOAD_NO_PERMISSION.getDescription());
                    }
                } else if (downloadMode.equals("on-normal")) {
                    encryptionMode = PlayInfoSelector.Priority.NormalOnly;
                    loadMediaInfo();
                } else if (downloadMode.equals("on-encryption")) {
                    encryptionMode = PlayInfoSelector.Priority.EncryptionOnly;
                    loadMediaInfo();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (flowListener != null) {
                    flowListener.onFail(errorCode, msg);
                }
            }
        });
        videoConfigRequest.setInThread(runInMainThread);
        videoConfigRequest.start();
    }

    private void loadMediaInfo() {
        if (playAuth != null) {
            // Both branches build the loader from playAuth; start differs only in replacing the
            // stored auth first, and the replacement stays in the field for later calls.
            if (flowType == FlowType.prepare) {
                loader = BaseFlow.create(playAuth);
            } else if (flowType == FlowType.start) {
                // 重新获取 PlayAuth 后使用新的 PlayAuth
                playAuth = refreshPlayAuth(playAuth.getVideoId(), playAuth.getQuality(), playAuth.getFormat(),
                        playAuth.getTitle(), playAuth.getIsEncripted() == 1);
                loader = BaseFlow.create(playAuth);
            }
        } else {
            // The loader works from the copied source built in the constructor, not the caller's
            // original.
            loader = BaseFlow.create(dataSource);
        }
        loader.setCallback(new BaseFlow.Callback() {
            @Override
            public void onSuccess() {
                // Stored before onSuccess fires, so a listener may call getDownloadInfos from
                // inside that callback.
                mediaInfo = loader.getMediaInfo();
                playInfoSelector = loader.getPlayInfo();
                if (flowListener != null) {
                    flowListener.onSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (flowListener != null) {
                    flowListener.onFail(errorCode, msg);
                }
            }
        });
        loader.setInThread(runInMainThread);
        loader.load();
    }

    /**
     * Called from loadMediaInfo only for FlowType.start, with the current auth's fields; encrypt
     * is true when that auth's getIsEncripted() returns 1, and the returned auth becomes the one
     * the loader is built from.
     */
    public abstract AliyunPlayAuth refreshPlayAuth(String vid, String quality, String format, String title, boolean encrypt);

    public void setOnDownloadFlowListener(FlowListener listener) {
        flowListener = listener;
    }

    /**
     * Call only after onSuccess, because playInfoSelector and mediaInfo are still null before that.
     * Returns null, not an empty list, when no play info matches encryptionMode.
     */
    public List<DownloadInfoItem> getDownloadInfos() {
        // The filter here is whichever encryptionMode the get() path left behind.
        List<PlayInfo> playInfos = playInfoSelector.filterByPriority(encryptionMode);
        if (playInfos == null || playInfos.isEmpty()) {
            return null;
        }
        List<DownloadInfoItem> downloadMediaInfos = new ArrayList<DownloadInfoItem>();
        for (PlayInfo playInfo : playInfos) {
            String rand = playInfo.getRand();
            String plainText = playInfo.getPlaintext();
            // One client rand comes from the selector and is paired with each play info's own
            // rand.
            String clientRand = playInfoSelector.getClientRand();
            String complexity = playInfo.getComplexity();
            // TBMPlayer derives the key from the client rand, the item's rand and its plaintext,
            // and the circle count from the two rands and the complexity; both go on the item with
            // the url.
            String sourceKey = TBMPlayer.getKey(clientRand, rand, plainText);
            int circleCount = TBMPlayer.getCircleCount(clientRand, rand, complexity);
            DownloadInfoItem downloadMediaInfo = new DownloadInfoItem();
            downloadMediaInfo.setCircleCount(circleCount);
            downloadMediaInfo.setKey(sourceKey);
            downloadMediaInfo.setUrl(playInfo.getUrl());
            // Each item starts at progress 0 with no save path and Prepare status; quality,
            // format, duration and size come from the play info, while cover, title and vid come
            // from the shared media info and so repeat in every item.
            AliyunDownloadMediaInfo outMediaInfo = new AliyunDownloadMediaInfo();
            outMediaInfo.setProgress(0);
            outMediaInfo.setSavePath(null);
            outMediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Prepare);
            outMediaInfo.setQuality(PlayInfoSelector.getQualityName(playInfo));
            outMediaInfo.setFormat(playInfo.getFormat());
            outMediaInfo.setDuration(playInfo.getDuration());
            outMediaInfo.setSize(playInfo.getSize());
            outMediaInfo.setCoverUrl(mediaInfo.getPostUrl());
            outMediaInfo.setTitle(mediaInfo.getTitle());
            outMediaInfo.setVid(mediaInfo.getVideoId());
            // The play info's encryption flag is stored as 1 or 0.
            outMediaInfo.setEncripted(playInfo.isEncrypted() ? 1 : 0);
            VcPlayerLog.d("aa", "downloadNetFlow ..title = " + outMediaInfo.getTitle());
            downloadMediaInfo.setMediaInfo(outMediaInfo);
            downloadMediaInfos.add(downloadMediaInfo);
        }
        return downloadMediaInfos;
    }
}
