package com.dorrarex.SDK;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void fetchBeforeStartIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(Dorrarex.sharedInstance().fetchAD(activity));
        assertFalse(Dorrarex.sharedInstance().fetchInterstitialAD(activity, 0, 0, 1));
    }
}
