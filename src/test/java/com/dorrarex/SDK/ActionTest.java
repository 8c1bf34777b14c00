/*
 * Checks the download action for an APK creative. The end card's download link must open the APK
 * URL with ACTION_VIEW. The server's action reply must then load into the end card's web view, and
 * a second tap must send a second action request.
 */
package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionTest extends AgainstServer {
    private static final String APK = "https://advertiser.example/apps/game-1002.apk";

    @Test
    public void downloadLinkSendsActionOpensTheApkAndTheReplyReachesTheScreen() throws Exception {
        // Only creative 102 (actionType 1, an APK) is served; a browser is installed.
        SdkHost.server.catalogue().getJSONArray("creatives").remove(0);
        // Registers a handler for the APK URL so that the view intent can resolve.
        SdkHost.installBrowser(APK);

        Activity host = SdkHost.startSdk();
        SdkHost.await("playable", () -> SdkHost.events.contains("playable:true"));
        SdkHost.bindAdService();
        assertTrue(Dorrarex.sharedInstance().fetchAD(host));
        Activity screen = SdkHost.playToEndCard(SdkHost.awaitStartedActivity(FullScreenADActivity.class));

        SdkHost.clickLink(screen, "centrixlinkad://download");
        Intent opened = SdkHost.awaitStarted("the APK link", intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        assertEquals(APK, opened.getDataString());
        // The reply's page is the APK URL itself, so the web view's last loaded URL shows that the
        // reply reached the screen.
        SdkHost.await("action reply on the screen", () -> APK.equals(shadowOf(SdkHost.webView(screen)).getLastLoadedUrl()));

        // The reply set canAct again, so a later tap sends another action.
        SdkHost.clickLink(screen, "centrixlinkad://download");
        SdkHost.await("second action", () -> SdkHost.server.requests("action").size() == 2);
    }
}
