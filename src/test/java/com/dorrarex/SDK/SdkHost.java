package com.dorrarex.SDK;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubs.adserver.AdServerStub;

/**
 * Plays the host's and the platform's part around the SDK in tests: the ad server stand-in on
 * loopback, the URL settings, the connectivity broadcast, and waiting on the main looper.
 */
public class SdkHost {
    static final String APP_ID = "demo-app";
    static final String DEVICE_TOKEN = "demo-device-token";

    public static AdServerStub server;

    /** Every EventListener call, as "name:args". */
    static final List<String> events = new CopyOnWriteArrayList<>();

    static final EventListener listener = new EventListener() {
        public void onAdStart(String slotId) { events.add("start:" + slotId); }
        public void onAdEnd(String slotId, boolean finished, boolean clicked) { events.add("end:" + slotId + ":" + finished + ":" + clicked); }
        public void onAdPlayableChanged(boolean playable) { events.add("playable:" + playable); }
        public void onAdUnavailable(String reason) { events.add("unavailable:" + reason); }
    };

    public static AdServerStub startServer() throws Exception {
        server = new AdServerStub(AdServerStub.defaultDataDir());
        server.start(0, 0);
        System.setProperty("dorrarex.apiBaseUrl", server.apiBaseUrl());
        System.setProperty("dorrarex.logHubUrl", server.logHubUrl());
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSslContext().getSocketFactory());
        return server;
    }

    /** Starts the SDK from a host activity, as an app does, with the system's network broadcast. */
    static Activity startSdk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dorrarex.sharedInstance().setLoggingEnabled(true);
        Dorrarex.sharedInstance().addEventListeners(listener);
        Dorrarex.sharedInstance().startWithAppID(activity, APP_ID, DEVICE_TOKEN);
        networkChanged();
        return activity;
    }

    /** Makes the given ConnectivityManager type the only network (null: none), then broadcasts. */
    public static void useNetwork(Integer type) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(cm);
        shadow.clearAllNetworks();
        NetworkInfo info = null;
        if (type != null) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            shadow.addNetwork(ShadowNetwork.newInstance(type + 100), info);
        }
        shadow.setActiveNetworkInfo(info);
        networkChanged();
    }

    public static void networkChanged() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Runs the main looper for a while, for checks that something did not happen. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
