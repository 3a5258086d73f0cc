/*
 * Abstract flow for cloud sources that first parses credentials and then fetches the list of play
 * infos. load() calls the subclass's parsePlayAuth. On success it sets the logger's user id and
 * calls requestMediaList, which reads region, keys, auth info, token, domain and vid from subclass
 * getters. It then generates a client rand with TBMPlayer and runs a PlayInfoFetcher with the
 * rand's encrypted form. The fetched response is stored with the plain rand attached, and
 * getPlayInfo reads both back. Success and failure of either stage reach flowCallback, which sees
 * only one outcome per load.
 */
package com.aliyun.vodplayer.flow;

import com.alivc.player.TBMPlayer;
import com.aliyun.vodplayer.engine.PlayInfoSelector;
import com.aliyun.vodplayer.playinfo.fetch.PlayInfoFetcher;
import com.aliyun.vodplayer.playinfo.response.PlayInfoList;
import com.aliyun.vodplayer.playinfo.response.PlayInfoResponse;
import com.aliyun.vodplayer.report.Logger;
import com.aliyun.vodplayer.utils.VcPlayerLog;

/**
 * 
 * @description：获取视频媒体信息的流程控制类
 *                
 */
public abstract class MediaListFlow extends BaseFlow {
    private static final String TAG = MediaListFlow.class.getSimpleName();
    /**
     * Null until a fetch succeeds, so getPlayInfoList and getEncryptRand return null before that.
     */
    private PlayInfoResponse mediaListInfo;
    /**
     * Replaced on every request, and copied onto the response when that request succeeds.
     */
    private String clientRand;

    @Override
    public void load() {
        parsePlayAuth(new Callback() {
            @Override
            public void onSuccess() {
                // Runs only after a successful parse, because getUserId can return null until the
                // auth is parsed.
                logUserId();
                fetchMediaList();
            }

            @Override
            public void onError(int code, String error) {
                // On a parse failure the logger's user id is reset to empty before the error is
                // passed on.
                Logger.setUserId("");
                if (flowCallback != null) {
                    flowCallback.onError(code, error);
                }
            }
        });
    }

    private void logUserId() {
        Logger.setUserId(getUserId());
    }

    private void fetchMediaList() {
        // Relays the fetch outcome to flowCallback unchanged, with a null check.
        requestMediaList(new Callback() {
            @Override
            public void onSuccess() {
                if (flowCallback != null) {
                    flowCallback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String error) {
                if (flowCallback != null) {
                    flowCallback.onError(code, error);
                }
            }
        });
    }

    /**
     * Before a successful fetch both values are null, so the selector is built from nulls.
     */
    @Override
    public PlayInfoSelector getPlayInfo() {
        PlayInfoList list = getPlayInfoList();
        String rand = getEncryptRand();
        VcPlayerLog.w(TAG, "playInfoList = " + list + " , clientRand = " + rand);
        return new PlayInfoSelector(list, rand);
    }

    protected PlayInfoList getPlayInfoList() {
        VcPlayerLog.w(TAG, "mMediaListInfo = " + mediaListInfo);
        return mediaListInfo != null ? mediaListInfo.getPlayInfoList() : null;
    }

    /**
     * <br/>
     * <p>
     * 获取请求时生成的客户端Rand
     * </p>
     *
     * @return 客户端Rand
     */
    protected String getEncryptRand() {
        VcPlayerLog.w(TAG, "mMediaListInfo = " + mediaListInfo);
        // Returns the plain client rand that requestMediaList stored on the response, not the
        // encrypted form that was sent in the request.
        return mediaListInfo != null ? mediaListInfo.getClientRand() : null;
    }

    /**
     * 获取vid
     */
    protected abstract String getVid();

    /**
     * 获取用户Id
     */
    protected abstract String getUserId();

    /**
     * 获取区域
     */
    protected abstract String getRegion();

    /**
     * 获取密钥Id
     */
    protected abstract String getAccessKeyId();

    /**
     * 获取密钥
     */
    protected abstract String getAccessKeySecret();

    /**
     * 获取授权信息
     */
    protected abstract String getAuthInfo();

    /**
     * 获取安全令牌
     */
    protected abstract String getSecurityToken();

    /**
     * 获取播放域名
     */
    protected abstract String getPlayDomain();

    /**
     * 解析播放凭证
     */
    protected abstract void parsePlayAuth(Callback callback);

    /**
     * 获取对应的音视频流信息
     *
     * @param callback 媒体信息获取回调
     */
    private void requestMediaList(final Callback callback) {
        // 获取区域
        String region = getRegion();
        // 获取钥匙名称
        String accessKeyId = getAccessKeyId();
        // 获取密钥
        String accessKeySecret = getAccessKeySecret();
        // 获取授权信息
        String authInfo = getAuthInfo();
        // 获取token
        String token = getSecurityToken();
        // 获取播放域名
        String playDomain = getPlayDomain();
        // 获取vid
        String vid = getVid();

        // Only the encrypted rand goes to the fetcher; the plain rand is kept in a field and
        // attached to the response on success.
        clientRand = TBMPlayer.getClientRand();
        String encryptRand = TBMPlayer.getEncryptRand(clientRand);

        PlayInfoFetcher mediaListRequest = new PlayInfoFetcher(region, vid, authInfo, accessKeyId,
                accessKeySecret, token, playDomain, encryptRand, new PlayInfoFetcher
                .PlayInfoCallback() {
            @Override
            public void onPlayInfo(PlayInfoResponse responseInfo) {
                VcPlayerLog.e(TAG, "MediaInfoRequest onSuccess : mediaListInfo = "
                        + responseInfo);
                // Stored before the callback runs, so flowCallback.onSuccess can already read the
                // list and rand through getPlayInfo.
                mediaListInfo = responseInfo;
                mediaListInfo.setClientRand(clientRand);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String errorMsg) {

                VcPlayerLog.e(TAG, "MediaInfoRequest fail : code = " + code + ", msg = "
                        + errorMsg);
                if (callback != null) {
                    callback.onError(code, errorMsg);
                }
            }
        });
        // The fetch follows this flow's inThread setting, so a flow set to synchronous also
        // fetches synchronously.
        mediaListRequest.setRunInThread(isInThread());
        mediaListRequest.start();
    }
}
