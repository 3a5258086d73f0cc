/*
 * Flow step for a local file or direct URL. load() runs LocalMetadataLoader, stores the
 * LocalMediaInfo it returns and reports success or error to flowCallback. After that, getMediaInfo
 * and getPlayInfo expose one fixed quality, "OD", and one PlayInfo built from that metadata.
 * Before a result arrives, both return objects that hold only defaults.
 */
package com.aliyun.vodplayer.source.local;

import com.aliyun.vodplayer.common.TraceUtil;
import com.aliyun.vodplayer.engine.PlaySources;
import com.aliyun.vodplayer.engine.PlayInfoSelector;
import com.aliyun.vodplayer.flow.BaseFlow;
import com.aliyun.vodplayer.flow.CallbackFlow;
import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.playinfo.response.PlayInfo;
import com.aliyun.vodplayer.playinfo.response.PlayInfoList;
import com.aliyun.vodplayer.source.local.metadata.LocalMetadataLoader;
import com.aliyun.vodplayer.engine.flow.local.model.LocalMediaInfo;

import java.util.ArrayList;
import java.util.List;

public class LocalDataSource extends BaseFlow {

    private LocalMediaInfo localMediaInfo;

    private AliyunLocalSource localSource;

    /**
     * The local source may be null, in which case hasPlayAuth reports false.
     */
    public LocalDataSource(PlaySources dataSourceProxy) {
        localSource = dataSourceProxy.getLocalSource();
    }

    @Override
    protected boolean hasPlayAuth() {
        return localSource != null;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isForceQuality() {
        // The one stream plays whatever quality its size gives.
        return false;
    }

    @Override
    public void load() {
        LocalMetadataLoader request = new LocalMetadataLoader(localSource, new CallbackFlow.Listener<LocalMediaInfo>() {
            @Override
            public void onResult(LocalMediaInfo localMediaInfo) {
                TraceUtil.trace("");
                // The metadata is stored before flowCallback is told, so a success handler can
                // already read it through getMediaInfo or getPlayInfo.
                LocalDataSource.this.localMediaInfo = localMediaInfo;
                if (flowCallback != null) {
                    flowCallback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String msg) {
                TraceUtil.trace("");
                if (flowCallback != null) {
                    flowCallback.onError(code, msg);
                }
            }
        });
        request.start();
    }

    @Override
    public String getQuality() {
        return "OD";
    }

    @Override
    public AliyunMediaInfo getMediaInfo() {
        AliyunMediaInfo aliyunMediaInfo = new AliyunMediaInfo();
        // Uses the same key that getQuality returns, with a size of 0.
        aliyunMediaInfo.addQuality(getQuality(), 0L);
        // The status is fixed as completed for every local source.
        aliyunMediaInfo.setStatus("已完成");

        if (null != localMediaInfo) {
            aliyunMediaInfo.setDuration(localMediaInfo.duration);
            aliyunMediaInfo.setPostUrl(localMediaInfo.coverPath);
            aliyunMediaInfo.setTitle(localMediaInfo.title);
        }
        return aliyunMediaInfo;
    }

    @Override
    public PlayInfoSelector getPlayInfo() {


        // Built even with no metadata, so the list always holds exactly one entry, possibly empty.
        PlayInfo playInfo = new PlayInfo();
        if (null != localMediaInfo) {
            playInfo.setActivityName(localMediaInfo.activityName);
            playInfo.setFormat(localMediaInfo.format);
            playInfo.setDuration(localMediaInfo.duration);
            playInfo.setUrl(localMediaInfo.url);
            playInfo.setWidth(localMediaInfo.width);
            playInfo.setHeight(localMediaInfo.height);
        }
        List<PlayInfo> playInfos = new ArrayList<>();
        playInfos.add(playInfo);

        PlayInfoList playInfoList = new PlayInfoList(playInfos);

        return new PlayInfoSelector(playInfoList, "");

    }
}
