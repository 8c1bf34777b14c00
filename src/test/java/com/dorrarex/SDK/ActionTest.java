package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionTest {
    private static final String APK = "https://advertiser.example/apps/game-1002.apk";

    @Before
    public void setUp() throws Exception {
        SdkHost.startServer();
    }

    @After
    public void tearDown() {
        SdkHost.server.stop();
    }

    @Test
    public void downloadLinkSendsActionOpensTheApkAndTheReplyReachesTheScreen() throws Exception {
        // Only creative 102 (actionType 1, an APK) is served; a browser is installed.
        SdkHost.server.catalogue().getJSONArray("creatives").remove(0);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(APK)), browser);

        Activity host = SdkHost.startSdk();
        SdkHost.await("playable", () -> SdkHost.events.contains("playable:true"));
        SdkHost.bindAdService();
        assertTrue(Dorrarex.sharedInstance().fetchAD(host));
        Activity screen = Robolectric.buildActivity(FullScreenADActivity.class, SdkHost.awaitStartedActivity(FullScreenADActivity.class)).setup().get();
        SdkHost.settle(300);
        SdkHost.startVideo(screen, 20000);
        shadowOf(SdkHost.find(screen.getWindow().getDecorView(), VideoView.class).get(0)).getOnCompletionListener().onCompletion(null);
        SdkHost.settle(300);

        SdkHost.clickLink(screen, "centrixlinkad://download");
        Intent opened = SdkHost.awaitStarted("the APK link", intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        assertEquals(APK, opened.getDataString());
        SdkHost.await("action reply on the screen", () -> APK.equals(shadowOf(SdkHost.webView(screen)).getLastLoadedUrl()));

        // The reply set canAct again, so a later tap sends another action.
        SdkHost.clickLink(screen, "centrixlinkad://download");
        SdkHost.await("second action", () -> SdkHost.server.requests("action").size() == 2);
    }
}
