/*
 * Manages offline video downloads as one shared instance. setDownloadConfig must be accepted
 * first, because it creates the save directory, the DownloadDbHelper store and the fixed thread
 * pool that the prepare and start methods rely on. The prepare methods fetch a video's
 * downloadable variants through a DownloadFlow, give each a save path, store it and report the
 * list through onPrepared. The start methods wrap a data source or play auth in a DownloadTask
 * keyed by vid, quality and format, list it in downloadItems and submit it to the pool. Every task
 * reports to innerListener, which drops events for unlisted keys, records status changes in the
 * store and forwards each event to every registered listener.
 */
package com.aliyun.vodplayer.downloader;

import android.content.Context;
import android.text.TextUtils;

import com.alivc.player.TBMPlayer;
import com.aliyun.vodplayer.download.DownloadDbHelper;
import com.aliyun.vodplayer.download.DownloadFlow;
import com.aliyun.vodplayer.download.DownloadTask;
import com.aliyun.vodplayer.engine.download.model.DownloadInfoItem;
import com.aliyun.vodplayer.media.AliyunDataSource;
import com.aliyun.vodplayer.media.AliyunErrorCode;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.utils.StorageUtil;
import com.aliyun.vodplayer.utils.VcPlayerLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class AliyunDownloadManager {
    /*===========================
    核心管理类，
    ===========================*/
    private static final String TAG = AliyunDownloadManager.class.getSimpleName();
    /**
     * Volatile so that the double-checked locking in getInstance hands a fully built manager to
     * threads that skip the lock.
     */
    private static volatile AliyunDownloadManager instance;
    /**
     * Always the application context, taken in the constructor, so the shared instance never holds
     * on to an Activity.
     */
    private Context appContext;
    /**
     * Created in applyConfig and replaced on each accepted config; the start methods cast it to
     * ThreadPoolExecutor to read its thread counts.
     */
    private ExecutorService threadPool;

	/*===========================
	任务存储
	===========================*/

    private List<DownloadTask> downloadItems = new ArrayList<DownloadTask>();
    /**
     * Store for download records under saveDir; it is null until applyConfig accepts a directory,
     * which getUnfinishedDownload checks before querying.
     */
    private DownloadDbHelper infoStore;

	/*===========================
	空间管理
	===========================*/
    /**
     * 缓存总大小,单位kb
     */
    private long totalSizeKb = 0;
    /**
     * Wall-clock time in ms of the last free-space check in onProgress; 0 means no check has run
     * yet, which forces the first one.
     */
    private long lastSpaceCheckTime = 0;

	/*===========================
	正式下载
	===========================*/
    private String saveDir;//下载的mp4文件的存储路径
    /**
     * Set only by an accepted setDownloadConfig; while it is null, both start methods return
     * ALIVC_ERR_DOWNLOAD_INVALID_SAVE_PATH before any task or space check is made.
     */
    private AliyunDownloadConfig downloadConfig;
    /**
     * The outcome of the last setDownloadConfig.
     */
    AliyunErrorCode configError = AliyunErrorCode.ALIVC_SUCCESS;

	/*===========================
	 下载状态回调
	 ===========================*/
    private AliyunDownloadInfoListener innerListener = new AliyunDownloadInfoListener() {
        // onPrepared does no key lookup, because prepared items are not listed tasks yet. The
        // callbacks after it first find a listed task by vid, quality and format and drop the
        // event when none exists, for example after removeDownloadMedia has unlisted it.
        @Override
        public void onPrepared(List<AliyunDownloadMediaInfo> outMediaInfos) {
            VcPlayerLog.d(TAG, "innerDownloadListener onPrepared ");
            for (AliyunDownloadInfoListener listener : listeners) {
                listener.onPrepared(outMediaInfos);
            }
        }

        @Override
        public void onStart(AliyunDownloadMediaInfo outMediaInfo) {
            VcPlayerLog.d(TAG, "innerDownloadListener onStart ");
            AliyunDownloadMediaInfo downloadInfo = findDownloadingMedia(
                    outMediaInfo.getVid(), outMediaInfo.getQuality(),
                    outMediaInfo.getFormat());
            if (downloadInfo == null) {
                return;
            }
            // The status is set on the info the event carries, not on the listed info found above,
            // and that is what gets stored and forwarded.
            outMediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Start);
            infoStore.update(outMediaInfo);
            for (AliyunDownloadInfoListener listener : listeners) {
                listener.onStart(outMediaInfo);
            }
        }

        @Override
        public void onProgress(AliyunDownloadMediaInfo outMediaInfo, int percent) {

            VcPlayerLog.d(TAG, "innerDownloadListener onProgress "
                    + "(" + percent + ")");
            // Progress is forwarded to listeners but not written to infoStore; only status and
            // index changes are stored.
            AliyunDownloadMediaInfo downloadInfo = findDownloadingMedia(
                    outMediaInfo.getVid(), outMediaInfo.getQuality(),
                    outMediaInfo.getFormat());
            if (downloadInfo == null) {
                return;
            }

            for (AliyunDownloadInfoListener listener : listeners) {
                listener.onProgress(outMediaInfo, percent);
            }

            // Free space is checked at most once per 2000 ms, and only while some task reports
            // progress. For example, a report 1000 ms after a check is skipped, and a report at
            // 2500 ms checks and resets the timer. The no-space error goes to listeners with the
            // reporting task's info only.
            if (lastSpaceCheckTime == 0 || ((new Date()).getTime() - lastSpaceCheckTime) > 2000) {
                if (isStorageLow()) {
                    for (AliyunDownloadInfoListener listener : listeners) {
                        listener.onError(outMediaInfo,
                                AliyunErrorCode.ALIVC_ERR_DONWLOAD_NO_SPACE.getCode(),
                                AliyunErrorCode.ALIVC_ERR_DONWLOAD_NO_SPACE.getDescription());
                    }

                    // Low storage stops every unfinished task, not just the one reporting progress.
                    // Each is marked Stop and stored.
                    for (DownloadTask downloadItem : downloadItems) {
                        if (downloadItem.getMediaInfo().getStatus() != AliyunDownloadMediaInfo.Status.Complete) {
                            downloadItem.stop();
                            downloadItem.getMediaInfo().setStatus(AliyunDownloadMediaInfo.Status.Stop);
                            infoStore.update(downloadItem.getMediaInfo());
                        }
                    }
                }
                // The timer resets after every check, whether or not storage turned out to be low.
                lastSpaceCheckTime = (new Date()).getTime();
            }
        }

        @Override
        public void onStop(AliyunDownloadMediaInfo outMediaInfo) {

            VcPlayerLog.d(TAG, "innerDownloadListener onStop ");
            AliyunDownloadMediaInfo downloadInfo = findDownloadingMedia(
                    outMediaInfo.getVid(), outMediaInfo.getQuality(),
                    outMediaInfo.getFormat());
            if (downloadInfo == null) {
                return;
            }

            outMediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Stop);
            infoStore.update(outMediaInfo);
            for (AliyunDownloadInfoListener listener : listeners) {
                listener.onStop(outMediaInfo);
            }
        }

        @Override
        public void onCompletion(AliyunDownloadMediaInfo outMediaInfo) {

            VcPlayerLog.d(TAG, "innerDownloadListener onCompletion )");
            AliyunDownloadMediaInfo downloadInfo = findDownloadingMedia(
                    outMediaInfo.getVid(), outMediaInfo.getQuality(),
                    outMediaInfo.getFormat());
            if (downloadInfo == null) {
                return;
            }

            outMediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Complete);
            // markCompleted is used here instead of update, so the final state is written through
            // a separate store call.
            infoStore.markCompleted(outMediaInfo);
            for (AliyunDownloadInfoListener listener : listeners) {
                listener.onCompletion(outMediaInfo);
            }
        }

        @Override
        public void onError(AliyunDownloadMediaInfo outMediaInfo, int code, String msg) {

            VcPlayerLog.d(TAG, "innerDownloadListener "
                    + "onError (" + code + "," + msg + "," + ")");
            AliyunDownloadMediaInfo downloadInfo = findDownloadingMedia(
                    outMediaInfo.getVid(), outMediaInfo.getQuality(),
                    outMediaInfo.getFormat());
            if (downloadInfo == null) {
                return;
            }

            // Error is recorded and forwarded, but the task stays listed, so a later
            // startDownloadMedia for the same key falls through to the branch that replaces it.
            outMediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Error);

            infoStore.update(outMediaInfo);
            for (AliyunDownloadInfoListener listener : listeners) {
                listener.onError(outMediaInfo, code, msg);
            }
        }

        @Override
        public void onWait(AliyunDownloadMediaInfo outMediaInfo) {
            // The start methods call this directly before submitting a task, so a new task is
            // marked Wait and stored before the pool runs it.
            VcPlayerLog.d(TAG, "innerDownloadListener onWait ");
            AliyunDownloadMediaInfo downloadInfo = findDownloadingMedia(
                    outMediaInfo.getVid(), outMediaInfo.getQuality(),
                    outMediaInfo.getFormat());
            if (downloadInfo == null) {
                return;
            }

            outMediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Wait);
            infoStore.update(outMediaInfo);
            for (AliyunDownloadInfoListener listener : listeners) {
                listener.onWait(outMediaInfo);
            }
        }

        @Override
        public void onM3u8IndexUpdate(AliyunDownloadMediaInfo outMediaInfo, int index) {

            // Unlike the other status callbacks, this one leaves the status unchanged and only
            // stores and forwards the new index.
            AliyunDownloadMediaInfo downloadInfo = findDownloadingMedia(
                    outMediaInfo.getVid(), outMediaInfo.getQuality(),
                    outMediaInfo.getFormat());
            if (downloadInfo == null) {
                return;
            }
            VcPlayerLog.d(TAG, "innerDownloadListener " +
                    "onM3u8IndexUpdate index = " + index + " , outMediaInfo.index = " + outMediaInfo.getDownloadIndex());
            // Index changes are persisted, so an interrupted download can resume from the stored
            // index.
            infoStore.update(outMediaInfo);
            for (AliyunDownloadInfoListener listener : listeners) {
                listener.onM3u8IndexUpdate(outMediaInfo, index);
            }
        }
    };

    /**
     * A prepare has no listed task for innerListener to match, so its errors go straight to the
     * listeners.
     */
    private void notifyPrepareError(AliyunDownloadMediaInfo mediaInfo, int code, String msg) {
        for (AliyunDownloadInfoListener listener : listeners) {
            listener.onError(mediaInfo, code, msg);
        }
    }
    private List<AliyunDownloadInfoListener> listeners = new ArrayList<AliyunDownloadInfoListener>();
    private boolean started = false;

    /**
     * Private, so getInstance is the only way to build one.
     */
    private AliyunDownloadManager(Context context) {
        appContext = context.getApplicationContext();
        started = false;
    }

    /**
     * 获取实例
     *
     * @param context 上下文
     * @return AliyunDownloadManager实例
     */
    public static AliyunDownloadManager getInstance(Context context) {
        VcPlayerLog.d(TAG, "call getInstance()");
        // The outer check skips locking once an instance exists, and the inner check stops two
        // threads that both saw null from building two managers. Only the first caller's context
        // is used; contexts passed later are ignored.
        if (instance == null) {
            synchronized (AliyunDownloadManager.class) {
                if (instance == null) {
                    instance = new AliyunDownloadManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * 设置下载状态监听
     *
     * @param listener 下载状态监听
     */
    public void setDownloadInfoListener(AliyunDownloadInfoListener listener) {
        VcPlayerLog.d(TAG, "call setDownloadInfoListener()");
        // Replaces all registered listeners; passing null leaves none registered.
        listeners.clear();
        addDownloadInfoListener(listener);
    }

    /**
     * 添加下载状态监听
     *
     * @param listener 下载状态监听
     */
    public void addDownloadInfoListener(AliyunDownloadInfoListener listener) {
        VcPlayerLog.d(TAG, "call addDownloadInfoListener()");
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * 配置
     *
     * @param config 下载配置
     */
    public void setDownloadConfig(AliyunDownloadConfig config) {
        VcPlayerLog.d(TAG, "call setDownloadConfig()");
        // On success applyConfig has already switched saveDir, infoStore and threadPool before
        // this method decides whether to keep the config object.
        AliyunErrorCode configResult = applyConfig(config);
        // A rejected config keeps any earlier downloadConfig. Each call's outcome is stored in
        // configError, which only the playAuth start path checks.
        if (configResult.getCode() == AliyunErrorCode.ALIVC_SUCCESS.getCode()) {
            this.downloadConfig = config;
        }
        configError = configResult;
    }

    /**
     * 准备 DataSource
     * 传入临时查询的DataSource，通过该DataSource可以获取到某个视频的所有清晰度，码率等信息。
     * 通过这些信息可以给用户展示可下载的清晰度等选项。onPrepared()中的信息集合是准备好了可以下载的信息。
     * 用户可以调用startDownloadMedia()方法针对业务需求筛掉其中一部分或者所有的AliyunDownloadMediaInfo即可。
     */
    public void prepareDownloadMedia(final AliyunDataSource dataSource) {
        VcPlayerLog.d(TAG, "call prepareDownloadMedia(dataSource)");

        // saveDir is set only by an accepted config. Preparing before setDownloadConfig therefore
        // reports INVALID_SAVE_PATH, using an info that carries just the vid.
        if (TextUtils.isEmpty(saveDir)) {
            AliyunDownloadMediaInfo downloadMediaInfoByVid = createErrorMediaInfo(
                    dataSource.getVideoId());
            notifyPrepareError(downloadMediaInfoByVid,
                    AliyunErrorCode.ALIVC_ERR_DOWNLOAD_INVALID_SAVE_PATH.getCode(),
                    AliyunErrorCode.ALIVC_ERR_DOWNLOAD_INVALID_SAVE_PATH.getDescription());
            return;
        }
        prepareFromDataSource(dataSource);

    }

    /**
     * 准备 playAuth
     * 传入playAuth，可以获取到某个视频的所有清晰度，码率等信息。
     * 通过这些信息可以给用户展示可下载的清晰度等选项。onPrepared()中的信息集合是准备好了可以下载的信息。
     * 用户可以调用startDownloadMedia()方法针对业务需求筛掉其中一部分或者信息
     */
    public void prepareDownloadMedia(final AliyunPlayAuth playAuth) {
        VcPlayerLog.d(TAG, "call prepareDownloadMedia(playAuth)");

        // Same save-directory guard as the data-source overload.
        if (TextUtils.isEmpty(saveDir)) {
            AliyunDownloadMediaInfo downloadMediaInfoByVid = createErrorMediaInfo(
                    playAuth.getVideoId());
            notifyPrepareError(downloadMediaInfoByVid,
                    AliyunErrorCode.ALIVC_ERR_DOWNLOAD_INVALID_SAVE_PATH.getCode(),
                    AliyunErrorCode.ALIVC_ERR_DOWNLOAD_INVALID_SAVE_PATH.getDescription());
            return;
        }
        prepareFromPlayAuth(playAuth);

    }

    /**
     * 开启任务 DataSource方式下载
     * 调用该方法开启下载任务。
     * 需要传入一个AliyunDataSource参数，提供需要下载的视频源信息。
     * 该方法其实是new DownloadTask(dataSource),然后调用fixedNumExec.execute(downloadItem)
     */

    public int startDownloadMedia(AliyunDataSource aliyunDataSource) {
        // Returns codes instead of throwing: INVALID_PARAM for a null source, and
        // INVALID_SAVE_PATH while no config has been accepted.
        if (aliyunDataSource == null) {
            return AliyunErrorCode.ALIVC_ERR_INVALID_PARAM.getCode();
        }
        if (downloadConfig == null) {
            return AliyunErrorCode.ALIVC_ERR_DOWNLOAD_INVALID_SAVE_PATH.getCode();
        }

        VcPlayerLog.d(TAG, "call startDownloadMedia(dataSource)");
        // Tasks are keyed by vid, quality and format. The first listed match decides between
        // building a new task and restarting an existing one.
        DownloadTask oldItem = findDownloadItem(aliyunDataSource.getVideoId(),
                aliyunDataSource.getQuality(),
                aliyunDataSource.getFormat());
        if (oldItem == null) {
            //没有相同的下载项
            DownloadTask downloadItem = new DownloadTask(appContext, aliyunDataSource,
                    downloadConfig);
            downloadItem.setInfoListener(innerListener);
            downloadItems.add(downloadItem);
            // Space is checked against the new task's size and progress; see isSpaceNotEnough for
            // the sum.
            if (isSpaceNotEnough(downloadItem)) {
                return AliyunErrorCode.ALIVC_ERR_DONWLOAD_NO_SPACE.getCode();
            } else {
                innerListener.onWait(downloadItem.getMediaInfo());
                VcPlayerLog.d(TAG, "call startDownloadMedia(dataSource)  fixedNumExec.execute(downloadItem)");
                threadPool.execute(downloadItem);
                // totalSizeKb grows by the size divided by 1024 in integer division; for example,
                // 5,000,000 gives 4882.
                totalSizeKb += (downloadItem.getMediaInfo().getSize() / 1024);
            }

        } else {
            //有相同的，检查相同的item状态
            if (isSpaceNotEnough(oldItem)) {
                return AliyunErrorCode.ALIVC_ERR_DONWLOAD_NO_SPACE.getCode();
            }
            // A listed task in Start returns success untouched. Any other status, or Wait with a
            // free pool thread, falls through and is replaced by a new task built from the given
            // source.
            AliyunDownloadMediaInfo downloadMediaInfo = oldItem.getMediaInfo();
            if (downloadMediaInfo != null) {
                AliyunDownloadMediaInfo.Status status = downloadMediaInfo.getStatus();
                VcPlayerLog.e(TAG, "call startDownloadMedia(dataSource) status = " + status);
                if (status == AliyunDownloadMediaInfo.Status.Start) {
                    return AliyunErrorCode.ALIVC_SUCCESS.getCode();// 已经开始下载了，不处理
                } else if (status == AliyunDownloadMediaInfo.Status.Wait) {
                    // Casting to ThreadPoolExecutor relies on threadPool coming from
                    // Executors.newFixedThreadPool in applyConfig. A Wait item is left alone only
                    // while every pool thread is busy. If a thread is free, the item is stopped,
                    // replaced and submitted again below. getActiveCount is an approximate count.
                    int threadCount = ((ThreadPoolExecutor) threadPool).getActiveCount();
                    int poolSize = ((ThreadPoolExecutor) threadPool).getPoolSize();

                    if (threadCount >= poolSize) {
                        return AliyunErrorCode.ALIVC_SUCCESS.getCode();// 正在等待下载，不处理
                    }
                    oldItem.stop();
                }
            }

            // The old task is unlisted before the new one with the same key is submitted.
            downloadItems.remove(oldItem);
            DownloadTask downloadItem = new DownloadTask(appContext, aliyunDataSource,
                    downloadConfig);
            downloadItem.setInfoListener(innerListener);
            downloadItems.add(downloadItem);
            innerListener.onWait(downloadItem.getMediaInfo());
            VcPlayerLog.d(TAG, "call startDownloadMedia(dataSource)  fixedNumExec.execute(downloadItem)");
            threadPool.execute(downloadItem);
            totalSizeKb += (oldItem.getMediaInfo().getSize() / 1024);
        }

        return AliyunErrorCode.ALIVC_SUCCESS.getCode();

    }

    /**
     * playAuth的方式开启下载
     *
     * @param aliyunPlayAuth 点播请求到的playAuth，定义在com.aliyun.vodplayer.media包下
     */
    public int startDownloadMedia(AliyunPlayAuth aliyunPlayAuth,
                                  AliyunRefreshPlayAuthCallback callback) {

        VcPlayerLog.d(TAG, "call startDownloadMedia(dataSource)");
        // Checks run in this order: null auth, missing config, then the outcome of the last
        // setDownloadConfig. A later rejected config therefore blocks this path even though the
        // earlier downloadConfig is kept.
        if (aliyunPlayAuth == null) {
            return AliyunErrorCode.ALIVC_ERR_INVALID_PARAM.getCode();
        }
        if (downloadConfig == null) {
            return AliyunErrorCode.ALIVC_ERR_DOWNLOAD_INVALID_SAVE_PATH.getCode();
        }
        if (configError.getCode() != AliyunErrorCode.ALIVC_SUCCESS.getCode()) {
            return configError.getCode();
        }

        //VID + 清晰度 + 格式判断重复性
        AliyunDownloadMediaInfo downloadMediaInfo = findDownloadingMedia(
                aliyunPlayAuth.getVideoId(),
                aliyunPlayAuth.getQuality(),
                aliyunPlayAuth.getFormat());
        // Both the info and the task come from the same first match in findDownloadItem, so
        // downloadMediaInfo is non-null exactly when oldItem is.
        DownloadTask oldItem = findDownloadItem(aliyunPlayAuth.getVideoId(), aliyunPlayAuth.getQuality(),
                aliyunPlayAuth.getFormat());
        if (downloadMediaInfo != null) {
            AliyunDownloadMediaInfo.Status status = downloadMediaInfo.getStatus();
            if (status == AliyunDownloadMediaInfo.Status.Start) {
                return AliyunErrorCode.ALIVC_SUCCESS.getCode();// 已经开始下载了，不处理
            } else if (status == AliyunDownloadMediaInfo.Status.Wait) {
                // Same pool-saturation test as the data-source path: a Wait task returns success
                // only while active threads fill the pool.
                int threadCount = ((ThreadPoolExecutor) threadPool).getActiveCount();
                int poolSize = ((ThreadPoolExecutor) threadPool).getPoolSize();

                if (threadCount >= poolSize) {
                    return AliyunErrorCode.ALIVC_SUCCESS.getCode();// 正在等待下载，不处理
                }
                oldItem.stop();
            }
        }

        // As in the data-source path, an earlier task with the same key is unlisted.
        downloadItems.remove(oldItem);
        // Unlike the data-source path, the play-auth task also receives the caller's refresh
        // callback.
        DownloadTask downloadItem = new DownloadTask(appContext, aliyunPlayAuth,
                downloadConfig, callback);
        downloadItem.setInfoListener(innerListener);
        downloadItems.add(downloadItem);

        // This path checks space on the new task, while the data-source restart path checks the
        // old task before replacing it.
        if (isSpaceNotEnough(downloadItem)) {
            return AliyunErrorCode.ALIVC_ERR_DONWLOAD_NO_SPACE.getCode();
        } else {
            innerListener.onWait(downloadItem.getMediaInfo());
            threadPool.execute(downloadItem);
            totalSizeKb += (downloadItem.getMediaInfo().getSize() / 1024);
        }

        return AliyunErrorCode.ALIVC_SUCCESS.getCode();
    }

    /**
     * 停止某个媒体的下载
     *
     * @param downloadInfo {@link AliyunDownloadMediaInfo}
     */
    public void stopDownloadMedia(AliyunDownloadMediaInfo downloadInfo) {

        VcPlayerLog.d(TAG, "call stopDownloadMedia()");
        for (DownloadTask downloadItem : downloadItems) {
            AliyunDownloadMediaInfo outMediaInfo = downloadItem.getMediaInfo();
            // The status is read from the listed task, since the caller's downloadInfo may be an
            // older copy, such as one from prepare. Start or Wait stops the task. Any other status
            // except Complete is marked Stop and sent through onStop, which also persists it.
            // Every listed task with the key is handled.
            if (isSameMedia(downloadInfo, outMediaInfo)) {
                AliyunDownloadMediaInfo.Status status = outMediaInfo.getStatus();
                if (status == AliyunDownloadMediaInfo.Status.Start
                        || status == AliyunDownloadMediaInfo.Status.Wait) {
                    downloadItem.stop();
                } else if (status != AliyunDownloadMediaInfo.Status.Complete) {
                    outMediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Stop);
                    innerListener.onStop(outMediaInfo);
                }
            }
        }
    }

    /**
     * 停止多个片段下载
     *
     * @param downloadInfos {@link AliyunDownloadMediaInfo}
     */
    public void stopDownloadMedias(List<AliyunDownloadMediaInfo> downloadInfos) {
        // Each entry is stopped in turn by the same key match; a null list throws
        // NullPointerException in the for-each loop.
        for (AliyunDownloadMediaInfo downloadInfo : downloadInfos) {
            stopDownloadMedia(downloadInfo);
        }
    }

    /**
     * 移除下载任务，删除本地文件,停止任务
     */
    public void removeDownloadMedia(AliyunDownloadMediaInfo downloadInfo) {

        VcPlayerLog.d(TAG, "call removeDownloadMedia()");
        DownloadTask task = null;
        // Only the first listed task with the key is taken here, while stopDownloadMedia visits
        // every match.
        for (DownloadTask downloadItem : downloadItems) {
            AliyunDownloadMediaInfo outMediaInfo = downloadItem.getMediaInfo();
            if (isSameMedia(downloadInfo, outMediaInfo)) {
                task = downloadItem;
                break;
            }
        }

        if (task != null) {
            if (task.getMediaInfo().getStatus() == AliyunDownloadMediaInfo.Status.Start
                    || task.getMediaInfo().getStatus() == AliyunDownloadMediaInfo.Status.Wait) {
                // Passes the caller's info, so stopDownloadMedia acts on every listed task with
                // that key, not only the one found above.
                stopDownloadMedia(downloadInfo);
            }
            // The task is unlisted before deleteDownload, so its later events no longer match a
            // listed key. Stored data and files are deleted whether or not a listed task was found.
            downloadItems.remove(task);
            task.deleteDownload();
            DownloadDbHelper.deleteMedia(downloadInfo, saveDir);
        } else {
            // With no listed task, only DownloadDbHelper.deleteMedia runs for the caller's info,
            // so items that are no longer listed can still be removed.
            DownloadDbHelper.deleteMedia(downloadInfo, saveDir);
        }
    }

    /**
     * 删除监听List中的某个对象
     */
    public void removeDownloadInfoListener(AliyunDownloadInfoListener listener) {
        if (listener != null) {
            // Removes the first occurrence found by equals; a listener added twice needs two calls
            // to remove it.
            listeners.remove(listener);
        }
    }

    /**
     * 删除监听List中的所有对象
     */
    public void clearDownloadInfoListener() {
        listeners.clear();
    }

    public List<AliyunDownloadMediaInfo> getDownloadingMedias() {
        // Returns a new list in downloadItems order, including stopped, failed and completed tasks
        // that are still listed.
        List<AliyunDownloadMediaInfo> mediaInfoList = new ArrayList<AliyunDownloadMediaInfo>();
        for (DownloadTask downloadItem : downloadItems) {

            mediaInfoList.add(downloadItem.getMediaInfo());
        }
        return mediaInfoList;
    }

    private AliyunErrorCode applyConfig(AliyunDownloadConfig configInfo) {
        if (configInfo == null) {
            return AliyunErrorCode.ALIVC_ERR_INVALID_PARAM;
        }
        String dir = configInfo.getDownloadDir();
        VcPlayerLog.d(TAG, "getDownloadDir = " + dir);
        // A null download dir would make this File constructor throw NullPointerException instead
        // of returning an error code.
        File file = new File(dir);
        if (!(file.exists() && file.isDirectory())) {
            // mkdirs creates missing parents as well; its return value is not used, and the
            // recheck below decides the outcome.
            file.mkdirs();
        }
        // Fails when the path is still no directory after mkdirs.
        if (!file.exists() || !file.isDirectory()) {

            return AliyunErrorCode.ALIVC_ERR_DOWNLOAD_INVALID_SAVE_PATH;
        } else {
            // The absolute path is written back into the config, so the config and saveDir agree,
            // and a new DownloadDbHelper is opened on this directory for every accepted config.
            saveDir = file.getAbsolutePath();
            configInfo.setDownloadDir(saveDir);
            infoStore = new DownloadDbHelper(saveDir);
            VcPlayerLog.d(TAG, "setDownloadDir mSaveDir = " + saveDir);
        }
        File secretImage = new File(configInfo.getSecretImagePath());
        if (!secretImage.exists()) {
        }

        TBMPlayer.setEncryptFile(configInfo.getSecretImagePath(), appContext);

        int maxNums = configInfo.getMaxNums();
        // newFixedThreadPool throws IllegalArgumentException when maxNums is 0 or less. Each
        // successful config creates a new pool; the old one ends once its queued tasks have run.
        ExecutorService oldPool = threadPool;
        threadPool = Executors.newFixedThreadPool(maxNums);
        if (oldPool != null) {
            oldPool.shutdown();
        }

        return AliyunErrorCode.ALIVC_SUCCESS;
    }

    private void prepareFromPlayAuth(final AliyunPlayAuth playAuth) {
        // An info carrying only the vid and Error status names the video in failure reports, since
        // real infos exist only after the flow succeeds.
        final AliyunDownloadMediaInfo downloadMediaInfoByVid = createErrorMediaInfo(
                playAuth.getVideoId());
        final DownloadFlow downloadNetFlow = new DownloadFlow(playAuth,
                DownloadFlow.FlowType.prepare) {
            @Override
            public AliyunPlayAuth refreshPlayAuth(String videoId, String quality, String format, String title,
                                                  boolean encrypt) {
                return null;
            }
        };
        downloadNetFlow.setOnDownloadFlowListener(new DownloadFlow.FlowListener() {
            @Override
            public void onFail(int code, String msg) {
                VcPlayerLog.d(TAG, "getDownloadNetFlow onFail : " + msg);
                notifyPrepareError(downloadMediaInfoByVid, code, msg);
            }

            @Override
            public void onSuccess() {
                addPreparedMedias(downloadNetFlow, downloadMediaInfoByVid);

            }

        });
        // get() runs the flow; the listener must be set before it, or results would have nowhere
        // to go.
        downloadNetFlow.get();
    }

    private void prepareFromDataSource(final AliyunDataSource dataSource) {

        final AliyunDownloadMediaInfo downloadMediaInfoByVid = createErrorMediaInfo(
                dataSource.getVideoId());
        final DownloadFlow downloadNetFlow = new DownloadFlow(appContext, dataSource) {
            @Override
            public AliyunPlayAuth refreshPlayAuth(String videoId, String quality, String format, String title,
                                                  boolean encrypt) {
                return null;
            }
        };

        downloadNetFlow.setOnDownloadFlowListener(new DownloadFlow.FlowListener() {
            @Override
            public void onFail(int code, String msg) {
                VcPlayerLog.d(TAG, "getDownloadNetFlow onFail : " + msg);
                notifyPrepareError(downloadMediaInfoByVid, code, msg);
            }

            @Override
            public void onSuccess() {
                VcPlayerLog.d(TAG, "getDownloadNetFlow onSuccess : ");
                addPreparedMedias(downloadNetFlow, downloadMediaInfoByVid);
            }

        });
        // As in prepareFromPlayAuth, the listener is set before get() starts the flow.
        downloadNetFlow.get();
    }

    private void addPreparedMedias(DownloadFlow downloadNetFlow,
                                   AliyunDownloadMediaInfo downloadMediaInfoByVid) {

        // Entries whose getMediaInfo is null are skipped. A null or empty list, or one holding
        // only such entries, ends in NO_MATCH.
        List<DownloadInfoItem> downloadMediaInfos = downloadNetFlow.getDownloadInfos();
        List<AliyunDownloadMediaInfo> aliyunDownloadMediaInfos = new ArrayList<AliyunDownloadMediaInfo>();
        if (downloadMediaInfos != null && !downloadMediaInfos.isEmpty()) {
            for (DownloadInfoItem info : downloadMediaInfos) {

                AliyunDownloadMediaInfo outMediaInfo = info.getMediaInfo();
                if (outMediaInfo != null) {
                    // Each prepared info gets its save path and a stored record before any
                    // listener sees it.
                    outMediaInfo.setSavePath(createSavePath(outMediaInfo, saveDir));
                    infoStore.insert(outMediaInfo);
                    aliyunDownloadMediaInfos.add(outMediaInfo);
                }
            }
        }

        if (aliyunDownloadMediaInfos.isEmpty()) {
            notifyPrepareError(downloadMediaInfoByVid,
                    AliyunErrorCode.ALIVC_ERR_DOWNLOAD_NO_MATCH.getCode(),
                    AliyunErrorCode.ALIVC_ERR_DOWNLOAD_NO_MATCH.getDescription());
        } else {
            innerListener.onPrepared(aliyunDownloadMediaInfos);
        }
    }

    public static String createSavePath(AliyunDownloadMediaInfo dataSource, String saveDirPath) {
        // Joins the directory and the key into one file name; for example, dir "/d", vid "v1",
        // quality "HD" and format "mp4" give "/d/v1_HD_mp4.mp4", so each key maps to its own file.
        return saveDirPath + "/"
                + dataSource.getVid() + "_"
                + dataSource.getQuality() + "_"
                + dataSource.getFormat()
                + ".mp4";
    }

    private boolean isSameMedia(AliyunDownloadMediaInfo downloadInfo,
                                AliyunDownloadMediaInfo outMediaInfo) {
        // Matches only when the caller's vid, format and quality are all non-empty and equal to
        // the listed info's. An info with any of these empty never matches, so stop finds no task
        // and remove goes straight to deleteMedia.
        return !TextUtils.isEmpty(downloadInfo.getVid())
                && downloadInfo.getVid().equals(outMediaInfo.getVid())
                && !TextUtils.isEmpty(downloadInfo.getFormat())
                && downloadInfo.getFormat().equals(outMediaInfo.getFormat())
                && !TextUtils.isEmpty(downloadInfo.getQuality())
                && downloadInfo.getQuality().equals(outMediaInfo.getQuality());
    }

    public List<AliyunDownloadMediaInfo> getUnfinishedDownload() {
        if (infoStore != null) {
            // Returns null, not an empty list, until a config has been accepted.
            return infoStore.queryUnfinished();
        }
        return null;
    }

    private AliyunDownloadMediaInfo createErrorMediaInfo(String vid) {
        // Builds an Error-status info with progress 0 and no save path, so listeners can tell from
        // the status alone that nothing was prepared.
        AliyunDownloadMediaInfo mediaInfo = new AliyunDownloadMediaInfo();
        mediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Error);
        mediaInfo.setProgress(0);
        mediaInfo.setSavePath(null);
        mediaInfo.setVid(vid);
        VcPlayerLog.d(TAG, "newErrorDownloadMediaInfoByVid ..title = " + mediaInfo.getTitle());
        return mediaInfo;
    }

    private AliyunDownloadMediaInfo findDownloadingMedia(String vid, String quality, String format) {
        VcPlayerLog.d(TAG, "call inDownloadList()");

        // Delegates to findDownloadItem, so both methods report the same first match.
        DownloadTask task = findDownloadItem(vid, quality, format);
        if (task != null) {
            return task.getMediaInfo();
        }
        return null;
    }

    private DownloadTask findDownloadItem(String vid, String quality, String format) {

        // Linear scan in list order; the first task whose isSameMedia returns true wins, and later
        // tasks with the same key are never returned.
        for (DownloadTask downloadItem : downloadItems) {

            boolean infoSame = downloadItem.isSameMedia(vid, quality, format);
            VcPlayerLog.d(TAG, "call getDownloadItemInList() infoSame  = " + infoSame);
            if (infoSame) {
                return downloadItem;
            }
        }
        return null;
    }

    private boolean isSpaceNotEnough(DownloadTask item) {
        long availablekb = 0;
        // Free space comes from external or internal storage, depending on where the download dir
        // lies; downloadConfig must already be set, which the start methods check first.
        if (StorageUtil.isExternalMemoryPath(downloadConfig.getDownloadDir())) {
            availablekb = StorageUtil.getAvailableExternalMemorySize();
        } else {
            availablekb = StorageUtil.getAvailableInternalMemorySize();
        }

        // The needed space is the unfinished share of the size in kb, ((100 - progress) * size) /
        // (100 * 1024), with size in bytes as the /1024 elsewhere implies. For example, progress
        // 40 and size 102,400,000 give 60,000 kb; with 70,000 kb free, 10,000 kb would remain and
        // is compared with MINIST_STORAGE_SIZE. A free size of 0 or less counts as enough.
        if ((availablekb > 0) && ((availablekb - ((100 - item.getMediaInfo().getProgress()) * item.getMediaInfo().getSize()) / (100 * 1024)) < StorageUtil.MINIST_STORAGE_SIZE)) {//剩余空间，kb
            return true;
        }

        return false;
    }

    private boolean isStorageLow() {
        long availablekb = 0;
        if (StorageUtil.isExternalMemoryPath(downloadConfig.getDownloadDir())) {
            availablekb = StorageUtil.getAvailableExternalMemorySize();
        } else {
            availablekb = StorageUtil.getAvailableInternalMemorySize();
        }
        // Unlike isSpaceNotEnough, this ignores task sizes and compares free kb with
        // MIN_STORAGE_SIZE alone; a free size of 0 or less is not treated as low.
        if ((availablekb > 0) && (availablekb < StorageUtil.MIN_STORAGE_SIZE)) {
            return true;
        }
        return false;
    }

}
