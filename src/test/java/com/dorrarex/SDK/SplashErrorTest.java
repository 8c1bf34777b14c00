/*
 * Checks both ways a splash request can end in an error report: startSplashAD with nothing cached
 * reports at once, and a cached splash whose streaming request fails reports later.
 */
package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SplashErrorTest extends AgainstServer {

    @Test
    public void nothingToShowIsReportedAsAnError() {
        List<String> heard = new CopyOnWriteArrayList<>();
        Activity host = SdkHost.startSdk();
        Dorrarex.sharedInstance().startSplashAD(host, SplashTest.recorder(heard));
        // The error is heard during the call itself, so the list is checked without waiting.
        assertEquals("[error:no splash ad cached]", heard.toString());

        SdkHost.await("splash cached", () -> SplashAdHelper.canShowSplash(host));
        heard.clear();
        // The next two requestStreamingSplashAD calls are answered with HTTP 500 and status 500; a
        // single error is expected after them.
        SdkHost.server.failNext("requestStreamingSplashAD", 2, 500, 500);
        Dorrarex.sharedInstance().startSplashAD(host, SplashTest.recorder(heard));
        SdkHost.await("error", () -> !heard.isEmpty());
        assertEquals("[error:splash ad request failed]", heard.toString());
    }
}
