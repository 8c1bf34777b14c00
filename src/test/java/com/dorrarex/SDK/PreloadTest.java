/*
 * Checks Wi-Fi preloading of both creatives and what counts as playable. A creative whose video is
 * deleted can still stream, so the SDK stays playable. It no longer counts as preloaded, so
 * only-preload mode makes the SDK unplayable. The test also checks that a cache reset notifies at
 * once, preloads again and leaves no second cache folder.
 */
package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PreloadTest extends AgainstServer {

    /**
     * Path of a creative's end card page, for example <cache>/101_1001/endcard/index.html; other
     * tests use it too.
     */
    static String endCard(Activity activity, String key) {
        return PreloadManager.getCacheDirectory(activity) + "/" + key + "/endcard/index.html";
    }

    @Test
    public void wifiPreloadsEveryCreativeOnlyPreloadCountsFullDownloadsAndResetPreloadsAgain() {
        SdkHost.useNetwork(ConnectivityManager.TYPE_WIFI);
        Activity activity = SdkHost.startSdk();
        SdkHost.await("both creatives", () -> new File(endCard(activity, "101_1001")).exists() && new File(endCard(activity, "102_1002")).exists());
        SdkHost.await("playable", () -> SdkHost.events.contains("playable:true"));
        assertTrue(Dorrarex.sharedInstance().hasPreloadAD());

        // Without their videos the creatives can still stream, but are no longer preloaded.
        for (AdCreative creative : PreloadManager.getInstance().getPreloadList()) {
            new File(creative.getVideoFilePath(activity)).delete();
        }
        // Streaming keeps it playable, though hasPreloadAD is now false.
        assertTrue(Dorrarex.sharedInstance().isAdPlayable());
        assertFalse(Dorrarex.sharedInstance().hasPreloadAD());
        Dorrarex.sharedInstance().setIsOnlyPreload(true);
        assertFalse(Dorrarex.sharedInstance().isAdPlayable());
        SdkHost.await("not playable", () -> SdkHost.events.contains("playable:false"));
        Dorrarex.sharedInstance().setIsOnlyPreload(false);
        SdkHost.await("playable", () -> Dorrarex.sharedInstance().isAdPlayable());

        SdkHost.events.clear();
        Dorrarex.sharedInstance().resetPreloadCache();
        // The reset reports playable:false before it returns, so right after the clear that is the
        // only event.
        assertEquals("[playable:false]", SdkHost.events.toString());
        SdkHost.await("preloaded again", () -> SdkHost.events.contains("playable:true"));
        // Two requestAd calls: the startup preload and the one after the reset.
        assertEquals(2, SdkHost.server.requests("requestAd").size());
        SdkHost.await("downloaded again", () -> Dorrarex.sharedInstance().hasPreloadAD());
        // The old folders were deleted, none is left behind under another name.
        File root = new File(PreloadManager.getCacheDirectory(activity));
        // Of the siblings whose names start with the cache folder's name, only the folder itself
        // may remain.
        assertEquals(List.of(root.getName()), Arrays.stream(root.getParentFile().list())
                .filter(name -> name.startsWith(root.getName())).collect(Collectors.toList()));
    }
}
