/*
 * Checks each reason a fetch is refused, in order. Nothing is ready after the first preload list
 * fails. The network is down. An ad is already playing. After a close, the 60-second playInterval
 * has not yet passed.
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

@RunWith(RobolectricTestRunner.class)
public class RefusalsTest extends AgainstServer {

    /**
     * Clears the recorded events, asserts the fetch is refused, and returns what the listener
     * heard, which is that refusal.
     */
    private static String refusal(Activity host) {
        SdkHost.events.clear();
        assertFalse(Dorrarex.sharedInstance().fetchAD(host));
        return SdkHost.events.toString();
    }

    @Test
    public void fetchIsRefusedWithItsReason() throws Exception {
        SdkHost.server.catalogue().getJSONObject("config").put("playInterval", 60);
        // The first preload list fails (both attempts the server's config allows).
        SdkHost.server.failNext("requestAd", 2, 500, 500);
        Activity host = SdkHost.startSdk();
        SdkHost.await("failed preload", () -> SdkHost.server.requests("requestAd").size() == 2);
        // Lets the failed reply be handled before fetching.
        SdkHost.settle(300);
        // The refusal also asks for the preload list again.
        assertEquals("[unavailable:current time not AD item ready, please wait a moment]", refusal(host));

        // The refusal's new preload request is what makes the SDK playable here.
        SdkHost.await("playable", () -> SdkHost.events.contains("playable:true"));
        SdkHost.useNetwork(null);
        assertEquals("[unavailable:network is not ready, please check network is connection]", refusal(host));

        SdkHost.useNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(Dorrarex.sharedInstance().fetchAD(host));
        // A fetch right after a started one is refused while the ad is playing.
        assertEquals("[unavailable:is ad playing , please wait play ad finished]", refusal(host));

        SdkHost.awaitStartedActivity(FullScreenADActivity.class);
        // The screen reports the close through DorrarexService, which calls this.
        Dorrarex.sharedInstance().adEventReport(AdEventType.AD_EVENT_TYPE_Close, 0, null);
        // Closed without finishing or clicking, so both flags are false.
        SdkHost.await("closed", () -> SdkHost.events.contains("end:101_1001:false:false"));
        // playInterval is 60, so a fetch right after the close is refused.
        assertEquals("[unavailable:play ad time interval not yet exceeded.]", refusal(host));
    }
}
