/*
 * Runs a full-screen ad from fetch to close. The test plays the video, toggles the sound twice,
 * finishes the video, shows the end card and follows its download link. It then ends the ad by
 * resuming the screen after its end card is gone. Finally it checks the order of events sent to
 * reportStatus on the next SDK resume.
 */
package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.widget.ImageButton;
import android.widget.VideoView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdTest extends AgainstServer {

    @Test
    public void videoThenEndCardWithInViewActionThenCloseWithEventsReportedOnResume() throws Exception {
        Activity host = SdkHost.startSdk();
        SdkHost.await("playable", () -> SdkHost.events.contains("playable:true"));
        // Bound before the fetch, so the screen started by the SDK can reach the service.
        SdkHost.bindAdService();

        assertTrue(Dorrarex.sharedInstance().fetchAD(host));
        Intent intent = SdkHost.awaitStartedActivity(FullScreenADActivity.class);
        // Robolectric only records the started intent, so the screen is built from it here.
        ActivityController<FullScreenADActivity> controller = Robolectric.buildActivity(FullScreenADActivity.class, intent).setup();
        Activity screen = controller.get();
        SdkHost.settle(300);

        VideoView video = SdkHost.startVideo(screen, 20000);
        SdkHost.await("onAdStart", () -> SdkHost.events.contains("start:101_1001"));
        ImageButton sound = SdkHost.find(screen.getWindow().getDecorView(), ImageButton.class).get(0);
        // Two clicks give one mute and one unmute, the second and third events reported.
        sound.performClick();
        sound.performClick();
        video.seekTo(17000);
        SdkHost.settle(1000);
        // The completion listener is called by hand, with no player, to end the video.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        SdkHost.settle(300);

        String endCard = "file://" + PreloadTest.endCard(host, "101_1001");
        assertEquals(endCard, shadowOf(SdkHost.webView(screen)).getLastLoadedUrl());
        // Creative 101 has actionType 0: its landing page opens in the end card.
        assertEquals("https://advertiser.example/landing/1001", shadowOf(SdkHost.clickLink(screen, "centrixlinkad://download")).getLastLoadedUrl());
        // On resume the end card's page is looked for: while it is there the ad stays; once it is
        // gone the ad closes, as the close link does.
        controller.pause().resume();
        assertFalse(screen.isFinishing());
        assertTrue(new File(PreloadTest.endCard(host, "101_1001")).delete());
        controller.pause().resume();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        SdkHost.await("onAdEnd", () -> SdkHost.events.contains("end:101_1001:true:true"));
        // Exactly one action request, from the download link and not from the close.
        assertEquals(1, SdkHost.server.requests("action").size());

        // Pending events are sent only on the SDK's onResume.
        Dorrarex.sharedInstance().onResume();
        SdkHost.await("reportStatus", () -> SdkHost.server.requests("reportStatus").size() == 1);
        JSONArray reported = SdkHost.server.requests("reportStatus").get(0).body.getJSONArray("events");
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < reported.length(); i++) {
            types.add(reported.getJSONObject(i).getInt("eventType"));
        }
        // Each reported eventType is 100 plus the AdEventType code, so the list must hold Play,
        // Mute, UnMute, Finished, Action and Close in that order.
        int base = 100;
        assertEquals(List.of(base + AdEventType.AD_EVENT_TYPE_Play.getCode(), base + AdEventType.AD_EVENT_TYPE_Mute.getCode(),
                base + AdEventType.AD_EVENT_TYPE_UnMute.getCode(), base + AdEventType.AD_EVENT_TYPE_Finished.getCode(),
                base + AdEventType.AD_EVENT_TYPE_Action.getCode(), base + AdEventType.AD_EVENT_TYPE_Close.getCode()), types);
    }
}
