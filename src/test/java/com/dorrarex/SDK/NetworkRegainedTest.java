/*
 * Checks that losing and then regaining the network makes the SDK send a pending event to
 * reportStatus and request the preload list again. The stored events are cleared once the report
 * is accepted.
 */
package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkRegainedTest extends AgainstServer {

    @Test
    public void regainedNetworkReportsPendingEventsAndPreloadsAgain() {
        SdkHost.startSdk();
        SdkHost.await("playable", () -> SdkHost.events.contains("playable:true"));
        // Put straight into the store, so the only way it reaches the server is the report on
        // reconnect.
        Dorrarex.sharedInstance().getStore().addEvent(new EventReportData(101, 1001, "ev-1", System.currentTimeMillis(), 101, 0, 0, false, false, "play-1"));

        // Going to no network first makes the Wi-Fi broadcast a real regain.
        SdkHost.useNetwork(null);
        SdkHost.useNetwork(ConnectivityManager.TYPE_WIFI);
        SdkHost.await("report", () -> SdkHost.server.requests("reportStatus").size() == 1);
        // Two requestAd calls: the startup preload and the one after the regain.
        SdkHost.await("preload", () -> SdkHost.server.requests("requestAd").size() == 2);
        assertEquals("ev-1", SdkHost.server.requests("reportStatus").get(0).body.optJSONArray("events").optJSONObject(0).optString("eventID"));
        SdkHost.await("events cleared", () -> Dorrarex.sharedInstance().getStore().getEvents().isEmpty());
    }
}
