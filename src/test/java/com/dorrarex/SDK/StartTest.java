package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends AgainstServer {

    @Test
    public void a_fetchBeforeStartIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(Dorrarex.sharedInstance().fetchAD(activity));
        assertFalse(Dorrarex.sharedInstance().fetchInterstitialAD(activity, 0, 0, 1));
    }

    @Test
    public void b_startActivatesStoresConfigAndPreloads() {
        Activity activity = SdkHost.startSdk();
        SdkHost.await("preload", () -> SdkHost.events.contains("playable:true"));

        assertEquals(1, SdkHost.server.requests("active").size());
        assertNotNull(Dorrarex.sharedInstance().getStore().getPreference("uDID"));
        assertTrue(new File(SdkUtils.getCacheDirPath(activity), "config").exists());
        assertEquals(1, SdkHost.server.requests("requestAd").size());
        assertTrue(new File(PreloadManager.getCacheDirectory(activity) + "/101_1001/endcard/index.html").exists());
        assertTrue(Dorrarex.sharedInstance().isAdPlayable());
        assertTrue(Dorrarex.sharedInstance().hasPreloadAD());
    }
}
