package com.dorrarex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
        SdkHost.networkChanged();
        ExampleActivity activity = host.get();
        SdkHost.await("an ad to be ready", () -> com.dorrarex.SDK.Dorrarex.sharedInstance().isAdPlayable());

        press("video", activity.videoButton);
        press("interstitial", activity.interstitialButton);
        press("splash", activity.splashButton);
        host.pause().stop().destroy();
        SdkHost.server.stop();
    }

    private static void press(String name, android.widget.Button button) {
        ExampleActivity.print("press " + name);
        button.performClick();
        SdkHost.settle(1500);
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ExampleActivity.print("SDK started " + started.getComponent().getClassName() + " " + started.getExtras());
        }
    }
}
