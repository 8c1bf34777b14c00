/*
 * Checks that with logging on, each logged line reaches the LogProcListener exactly once with its
 * Log priority in front. It also checks that no DORRAREX_API_MODEL_LOG text is passed on.
 */
package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    @Test
    public void logLinesReachTheLogProcListenerOnceEach() {
        // A thread-safe list, because log lines can arrive from threads other than the test's.
        final List<String> lines = new CopyOnWriteArrayList<>();
        Dorrarex.sharedInstance().setLoggingEnabled(true);
        Dorrarex.sharedInstance().setDebugLogProc(new LogProcListener() {
            @Override
            public void onLogMessage(String message, int priority) {
                lines.add(priority + ":" + message);
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dorrarex.sharedInstance().startWithAppID(activity, SdkHost.APP_ID, SdkHost.DEVICE_TOKEN);
        // The format argument shows that the message is formatted before it is passed on.
        Logger.warn("Test", "warned %d time", 1);
        // Gives log lines from other threads time to arrive before they are counted.
        SdkHost.settle(500);

        // Counting for exactly 1, rather than checking contains, catches a line delivered twice.
        assertEquals(1, Collections.frequency(lines, Log.INFO + ":Start Dorrarex SDK Version:2.1.0"));
        assertEquals(1, Collections.frequency(lines, Log.WARN + ":warned 1 time"));
        // The whole list is the failure message, so a failing run shows everything that was
        // logged.
        assertFalse(lines.toString(), lines.toString().contains("DORRAREX_API_MODEL_LOG"));
    }
}
