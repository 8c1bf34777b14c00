/*
 * Runs the example activity from start to end under Robolectric. It starts the local ad server,
 * binds the ad service, creates the activity, signals a network change and waits until an ad is
 * playable. After each button press it plays every activity the SDK launched to its end card, taps
 * the download and close links, and prints what the end card loaded. A final pause and resume
 * exercises the lifecycle forwarding before teardown.
 */
package com.dorrarex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.dorrarex.SDK.Dorrarex;
import com.dorrarex.SDK.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example host under Robolectric against the ad server stand-in and presses its
 * buttons in turn: mvn -B test -Dtest=ExampleHostRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    @Test
    public void run() throws Exception {
        SdkHost.startServer();
        SdkHost.bindAdService();
        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Signalled after setup, once onCreate has already started the SDK.
        SdkHost.networkChanged();
        ExampleActivity activity = host.get();
        // The buttons are pressed only once an ad is playable.
        SdkHost.await("an ad to be ready", () -> Dorrarex.sharedInstance().isAdPlayable());

        press("video", activity.videoButton);
        press("interstitial", activity.interstitialButton);
        press("splash", activity.splashButton);
        host.pause().resume();
        SdkHost.settle(1500);
        host.pause().stop().destroy();
        // Stopped by hand because this class does not extend AgainstServer.
        SdkHost.server.stop();
    }

    /** Presses a button, then watches each ad screen the SDK starts to its end. */
    private static void press(String name, Button button) throws Exception {
        ExampleActivity.print("press " + name);
        button.performClick();
        SdkHost.settle(1500);
        Intent started;
        // Handles every activity started since the last check, one by one; a press that started
        // none only waits.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ExampleActivity.print("SDK started " + started.getComponent().getShortClassName());
            Activity screen = SdkHost.playToEndCard(started);
            ExampleActivity.print("video played to its end");
            ExampleActivity.print("end card: " + shadowOf(SdkHost.webView(screen)).getLastLoadedUrl());
            // These custom-scheme links are the end card's requests to download and to close.
            SdkHost.clickLink(screen, "centrixlinkad://download");
            SdkHost.settle(1000);
            ExampleActivity.print("after download link: " + shadowOf(SdkHost.webView(screen)).getLastLoadedUrl());
            SdkHost.clickLink(screen, "centrixlinkad://close");
            SdkHost.settle(500);
        }
        // A long wait so that a splash countdown and any later work finish before the next press.
        SdkHost.settle(4000);
    }
}
