/*
 * Checks the SDK's start-up against the server. Before start, fetches are refused. After start,
 * one activation call and one ad request are sent, the config and a device id are stored, and an
 * end card is unpacked into the cache. NAME_ASCENDING runs a_ before b_, so the refusal is checked
 * first.
 */
package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends AgainstServer {

    @Test
    public void a_fetchBeforeStartIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(Dorrarex.sharedInstance().fetchAD(activity));
        // The interstitial fetch is refused as well, whatever its three numeric arguments are.
        assertFalse(Dorrarex.sharedInstance().fetchInterstitialAD(activity, 0, 0, 1));
    }

    @Test
    public void b_startActivatesStoresConfigAndPreloads() throws Exception {
        // A GSM network whose operator has a three-digit MNC; a fractional splash wait.
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(phone).setCellLocation(new GsmCellLocation());
        // In 310410 the first three digits are the MCC and the rest the MNC, so the activation
        // body is expected to carry mnc 410, not 10.
        shadowOf(phone).setNetworkOperator("310410");
        // The catalogue config is changed before start so the activation reply carries 2.5. The
        // value must survive as the float 2.5, not be cut down to 2.
        SdkHost.server.catalogue().getJSONObject("config").put("osaWaitTime", 2.5);
        Activity activity = SdkHost.startSdk();
        SdkHost.await("preload", () -> SdkHost.events.contains("playable:true"));

        assertEquals(1, SdkHost.server.requests("active").size());
        assertEquals(410, SdkHost.server.requests("active").get(0).body.getJSONObject("cellInfo").getInt("mnc"));
        assertEquals(2.5f, SdkConfig.getInstance().getOsaWaitTime(), 0f);
        // The device id from the activation reply is kept under the key uDID.
        assertNotNull(Dorrarex.sharedInstance().getStore().getPreference("uDID"));
        // The config is also written to a file named config in the SDK cache directory.
        assertTrue(new File(SdkUtils.getCacheDirPath(activity), "config").exists());
        assertEquals(1, SdkHost.server.requests("requestAd").size());
        // The preloaded end card is unpacked under the folder 101_1001, with its index.html at the
        // top level.
        assertTrue(new File(PreloadManager.getCacheDirectory(activity) + "/101_1001/endcard/index.html").exists());
        assertTrue(Dorrarex.sharedInstance().isAdPlayable());
        assertTrue(Dorrarex.sharedInstance().hasPreloadAD());
    }
}
