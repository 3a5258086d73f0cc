/*
 * Declares the callbacks a download reports through: onPrepared with a list of streams, then
 * per-stream wait, start, progress, m3u8 index, stop, completion and error events.
 */
package com.aliyun.vodplayer.downloader;

import java.util.List;

/**
 * 下载状态回调，在主线程调用.
 */
public interface AliyunDownloadInfoListener {
    void onPrepared(List<AliyunDownloadMediaInfo> infos);

    void onStart(AliyunDownloadMediaInfo info);

    void onProgress(AliyunDownloadMediaInfo info, int percent);

    void onStop(AliyunDownloadMediaInfo info);

    void onCompletion(AliyunDownloadMediaInfo info);

    void onError(AliyunDownloadMediaInfo info, int code, String msg);

    void onWait(AliyunDownloadMediaInfo info);

    void onM3u8IndexUpdate(AliyunDownloadMediaInfo info, int index);
}
