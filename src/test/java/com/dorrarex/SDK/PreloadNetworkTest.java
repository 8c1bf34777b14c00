/*
 * Checks that preloading follows the server's preloadNetworkStatus. With 1 the SDK preloads on a
 * mobile network; with 2 a reset on mobile sends no new preload request.
 */
package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreloadNetworkTest extends AgainstServer {

    @Test
    public void preloadFollowsTheServersNetworkSetting() throws Exception {
        // 1: preload on mobile networks.
        SdkHost.server.catalogue().getJSONObject("config").put("preloadNetworkStatus", 1);
        SdkHost.useNetwork(ConnectivityManager.TYPE_MOBILE);
        SdkHost.startSdk();
        SdkHost.await("mobile preload", () -> SdkHost.events.contains("playable:true"));

        // 2: Wi-Fi only, so a later preload on the mobile network is not requested.
        SdkConfig.getInstance().loadFromJson(SdkHost.server.catalogue().getJSONObject("config").put("preloadNetworkStatus", 2));
        Dorrarex.sharedInstance().resetPreloadCache();
        SdkHost.settle(1500);
        // Still one: only the startup preload was requested.
        assertEquals(1, SdkHost.server.requests("requestAd").size());
    }
}
