/*
 * Base class for tests that need the cloud. A new cloud starts and registers its media before each
 * test and stops after it, so no state carries over between tests. Subclasses reach it through the
 * cloud field.
 */
package com.aliyun.vodplayer;

import com.aliyun.vodplayer.media.AliyunVidSource;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import standin.CloudStandIn;

/**
 * Runs the cloud stand-in around each test.
 */
public abstract class CloudFixture {
    protected CloudStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start();
        cloud.registerMedia();
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /**
     * Builds a vid source from the credentials the cloud issues for vid, pointed at its play
     * domain and region; force is passed to setFourceQuality.
     */
    protected AliyunVidSource vidSource(String vid, String quality, boolean force) throws Exception {
        CloudStandIn.Credentials credentials = cloud.issue(vid);
        return new AliyunVidSource.AliyunVidSourceBuilder().setVid(vid).setAcId(credentials.accessKeyId)
                .setAcKey(credentials.accessKeySecret).setStsToken(credentials.securityToken)
                .setAuthInfo(credentials.authInfo).setDomain(cloud.playDomain()).setDomainRegion(cloud.region())
                .setQuality(quality).setFourceQuality(force).build();
    }

    /** What the native player has logged. */
    protected static List<String> nativeLog() {
        // Only messages logged under the tag TBMPlayer, in the order ShadowLog recorded them.
        return ShadowLog.getLogsForTag("TBMPlayer").stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
