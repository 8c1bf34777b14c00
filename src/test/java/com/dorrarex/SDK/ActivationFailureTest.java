/*
 * Checks activation retries against failures scripted on the server. A plain 500 error ends after
 * the request's three attempts with no uDID stored. The later status makes the SDK activate again
 * until it succeeds.
 */
package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationFailureTest extends AgainstServer {

    @Test
    public void failedActivationIsRetriedOnlyWhenTheServerAsksForIt() {
        // A plain server error: the request's own attempts, then nothing more.
        SdkHost.server.failNext("active", 3, 500, 500);
        Activity activity = SdkHost.startSdk();
        SdkHost.await("three attempts", () -> SdkHost.server.requests("active").size() == 3);
        // Waits another second to show that no fourth request follows.
        SdkHost.settle(1000);
        assertEquals(3, SdkHost.server.requests("active").size());
        // With no uDID preference stored, activation never completed.
        assertNull(Dorrarex.sharedInstance().getStore().getPreference("uDID"));

        // Status x202 after the attempts: the SDK activates again, and this time it succeeds.
        SdkHost.server.failNext("active", 3, 503, 1202);
        Dorrarex.sharedInstance().startWithAppID(activity, SdkHost.APP_ID, SdkHost.DEVICE_TOKEN);
        SdkHost.await("activated", () -> SdkHost.events.contains("playable:true"));
        // Seven in all: three from the first start, then three failed requests and one successful
        // one from the second.
        assertEquals(7, SdkHost.server.requests("active").size());
    }
}
