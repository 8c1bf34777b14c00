/*
 * A sample host screen. It turns on SDK logging, registers an EventListener that prints every
 * event, starts the SDK, and builds buttons for a video ad, an interstitial and a splash ad, with
 * a frame beneath them for the splash. Each SDK callback and return value is printed to standard
 * output with an [example] prefix, so a run shows the order of events. The activity's onResume and
 * onPause are passed on to the SDK.
 */
package com.dorrarex.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dorrarex.SDK.Dorrarex;
import com.dorrarex.SDK.EventListener;
import com.dorrarex.SDK.SplashADEventListener;

/**
 * A host app: starts the SDK, prints each of its events, and offers the three kinds of ad.
 */
public class ExampleActivity extends Activity {
    public static final String APP_ID = "demo-app";
    public static final String DEVICE_TOKEN = "demo-device-token";

    /**
     * Package-visible so that ExampleHostRun can press them directly.
     */
    Button videoButton;
    Button interstitialButton;
    Button splashButton;
    FrameLayout splashContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Dorrarex sdk = Dorrarex.sharedInstance();
        // Enabled before startWithAppID, so the start-up lines are logged as well.
        sdk.setLoggingEnabled(true);
        // Registered before the start, so the first events the SDK sends after starting are not
        // missed.
        sdk.addEventListeners(new EventListener() {
            public void onAdStart(String slotId) { print("onAdStart " + slotId); }
            public void onAdEnd(String slotId, boolean finished, boolean clicked) { print("onAdEnd " + slotId + " finished=" + finished + " clicked=" + clicked); }
            public void onAdPlayableChanged(boolean playable) { print("onAdPlayableChanged " + playable); }
            public void onAdUnavailable(String reason) { print("onAdUnavailable " + reason); }
        });
        sdk.startWithAppID(this, APP_ID, DEVICE_TOKEN);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        videoButton = addButton(layout, "Video ad", new View.OnClickListener() {
            public void onClick(View v) { print("fetchAD -> " + sdk.fetchAD(ExampleActivity.this)); }
        });
        interstitialButton = addButton(layout, "Interstitial ad", new View.OnClickListener() {
            public void onClick(View v) { print("fetchInterstitialAD -> " + sdk.fetchInterstitialAD(ExampleActivity.this, 0.1f, 0.1f, 0.8f)); }
        });
        splashButton = addButton(layout, "Splash ad", new View.OnClickListener() {
            public void onClick(View v) {
                // splashContainer is read when the button is pressed, after the assignment below
                // has run, so the splash is drawn inside that frame rather than over the whole
                // content.
                print("startSplashAD -> " + sdk.startSplashAD(ExampleActivity.this, splashContainer, 3, new SplashADEventListener() {
                    public void onSplashADClosed() { print("onSplashADClosed"); }
                    public void onShowSplashPresentView() { print("onShowSplashPresentView"); }
                    public void onShowSplashError(String error) { print("onShowSplashError " + error); }
                    public void onSplashADClicked() { print("onSplashADClicked"); }
                }));
            }
        });
        splashContainer = new FrameLayout(this);
        // Height 0 with weight 1 lets the frame take all the space the buttons leave.
        layout.addView(splashContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Dorrarex.sharedInstance().onResume();
    }

    @Override
    protected void onPause() {
        // The SDK is paused before the activity's own onPause, the reverse of the order in
        // onResume.
        Dorrarex.sharedInstance().onPause();
        super.onPause();
    }

    private Button addButton(LinearLayout layout, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        layout.addView(button);
        return button;
    }

    static void print(String line) {
        // Written to System.out, so the lines appear in the JVM console during a Robolectric run.
        System.out.println("[example] " + line);
    }
}
