/*
 * Runs a placed interstitial in landscape. The test checks that its video container sits at the
 * requested top and left fractions, at half the parent's height, with a 16:9 shape. It then skips
 * near the end with a double tap that counts once, follows the end card's download link and closes
 * through the close link.
 */
package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.dorrarex.SDK.percent.PercentRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest extends AgainstServer {

    @Test
    @Config(qualifiers = "land")
    public void placedVideoIsSkippedToTheEndCardWhoseActionIsReported() throws Exception {
        Activity host = SdkHost.startSdk();
        SdkHost.await("playable", () -> SdkHost.events.contains("playable:true"));
        SdkHost.bindAdService();

        // The three fractions are checked below as top margin, left margin and height, each
        // relative to the root.
        assertTrue(Dorrarex.sharedInstance().fetchInterstitialAD(host, 0.1f, 0.2f, 0.5f));
        Intent intent = SdkHost.awaitStartedActivity(InterstitialFADActivity.class);
        Activity screen = Robolectric.buildActivity(InterstitialFADActivity.class, intent).setup().get();
        SdkHost.settle(300);

        VideoView video = SdkHost.startVideo(screen, 20000);
        View container = (View) video.getParent();
        View root = (View) container.getParent();
        // Margins are divided by the root's size, so 0.1 means a tenth of its height, within 0.01.
        assertEquals(0.1f, ((PercentRelativeLayout.LayoutParams) container.getLayoutParams()).topMargin / (float) root.getHeight(), 0.01f);
        assertEquals(0.2f, ((PercentRelativeLayout.LayoutParams) container.getLayoutParams()).leftMargin / (float) root.getWidth(), 0.01f);
        // A 16:9 video at half the (landscape) parent's height.
        assertEquals(0.5f, container.getHeight() / (float) root.getHeight(), 0.01f);
        // 1280/720 is about 1.778; the container's width over height must match it within 0.01.
        assertEquals(1280f / 720f, container.getWidth() / (float) container.getHeight(), 0.01f);

        video.seekTo(16000);
        SdkHost.settle(800);
        // The close control is the second ImageButton in layout order; it must be visible after
        // the seek to 16000 of 20000 ms.
        ImageButton close = SdkHost.find(screen.getWindow().getDecorView(), ImageButton.class).get(1);
        assertEquals(View.VISIBLE, close.getVisibility());
        // A second tap before the close takes effect changes nothing.
        close.performClick();
        close.performClick();
        SdkHost.settle(1000);
        // The stored events are matched by their text, eventType=100 plus the Skip code; only one
        // is allowed despite two taps.
        assertEquals(1, Dorrarex.sharedInstance().getStore().getEvents().stream()
                .filter(e -> e.toString().contains("eventType=" + (100 + AdEventType.AD_EVENT_TYPE_Skip.getCode()))).count());

        // Creative 101 has actionType 0: its landing page opens in the end card.
        assertEquals("https://advertiser.example/landing/1001", shadowOf(SdkHost.clickLink(screen, "centrixlinkad://download")).getLastLoadedUrl());
        SdkHost.clickLink(screen, "centrixlinkad://close");
        // Closing after the link click ends the ad as finished and clicked.
        SdkHost.await("onAdEnd", () -> SdkHost.events.contains("end:101_1001:true:true"));
        assertEquals(1, SdkHost.server.requests("action").size());
    }
}
