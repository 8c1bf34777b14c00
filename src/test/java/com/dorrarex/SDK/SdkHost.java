/*
 * Tests call startServer, then startSdk, which adds the shared listener that records every
 * callback into events. Then they use await or settle to drive the main looper while the SDK's
 * network threads run. The network, service-binding, video and WebView helpers trigger by hand the
 * callbacks Robolectric would not fire on its own. events is a static list, so tests clear it
 * before counting.
 */
package com.dorrarex.SDK;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.dorrarex.SDK.service.DorrarexService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;

import stubs.adserver.AdServerStub;

/**
 * Plays the host's and the platform's part around the SDK in tests: the ad server stand-in on
 * loopback, the URL settings, the connectivity broadcast, and waiting on the main looper.
 */
public class SdkHost {
    /**
     * Passed to startWithAppID on every start; PauseResumeTest expects APP_ID in the refreshed
     * device info.
     */
    static final String APP_ID = "demo-app";
    static final String DEVICE_TOKEN = "demo-device-token";

    /**
     * Set only by startServer; null until then.
     */
    public static AdServerStub server;

    /** Every EventListener call, as "name:args". */
    static final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Formats calls as the tests expect them; for example onAdEnd("101_1001", true, true) adds
     * "end:101_1001:true:true".
     */
    static final EventListener listener = new EventListener() {
        public void onAdStart(String slotId) { events.add("start:" + slotId); }
        public void onAdEnd(String slotId, boolean finished, boolean clicked) { events.add("end:" + slotId + ":" + finished + ":" + clicked); }
        public void onAdPlayableChanged(boolean playable) { events.add("playable:" + playable); }
        public void onAdUnavailable(String reason) { events.add("unavailable:" + reason); }
    };

    /**
     * The two system properties carry the server's URLs. The default SSL socket factory makes
     * HttpsURLConnection use the server's client SSL context. FreshStartTest calls this before
     * startSdk.
     */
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
        // Each call builds a new host activity; the shared listener is added on every call.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dorrarex.sharedInstance().setLoggingEnabled(true);
        Dorrarex.sharedInstance().addEventListeners(listener);
        Dorrarex.sharedInstance().startWithAppID(activity, APP_ID, DEVICE_TOKEN);
        // Without this broadcast the SDK would not hear the current network state at start.
        networkChanged();
        return activity;
    }

    /** Makes the given ConnectivityManager type the only network (null: none), then broadcasts. */
    public static void useNetwork(Integer type) {
        // All networks are cleared first, so the given type is the only one. Its ShadowNetwork id
        // is type + 100, for example 101 for TYPE_WIFI. With null, no network is added and the
        // active info is null.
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
        // Idling runs the queued receivers before the method returns, so callers see their effect
        // at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the platform's part in binding the ad screens to DorrarexService. */
    public static void bindAdService() {
        // Registers the created service's binder, so a bindService call for DorrarexService
        // connects to this instance.
        DorrarexService service = Robolectric.buildService(DorrarexService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DorrarexService.class), service.onBind(new Intent()));
    }

    /** Waits for the SDK to start an activity of the given class and returns its intent. */
    public static Intent awaitStartedActivity(Class<?> activityClass) {
        return awaitStarted(activityClass.getSimpleName(), intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(activityClass.getName()));
    }

    /** Waits for the SDK to start an activity whose intent matches, and returns that intent. */
    public static Intent awaitStarted(String what, Predicate<Intent> match) {
        // A one-element array lets the lambda hand the matched intent out.
        final Intent[] started = new Intent[1];
        await(what, () -> {
            // getNextStartedActivity removes each intent it returns, so a non-matching one is
            // dropped for good.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && match.test(next)) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** The views of a type under root, in layout order. */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root comes before its children, depth first; tests pick views by index in this
        // order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Plays the platform's part for the ad screen's video: prepared, playing at position ms. */
    public static VideoView startVideo(Activity screen, int durationMs) throws Exception {
        VideoView video = find(screen.getWindow().getDecorView(), VideoView.class).get(0);
        shadowOf(video).setDuration(durationMs);
        // Registers a duration for the "ad-video" source, so the shadow player's prepare succeeds.
        // The data source set on the VideoView itself is not touched.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("ad-video"), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("ad-video");
        player.prepare();
        player.start();
        // Hands the prepared, started player to the view's listener, as the platform would when
        // playback begins.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        return video;
    }

    /** Plays the platform's part of a browser that opens the URL. */
    public static void installBrowser(String url) {
        // Registers a browser activity that resolves ACTION_VIEW for exactly this URL.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    /** Runs the ad screen the SDK started, plays its video to the end, and returns the screen. */
    public static Activity playToEndCard(Intent started) throws Exception {
        // The screen class is taken from the intent, so this works for either ad screen.
        Class<? extends Activity> screenClass = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, started).setup().get();
        settle(300);
        VideoView video = startVideo(screen, 20000);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        settle(300);
        return screen;
    }

    /** The screen's last web view. */
    public static WebView webView(Activity screen) {
        List<WebView> views = find(screen.getWindow().getDecorView(), WebView.class);
        // Takes the last WebView in layout order, which the callers expect to be the end card.
        return views.get(views.size() - 1);
    }

    /** Follows a link of the page shown in the screen's web view, as the WebView would. */
    public static WebView clickLink(Activity screen, String url) {
        WebView view = webView(screen);
        // Calls the screen's WebViewClient directly, as a tapped link would, then idles the looper
        // so work it posted runs.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds;
     * fails after 20 s.
     */
    public static void await(String what, BooleanSupplier condition) {
        // Each round advances the looper's clock by 20 ms and also sleeps 20 ms of real time. This
        // lets the SDK's background threads make progress and post their results. The condition is
        // checked after each idle, up to a 20-second deadline.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Checks once more after the deadline; the failure message lists the recorded SDK events.
        assertTrue("timed out waiting for " + what + "; SDK events: " + events, condition.getAsBoolean());
    }

    /** Runs the main looper for a while, for checks that something did not happen. */
    public static void settle(long millis) {
        // Same loop as await without a condition, for checking that nothing happened within the
        // given time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
