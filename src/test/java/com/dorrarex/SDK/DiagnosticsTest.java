/*
 * Checks that the SDK keeps report points in memory, writes them to a file on pause, and uploads
 * them to the log hub on resume. A refused upload keeps the points for the next resume. An
 * uncaught exception is also kept with its stack trace and sent at once, then passed on to the
 * handler that was installed before the SDK started. Once the server's config turns tracking off,
 * a later fetch keeps nothing.
 */
package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest extends AgainstServer {

    @Test
    public void reportsAndCrashesAreKeptSavedAndUploadedUntilTheHubTakesThem() throws Exception {
        // Installed before the SDK starts, so the crash check further down shows the SDK passes
        // exceptions on to the handler it found. The list is copy-on-write because the crashing
        // thread adds to it while the test thread reads it.
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        // Lower bound for the kept timestamp checked after the upload; the upper bound is the time
        // of that check.
        long started = System.currentTimeMillis();
        Activity host = SdkHost.startSdk();
        SdkHost.await("playable", () -> SdkHost.events.contains("playable:true"));
        Dorrarex.sharedInstance().fetchAD(host);
        SdkHost.await("report points kept", () -> Dorrarex.sharedInstance().getLogList().size() >= 2);

        Dorrarex.sharedInstance().onPause();
        // onPause has written the kept points under the cache directory before this check runs.
        assertTrue(new File(SdkUtils.getCacheDirPath(host) + "/dorrarex_log/logs").exists());

        // The hub refuses once: the logs stay for the next try.
        SdkHost.server.failNext("loghub", 1, 500, 500);
        Dorrarex.sharedInstance().onResume();
        SdkHost.await("refused upload", () -> SdkHost.server.requests("loghub").size() == 1);
        // Lets the refused reply be handled, so the non-empty check shows the points survived the
        // failure and were not simply still waiting to go out.
        SdkHost.settle(300);
        assertFalse(Dorrarex.sharedInstance().getLogList().isEmpty());
        // Only a second resume tries the upload again.
        Dorrarex.sharedInstance().onResume();
        SdkHost.await("upload taken", () -> Dorrarex.sharedInstance().getLogList().isEmpty());
        // Index 1 is the accepted upload; index 0 was the refused one.
        JSONArray sent = SdkHost.server.requests("loghub").get(1).body.getJSONArray("events");
        assertEquals(3, sent.getJSONObject(0).getInt("type"));
        long keptAt = sent.getJSONObject(0).getLong("timestamp");
        assertTrue(keptAt + " after " + started, keptAt >= started && keptAt <= System.currentTimeMillis());

        // An uncaught exception is kept with its trace and sent at once.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash for the log hub");
        });
        crashing.start();
        crashing.join();
        // Three log-hub requests: the refused one, the accepted one and the crash upload.
        SdkHost.await("crash upload", () -> SdkHost.server.requests("loghub").size() == 3);
        String trace = SdkHost.server.requests("loghub").get(2).body.getJSONArray("events").getJSONObject(0)
                .getJSONObject("info").getString("callbackStack");
        assertTrue(trace, trace.contains("IllegalStateException: crash for the log hub"));
        // ...and then handed on to the app's own handler.
        assertEquals("crash for the log hub", handedOn.get(0).getMessage());

        // With tracking off (the server's config), nothing is kept.
        SdkHost.server.catalogue().getJSONObject("config").put("enableTracking", false);
        // Starting again fetches the changed config; tracking is off only once it has been
        // applied.
        Dorrarex.sharedInstance().startWithAppID(host, SdkHost.APP_ID, SdkHost.DEVICE_TOKEN);
        SdkHost.await("config", () -> !SdkConfig.getInstance().getEnableTracking());
        // Points kept before the change are still uploaded, so the empty list at the end comes
        // only from the later fetch keeping nothing.
        SdkHost.await("uploaded", () -> Dorrarex.sharedInstance().getLogList().isEmpty());
        Dorrarex.sharedInstance().fetchAD(host);
        SdkHost.settle(500);
        assertTrue(Dorrarex.sharedInstance().getLogList().isEmpty());
    }
}
