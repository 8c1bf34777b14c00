/*
 * Checks listener bookkeeping without an ad server. Three fetches each find nothing ready and fire
 * onAdUnavailable. Both listeners hear the first, only the one left after removal hears the
 * second, and none hears the third after clearing.
 */
package com.dorrarex.SDK;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListenersTest {

    /**
     * Records only the callback's name, so each list shows which events reached that listener.
     */
    private static EventListener recorder(final List<String> heard) {
        return new EventListener() {
            public void onAdStart(String slotId) { heard.add("start"); }
            public void onAdEnd(String slotId, boolean finished, boolean clicked) { heard.add("end"); }
            public void onAdPlayableChanged(boolean playable) { heard.add("playable"); }
            public void onAdUnavailable(String reason) { heard.add("unavailable"); }
        };
    }

    @Test
    public void addedListenersHearEventsRemovedAndClearedOnesDoNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No server: the SDK starts, and a fetch finds nothing ready.
        Dorrarex.sharedInstance().startWithAppID(activity, SdkHost.APP_ID, SdkHost.DEVICE_TOKEN);
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        EventListener one = recorder(first);
        EventListener two = recorder(second);

        Dorrarex.sharedInstance().addEventListeners(one, two);
        Dorrarex.sharedInstance().fetchAD(activity);
        Dorrarex.sharedInstance().removeEventListeners(two);
        Dorrarex.sharedInstance().fetchAD(activity);
        Dorrarex.sharedInstance().clearEventListeners();
        Dorrarex.sharedInstance().fetchAD(activity);

        // first heard the fetches before clearing; second heard only the one before its removal.
        assertEquals("[unavailable, unavailable]", first.toString());
        assertEquals("[unavailable]", second.toString());
    }
}
