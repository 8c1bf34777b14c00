/*
 * Shows a cached splash in a FrameLayout supplied by the caller and checks the listener events,
 * the browser intent sent on a click, the removal of the view and the status report sent to the
 * server. The shared recorder turns each SplashADEventListener callback into a short tag in a
 * list, and SplashErrorTest reuses it.
 */
package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SplashTest extends AgainstServer {
    private static final String TARGET = "https://advertiser.example/splash/2001";

    /**
     * Each callback appends one tag, so the order of the calls can be compared as a single string
     * such as [shown, clicked, closed]. Callers pass a CopyOnWriteArrayList, which the awaits can
     * read while tags are being added.
     */
    static SplashADEventListener recorder(final List<String> heard) {
        return new SplashADEventListener() {
            public void onSplashADClosed() { heard.add("closed"); }
            public void onShowSplashPresentView() { heard.add("shown"); }
            public void onShowSplashError(String error) { heard.add("error:" + error); }
            public void onSplashADClicked() { heard.add("clicked"); }
        };
    }

    @Test
    public void cachedSplashShowsInTheContainerCountsDownAndReportsItsEvents() throws Exception {
        SdkHost.installBrowser(TARGET);
        Activity host = SdkHost.startSdk();
        SdkHost.await("splash cached", () -> SplashAdHelper.canShowSplash(host));
        FrameLayout container = new FrameLayout(host);
        host.setContentView(container);
        List<String> heard = new CopyOnWriteArrayList<>();

        // While the splash is shown, the container is expected to hold exactly one child view.
        Dorrarex.sharedInstance().startSplashAD(host, container, 2, recorder(heard));
        SdkHost.await("shown", () -> heard.contains("shown"));
        assertEquals(1, container.getChildCount());
        // Clicking the first ImageView found in the container is expected to open TARGET through
        // an ACTION_VIEW intent.
        SdkHost.find(container, ImageView.class).get(0).performClick();
        assertEquals(TARGET, SdkHost.awaitStarted("target URL", intent -> Intent.ACTION_VIEW.equals(intent.getAction())).getDataString());
        SdkHost.await("closed", () -> heard.contains("closed"));
        // The splash closes after the click with no further input, and each callback is heard
        // once, in this order.
        assertEquals("[shown, clicked, closed]", heard.toString());
        // Closing removes the splash view, which leaves the container empty again.
        assertEquals(0, container.getChildCount());

        SdkHost.await("splash report", () -> SdkHost.server.requests("reportSplashADStatus").size() == 1);
        JSONArray events = SdkHost.server.requests("reportSplashADStatus").get(0).body.getJSONArray("events");
        assertEquals(3, events.length());
        // The report holds three events. The third carries the close code plus 200, so the type of
        // the report is folded into the number.
        assertEquals(200 + AdEventType.AD_EVENT_TYPE_Close.getCode(), events.getJSONObject(2).getInt("eventType"));
    }
}
