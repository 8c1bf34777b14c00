package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewAdScreensTest extends AgainstServer {

    private static List<Integer> eventTypes() {
        List<Integer> types = new ArrayList<>();
        for (EventReportData event : Dorrarex.sharedInstance().getStore().getEvents()) {
            // The regex keeps only the digits after eventType=. If toString lacks that field, the
            // whole text is left in place and parseInt throws.
            types.add(Integer.parseInt(event.toString().replaceAll(".*eventType=(\\d+).*", "$1")) - 100);
        }
        return types;
    }

    @Test
    public void pageLinksBecomeAdEvents() {
        Activity host = SdkHost.startSdk();
        SdkHost.await("playable", () -> SdkHost.events.contains("playable:true"));
        assertTrue(Dorrarex.sharedInstance().fetchAD(host));
        // The full-screen activity started by fetchAD is only awaited; both screens below are
        // built directly from an Intent.
        SdkHost.awaitStartedActivity(FullScreenADActivity.class);
        String endCard = PreloadTest.endCard(host, "101_1001");
        // Both screens get the same extras: the ad id, and the end-card path given as both path
        // and endcard.
        Intent extras = new Intent().putExtra("adid", "101_1001").putExtra("path", endCard).putExtra("endcard", endCard);

        // Each screen gets its own copy of the Intent.
        Activity video = Robolectric.buildActivity(VideoADActivity.class, new Intent(extras)).setup().get();
        // The video screen is expected to load the end card as a file URL.
        assertEquals("file://" + endCard, shadowOf(SdkHost.webView(video)).getLastLoadedUrl());
        // exposure with time=0 is expected to record a Play event.
        SdkHost.clickLink(video, "centrixlinkad://exposure?time=0");
        SdkHost.clickLink(video, "centrixlinkad://mute?time=2");
        // A pair without a value is left out, and a missing time counts as 0.
        SdkHost.clickLink(video, "centrixlinkad://unmute?time=2&by=");
        SdkHost.clickLink(video, "centrixlinkad://mute?by=user");
        SdkHost.clickLink(video, "centrixlinkad://skip?time=3");
        // download is expected to record Action and then Close, after which the video screen is
        // finishing.
        SdkHost.clickLink(video, "centrixlinkad://download?time=4");
        assertTrue(video.isFinishing());

        Activity interstitial = Robolectric.buildActivity(InterstitialADActivity.class, new Intent(extras)).setup().get();
        SdkHost.clickLink(interstitial, "centrixlinkad://unmute?time=1");
        SdkHost.clickLink(interstitial, "centrixlinkad://mute?time=3&by=");
        // The empty time= pair is dropped, and the link still records an UnMute event.
        SdkHost.clickLink(interstitial, "centrixlinkad://unmute?time=");
        SdkHost.clickLink(interstitial, "centrixlinkad://mute?by=user");
        // playfinished records Finished, and close then records Close and finishes the
        // interstitial.
        SdkHost.clickLink(interstitial, "centrixlinkad://playfinished?time=9");
        SdkHost.clickLink(interstitial, "centrixlinkad://close?time=9");
        assertTrue(interstitial.isFinishing());

        // Allows pending work to finish before the stored events are read.
        SdkHost.settle(300);
        int mute = AdEventType.AD_EVENT_TYPE_Mute.getCode(), unmute = AdEventType.AD_EVENT_TYPE_UnMute.getCode();
        // Thirteen events in click order: seven from the video screen and six from the
        // interstitial.
        assertEquals(List.of(AdEventType.AD_EVENT_TYPE_Play.getCode(), mute, unmute, mute,
                AdEventType.AD_EVENT_TYPE_Skip.getCode(), AdEventType.AD_EVENT_TYPE_Action.getCode(),
                AdEventType.AD_EVENT_TYPE_Close.getCode(), unmute, mute, unmute, mute,
                AdEventType.AD_EVENT_TYPE_Finished.getCode(), AdEventType.AD_EVENT_TYPE_Close.getCode()), eventTypes());
        // The start event for 101_1001 is also expected among the host's recorded events.
        assertTrue(SdkHost.events.contains("start:101_1001"));
    }
}
