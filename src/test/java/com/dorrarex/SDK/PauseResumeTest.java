/*
 * Checks pause and resume. While paused, a splash request ends in a "too late" error. Resuming
 * sends the pending ad event and splash record to their two report endpoints, refreshes device
 * info with the app id, and leaves both stores empty.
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
public class PauseResumeTest extends AgainstServer {

    @Test
    public void resumeReportsPendingEventsAndRefreshesDeviceInfo() {
        Activity host = SdkHost.startSdk();
        // Waits for a cached splash, so the refusal below comes from the pause and not from a
        // missing splash.
        SdkHost.await("splash cached", () -> SplashAdHelper.canShowSplash(host));
        Dorrarex.sharedInstance().getStore().addEvent(new EventReportData(101, 1001, "ev-1", 1L, 101, 0, 0, false, false, "play-1"));
        // Splash records go to a separate store list and their own report endpoint.
        Dorrarex.sharedInstance().getStore().addDeviceRecord(new AdEvent(201, 2001, "ev-2", 2L, 201, false, "splash-1"));

        // While paused a splash reply comes too late to be shown.
        Dorrarex.sharedInstance().onPause();
        List<String> heard = new CopyOnWriteArrayList<>();
        Dorrarex.sharedInstance().startSplashAD(host, SplashTest.recorder(heard));
        SdkHost.await("splash refused", () -> !heard.isEmpty());
        // The recorder formats errors as "error:" plus the message.
        assertEquals("[error:splash ad reply too late]", heard.toString());

        Dorrarex.sharedInstance().onResume();
        SdkHost.await("reports", () -> SdkHost.server.requests("reportStatus").size() == 1
                && SdkHost.server.requests("reportSplashADStatus").size() == 1);
        // The refresh is seen through the app id now set in the device info.
        SdkHost.await("device info", () -> SdkHost.APP_ID.equals(DeviceInfoManager.getInstance().getDeviceInfo().getAppId()));
        SdkHost.await("events cleared", () -> Dorrarex.sharedInstance().getStore().getEvents().isEmpty()
                && Dorrarex.sharedInstance().getStore().getDeviceRecords().isEmpty());
    }
}
