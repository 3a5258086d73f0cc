/*
 * Picks one stream from a fetched PlayInfoList for a requested quality name and encryption
 * priority, and maps each stream to one of seven quality indexes (FD, LD, SD, HD, 2K, 4K, OD, 0 to
 * 6). A stream's index comes from its activity name, which marks an OD stream, or else from the
 * larger side of its resolution. Without force, selectPlayInfo walks outward from the requested
 * index to the nearest index some stream has; with force it keeps the requested name. Within the
 * chosen quality, encrypted streams are tried before plain ones, and mp4 before flv before m3u8.
 */
package com.aliyun.vodplayer.engine;

import android.text.TextUtils;

import com.aliyun.vodplayer.playinfo.response.PlayInfo;
import com.aliyun.vodplayer.playinfo.response.PlayInfoList;
import com.aliyun.vodplayer.utils.VcPlayerLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlayInfoSelector {

    /**
     * Which streams may be returned: NormalOnly keeps unencrypted streams, EncryptionOnly keeps
     * encrypted ones, and EncryptionNormal allows both, with encrypted tried first.
     */
    public enum Priority {
        NormalOnly, EncryptionOnly, EncryptionNormal
    }

    private PlayInfoList playInfoList;
    /**
     * Stored as given and only handed back by getClientRand; nothing else here reads it.
     */
    private String clientRand;
    /**
     * Starts as "OD" and is overwritten by every selectPlayInfo call that resolves a non-empty
     * quality name, before the stream lookup, so it changes even when that call then returns null.
     */
    private String currentQuality = "OD";

    // FD > LD > SD > HD > OD
    private static final String[] QUALITY_NAMES = {"FD", "LD", "SD", "HD", "2K", "4K", "OD"};
    // 画质首选优先级
    private static final int[] QUALITY_OFFSETS = {0, -1, 1, -2, 2, -3, 3, -4, 4, -5, 5, -6, 6};

    private static final String TAG = PlayInfoSelector.class.getSimpleName();

    public PlayInfoSelector(PlayInfoList playInfoList, String clientRand) {
        this.playInfoList = playInfoList;
        this.clientRand = clientRand;
    }

    public String getClientRand() {
        return clientRand;
    }

    public String getCurrentQuality() {
        return currentQuality;
    }

    /**
     * Uses EncryptionNormal, so an encrypted stream of the chosen quality wins over an unencrypted
     * one.
     */
    public PlayInfo selectPlayInfo(String targetQuality, boolean force) {
        return selectPlayInfo(targetQuality, force, Priority.EncryptionNormal);
    }

    /**
     * Keeps the streams whose encryption flag the priority allows, in list order, ignoring quality
     * and format; null when the list or its streams are missing, an empty list when none match.
     */
    public List<PlayInfo> filterByPriority(Priority priority) {
        if (playInfoList == null) {
            VcPlayerLog.w(TAG, "mPlayInfoList == null");
            return null;
        }

        List<PlayInfo> playInfos = playInfoList.getPlayInfos();
        if (playInfos == null) {
            VcPlayerLog.w(TAG, "playInfos == null");
            return null;
        }

        boolean needEncryption = priority == Priority.EncryptionNormal || priority == Priority.EncryptionOnly;
        boolean needNormal = priority == Priority.EncryptionNormal || priority == Priority.NormalOnly;

        List<PlayInfo> matchPriorityList = new ArrayList<>();

        for (PlayInfo playInfo : playInfos) {
            // 找出符合条件的
            if (playInfo.isEncrypted() && needEncryption) {
                matchPriorityList.add(playInfo);
            } else if (!playInfo.isEncrypted() && needNormal) {
                matchPriorityList.add(playInfo);
            }
        }

        return matchPriorityList;
    }

    /**
     * 选择一个PlayInfo
     *
     * @param targetQuality 画质
     * @param force         true则只返回指定画质的视频，不会fallback到其他画质
     * @return 选中的PlayInfo，找不到则返回null
     */
    public PlayInfo selectPlayInfo(String targetQuality, boolean force, Priority priority) {
        if (playInfoList == null) {
            VcPlayerLog.w(TAG, "mPlayInfoList == null");
            return null;
        }

        List<PlayInfo> playInfos = playInfoList.getPlayInfos();
        if (playInfos == null) {
            VcPlayerLog.w(TAG, "playInfos == null");
            return null;
        }

        // 逻辑是：
        // 1. 如果准备快速切换(force为true)，则只在指定清晰度的视频中查找PlayInfo，找不到就不播放（不需要fallback到其他清晰度）
        // 2. 不强制切换的话，找出与目标清晰度最接近的清晰度，然后在这个清晰度里面找PlaInfo

        String finalQualityStr = null;

        // The target name is used as given, even when no stream has that quality or the name is
        // unknown. In that case no stream matches below and the result is null.
        if (force) {
            // 只播放目标清晰度
            finalQualityStr = targetQuality;
        } else {
            // 从目标清晰度开始往上下开始遍历
            int finalQualityInt = findClosestSupportedQuality(targetQuality);
            // findClosestSupportedQuality gives an index from 0 to 6 or -1, so the array access
            // stays in range and -1 becomes null.
            finalQualityStr = finalQualityInt == -1 ? null : QUALITY_NAMES[finalQualityInt];
        }

        VcPlayerLog.w(TAG, "finalQualityStr == " + finalQualityStr);

        if (TextUtils.isEmpty(finalQualityStr)) {
            return null;
        }

        currentQuality = finalQualityStr;

        // Re-derives the index from the name, needed on the force path where the name came from
        // the caller unchecked.
        int finalQualityInt = qualityIndexOf(finalQualityStr);
        // An unknown name would match the streams that have no quality either.
        if (finalQualityInt == -1) {
            return null;
        }

        // 在目标清晰度中分类得到mp4、flv、m3u8各有哪些
        HashMap<String, PlayInfo> normalPlayInfoList = new HashMap<>();
        HashMap<String, PlayInfo> encryptPlayInfoList = new HashMap<>();

        for (PlayInfo playInfo : playInfos) {
            if (finalQualityInt == getPlayInfoQuality(playInfo)) {
                if (playInfo.isEncrypted()) {
                    encryptPlayInfoList.put(playInfo.getFormat().toLowerCase(), playInfo);
                } else {
                    normalPlayInfoList.put(playInfo.getFormat().toLowerCase(), playInfo);
                }
            }
        }

        // 先返回加密的视频
        if (priority == Priority.EncryptionNormal || priority == Priority.EncryptionOnly) {
            VcPlayerLog.w(TAG, "看看是否能播放加密视频");
            // Fixed format order mp4, then flv, then m3u8; a stream in any other format is never
            // returned. Example: with EncryptionNormal, an encrypted flv and a plain mp4 at HD
            // yield the encrypted flv.
            PlayInfo mp4Info = encryptPlayInfoList.get("mp4");
            VcPlayerLog.w(TAG, "mp4Info == " + mp4Info);
            if (mp4Info != null) {
                return mp4Info;
            }
            PlayInfo flvInfo = encryptPlayInfoList.get("flv");
            VcPlayerLog.w(TAG, "flvInfo == " + flvInfo);
            if (flvInfo != null) {
                return flvInfo;
            }
            PlayInfo m3u8Info = encryptPlayInfoList.get("m3u8");
            VcPlayerLog.w(TAG, "m3u8Info == " + m3u8Info);
            if (m3u8Info != null) {
                return m3u8Info;
            }
        }

        // EncryptionOnly stops here, so it never falls back to unencrypted streams.
        if (priority == Priority.EncryptionOnly) {
            return null;
        }

        if (priority == Priority.EncryptionNormal || priority == Priority.NormalOnly) {
            VcPlayerLog.w(TAG, "看看是否能播放不加密视频");
            PlayInfo mp4Info = normalPlayInfoList.get("mp4");
            VcPlayerLog.w(TAG, "mp4Info == " + mp4Info);
            if (mp4Info != null) {
                return mp4Info;
            }
            PlayInfo flvInfo = normalPlayInfoList.get("flv");
            VcPlayerLog.w(TAG, "flvInfo == " + flvInfo);
            if (flvInfo != null) {
                return flvInfo;
            }
            PlayInfo m3u8Info = normalPlayInfoList.get("m3u8");
            VcPlayerLog.w(TAG, "m3u8Info == " + m3u8Info);
            if (m3u8Info != null) {
                return m3u8Info;
            }
        }

        if (priority == Priority.NormalOnly) {
            return null;
        }

        // Reached with EncryptionNormal when neither map holds an mp4, flv or m3u8 stream at the
        // chosen quality.
        VcPlayerLog.w(TAG, "return null ");
        return null;
    }

    /**
     * @param quality 目标清晰度
     * @return 与目标清晰度最接近的可用清晰度索引，如果不存在，只返回目标清晰度索引
     */
    private int findClosestSupportedQuality(String quality) {
        // The offsets try the target first, then one below, one above, two below and so on, so at
        // equal distance the lower quality wins. Example: target HD (3) with streams only at SD
        // (2) and 2K (4): offset 0 gives 3, missing; offset -1 gives 2, present, so SD is
        // returned. An unknown name starts at -1 and so settles on the lowest available quality;
        // sums outside 0 to 6 never match.
        int qualityIndex = qualityIndexOf(quality);
        List<Integer> supportQualities = getSupportedQualities();
        for (int i = 0; i < QUALITY_OFFSETS.length; i++) {
            int finalQuality = qualityIndex + QUALITY_OFFSETS[i];
            if (supportQualities.contains(finalQuality)) {
                return finalQuality;
            }
        }
        // From a known target every index 0 to 6 is within reach, so this runs only when no stream
        // has a usable quality, or for an unknown name when only OD streams exist; the returned
        // index then leads to a null result.
        return qualityIndex;
    }

    /**
     * 根据PlayInfo获取可用的清晰度
     *
     * @return 进行各种映射后，因为可能多个clarity对应同一个quality，因此需要去重
     */
    private List<Integer> getSupportedQualities() {
        // Each distinct index appears once, in the order first seen; streams mapped to -1 (larger
        // side above 3840 and no OD activity name) are left out.
        List<Integer> supportQualities = new ArrayList<>();

        List<PlayInfo> playInfos = playInfoList.getPlayInfos();
        if (playInfoList == null || playInfos == null) {
            return supportQualities;
        }

        for (PlayInfo playInfo : playInfos) {
            int qualityIndex = getPlayInfoQuality(playInfo);
            if (qualityIndex != -1 && !(supportQualities.contains(qualityIndex))) {
                supportQualities.add(qualityIndex);
            }
        }
        return supportQualities;
    }

    /**
     * Null for a null stream or for one whose larger side exceeds 3840 without an OD activity
     * name.
     */
    public static String getQualityName(PlayInfo info) {
        if (info == null) {
            return null;
        }
        int quality = getPlayInfoQuality(info);
        if (quality == -1) {
            return null;
        }
        return QUALITY_NAMES[quality];
    }

    /**
     * for internal usage only
     */
    private static int getPlayInfoQuality(PlayInfo playInfo) {
        if (playInfo == null) {
            return -1;
        }
        // The activity-name check comes first, so an OD stream counts as OD whatever its
        // resolution; OD (6) is reachable only this way, since the resolution buckets stop at 5.
        int qualityIndex = getStreamQualityIndex(playInfo.getActivityName());
        if (qualityIndex == -1) {
            qualityIndex = qualityFromResolution(playInfo.getMaxSide());
        }
        return qualityIndex;
    }

    /**
     * @param maxWH 分辨率宽或高中较大的一个
     * @return 根据maxWH返回对应的清晰度
     */
    private static int qualityFromResolution(int maxWH) {
        // Upper bounds are inclusive: 1280 maps to SD (2), 1281 to HD (3); zero or negative sides
        // fall into FD, and anything above 3840 gives -1.
        if (maxWH <= 640) {             //FD
            return 0;
        } else if (maxWH <= 960) {      //LD
            return 1;
        } else if (maxWH <= 1280) {     //SD
            return 2;
        } else if (maxWH <= 1920) {     //HD
            return 3;
        } else if (maxWH <= 2560) {     //2K
            return 4;
        } else if (maxWH <= 3840) {     //4K
            return 5;
        }

        return -1;
    }

    private static int getStreamQualityIndex(String activityName) {
        if (!TextUtils.isEmpty(activityName) &&
                ((activityName.contains("S00000001-100000")) || (activityName.contains("S00000001-200000")))) {
            // 通过activityName来获取原画
            return 6;
        } else {
            return -1;
        }
    }

    /**
     * Exact, case-sensitive match on the names in QUALITY_NAMES, so "hd" gives -1.
     */
    private int qualityIndexOf(String quality) {
        if ("FD".equals(quality)) {
            return 0;
        } else if ("LD".equals(quality)) {
            return 1;
        } else if ("SD".equals(quality)) {
            return 2;
        } else if ("HD".equals(quality)) {
            return 3;
        } else if ("2K".equals(quality)) {
            return 4;
        } else if ("4K".equals(quality)) {
            return 5;
        } else if ("OD".equals(quality)) {
            return 6;
        } else {
            return -1;
        }
    }

}
