/*
 * Checks that a failed download of the creative a fetch has picked ends that play. The test
 * deletes the zip and the end card just after the fetch and makes every download retry fail. The
 * next fetch is then refused, and not for the reason that an ad is still playing.
 */
package com.dorrarex.SDK;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadFailureTest extends AgainstServer {

    @Test
    public void failedDownloadOfThePickedAdEndsThePlay() {
        Activity activity = SdkHost.startSdk();
        SdkHost.await("playable", () -> SdkHost.events.contains("playable:true"));
        // The first online-ready creative is the one this test expects the fetch to pick.
        AdCreative creative = PreloadManager.getInstance().getOnlineReadyItems(activity).get(0);

        assertTrue(Dorrarex.sharedInstance().fetchAD(activity));
        // Before the reply is handled the end card is gone and cannot be fetched again.
        new File(creative.getZipDownloadInfo().getFilePath()).delete();
        new File(PreloadTest.endCard(activity, creative.getCacheKey())).delete();
        // The request key is the zip's file name. Failing ten times in a row covers every retry
        // the SDK makes.
        SdkHost.server.failNext(new File(creative.getZipDownloadInfo().getFilePath()).getName(), 10, 500, 500);
        SdkHost.await("download attempt", () -> SdkHost.server.requests("requestStreamingAd").size() == 1);
        // Gives the failure handling time to end the play before the next fetch.
        SdkHost.settle(1500);

        SdkHost.events.clear();
        assertFalse(Dorrarex.sharedInstance().fetchAD(activity));
        // The refusal must not say an ad is playing, which shows the failed play was cleared.
        assertFalse(SdkHost.events.toString(), SdkHost.events.toString().contains("is ad playing"));
    }
}
