/*
 * Carries what a vid-based play request needs: the vid, an STS AccessKey id, secret and token, an
 * auth info string, the play domain and its region, and the quality choice. VodPlayerExample
 * builds one from credentials issued for a vid and passes it to prepareAsync. Values are set only
 * through AliyunVidSourceBuilder.
 */
package com.aliyun.vodplayer.media;

/**
 * 通过vid和临时的访问密钥（STS）播放的源.
 */
public class AliyunVidSource {
    private String vid;
    private String acId;
    private String acKey;
    private String stsToken;
    private String authInfo;
    private String domain;
    private String domainRegion;
    private String quality;
    /**
     * false unless setFourceQuality(true) is called.
     */
    private boolean fourceQuality;

    public String getVid() {
        return vid;
    }

    public String getAcId() {
        return acId;
    }

    public String getAcKey() {
        return acKey;
    }

    public String getStsToken() {
        return stsToken;
    }

    public String getAuthInfo() {
        return authInfo;
    }

    /**
     * 播放域名
     */
    public String getDomain() {
        return domain;
    }

    public String getDomainRegion() {
        return domainRegion;
    }

    public String getQuality() {
        return quality;
    }

    public boolean isFourceQuality() {
        return fourceQuality;
    }

    public static class AliyunVidSourceBuilder {
        /**
         * Every build call returns this same instance. No setter checks its argument, so build can
         * return a source with null fields, and later setter calls change a source already built.
         */
        private final AliyunVidSource vidSource = new AliyunVidSource();

        public AliyunVidSourceBuilder setVid(String vid) {
            vidSource.vid = vid;
            return this;
        }

        public AliyunVidSourceBuilder setAcId(String acId) {
            vidSource.acId = acId;
            return this;
        }

        public AliyunVidSourceBuilder setAcKey(String acKey) {
            vidSource.acKey = acKey;
            return this;
        }

        public AliyunVidSourceBuilder setStsToken(String stsToken) {
            vidSource.stsToken = stsToken;
            return this;
        }

        public AliyunVidSourceBuilder setAuthInfo(String authInfo) {
            vidSource.authInfo = authInfo;
            return this;
        }

        public AliyunVidSourceBuilder setDomain(String domain) {
            vidSource.domain = domain;
            return this;
        }

        public AliyunVidSourceBuilder setDomainRegion(String domainRegion) {
            vidSource.domainRegion = domainRegion;
            return this;
        }

        public AliyunVidSourceBuilder setQuality(String quality) {
            vidSource.quality = quality;
            return this;
        }

        /**
         * true: play only the given quality, never a nearby one.
         */
        public AliyunVidSourceBuilder setFourceQuality(boolean fourceQuality) {
            vidSource.fourceQuality = fourceQuality;
            return this;
        }

        public AliyunVidSource build() {
            return vidSource;
        }
    }
}
