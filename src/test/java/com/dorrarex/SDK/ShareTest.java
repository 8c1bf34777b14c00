/*
 * Plays an ad to its end card and follows a share link from that page, checking that the WeChat
 * API object given to the SDK gets one web-page request per click, with the link's fields decoded.
 * A package named com.tencent.mm is installed in the shadow package manager first. The recording
 * API object is set after the SDK starts but before the ad is fetched, so it is in place when the
 * link is clicked.
 */
package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXApiImplV10;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AgainstServer {

    @Test
    public void endCardShareLinkSendsAWebPageToWeChat() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installing a package under this name makes the Robolectric package manager report WeChat
        // as present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        WXApiImplV10 api = new WXApiImplV10();

        Activity host = SdkHost.startSdk();
        Dorrarex.sharedInstance().setWXAPIObject(api);
        SdkHost.await("playable", () -> SdkHost.events.contains("playable:true"));
        SdkHost.bindAdService();
        // The fetch is asserted only after the playable:true event has been seen.
        assertTrue(Dorrarex.sharedInstance().fetchAD(host));
        // The full-screen ad is played through, and the returned activity, which shows the end
        // card, is where the links are clicked.
        Activity screen = SdkHost.playToEndCard(SdkHost.awaitStartedActivity(FullScreenADActivity.class));

        SdkHost.clickLink(screen, "centrixlinkad://share?url=https%3A%2F%2Fadvertiser.example%2Fshare%2F1001&title=Creative%201001&desc=Shared&thumbImage=thumb.png");
        // The test polls until exactly one request is recorded instead of reading api.sent at
        // once.
        SdkHost.await("the request to WeChat", () -> api.sent.size() == 1);
        SendMessageToWX.Req req = (SendMessageToWX.Req) api.sent.get(0);
        assertEquals("https://advertiser.example/share/1001", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("Creative 1001", req.message.title);
        assertEquals("Shared", req.message.description);
        assertNotNull(req.message.thumbData);
        // Scene 1 is the timeline scene in the WeChat SDK; the link names no scene, yet 1 is
        // expected.
        assertEquals(1, req.scene);

        // A pair without a value is left out; the page is still shared.
        SdkHost.clickLink(screen, "centrixlinkad://share?url=https%3A%2F%2Fadvertiser.example%2Fshare%2F1001&title=Again&desc=Shared&thumbImage=");
        SdkHost.await("the second request to WeChat", () -> api.sent.size() == 2);
        // Only the title is checked to tell the second request from the first.
        assertEquals("Again", ((SendMessageToWX.Req) api.sent.get(1)).message.title);
    }
}
