/*
 * Shows an interstitial ad as a video followed by an end-card fragment, and reports playback and
 * interaction events to DorrarexService through a bound IEventReport binder. onCreate reads every
 * ad setting from intent extras, builds the VideoFragment and attaches its callbacks. Player
 * start, finish, skip and error each prepare the ADFragment through createFragment, and the last
 * three also post message 1 to the handler, which then runs switchFragment. The service is bound
 * in onStart and unbound in onStop or exitAd, and each report is skipped while serviceBinder is
 * still null. Closing the end card ends the whole process rather than finishing the activity.
 */
package com.dorrarex.SDK;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.dorrarex.SDK.service.DorrarexService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a video fragment, then switches to an ADFragment end card. Ad events go to
 * DorrarexService through the IEventReport binder.
 */
public class InterstitialFADActivity extends Activity implements ADFragment.OnFragmentInteractionListener, VideoFragment.OnFragmentInteractionListener {
    /**
     * Log tag shared by the activity and its static handler.
     */
    private static final String TAG = "ContentValues";

    private boolean enabled = true;
    /**
     * Assigned on connect and not cleared on disconnect; the three send methods check only this
     * for null, not serviceBound.
     */
    private IEventReport serviceBinder;
    /**
     * Guards unbindService so that onStop and exitAd never unbind a connection that is not bound.
     */
    private boolean serviceBound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.info("Dorrarex", "Service has connected.");
            // asInterface turns the raw binder into an IEventReport proxy, or into the local
            // object when the service runs in the same process.
            serviceBinder = IEventReport.Stub.asInterface(service);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info("Dorrarex", "Service has disconnected.");
            serviceBound = false;
        }
    };
    private Fragment adFragment;
    private Fragment videoFragment;
    /**
     * Set once in switchFragment and never cleared, so the switch runs at most once per activity
     * instance.
     */
    private boolean switching;
    /**
     * Comes from the iecOrientionType extra and is passed to ADFragment as well as read by
     * switchFragment.
     */
    private int orientationType;
    private String endcardUrl;
    private String iecZipUrl;
    /**
     * Set only when the intent has the matching extra; otherwise the field default 0 is kept.
     */
    private int videoWidth;
    private int videoHeight;
    private String adId;
    private String playId;
    private int actionType;
    private String actionUrl;

    /**
     * Message 1 is sent from onPlayerFinished, onError and onPlayerSkip, so this can be asked for
     * more than once. The synchronized flag lets only the first request through. orientationType 1 means
     * landscape, 2 means portrait, and any other value (the default is 0) leaves orientation
     * unspecified.
     */
    private synchronized void switchFragment() {
        if (switching) {
            return;
        }
        switching = true;
        Logger.debug(TAG, "switchFragment() called with: fragment = [" + adFragment + "]");
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (null == adFragment) {
            close("");
        }
        switch (orientationType) {
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        ((ADFragment) adFragment).setListener(new AdStateListener() {
            @Override
            public void onOpen() {
                actionClicked("");
            }

            @Override
            public void onClose() {
                close("");
            }

            @Override
            public void onReady() {
                reportAction();
            }

            @Override
            public void onMessage(String s) {
                shareToWx(s);
            }
        });
        // A fragment that is already attached is shown instead of added, because adding the same
        // fragment twice throws IllegalStateException.
        if (!adFragment.isAdded()) {
            transaction.add(android.R.id.content, adFragment, "ad").commit();
        } else {
            transaction.show(adFragment).commit();
        }
        // The video is removed in its own transaction after the end card is committed, and the
        // field is cleared so the removed fragment is not used again.
        if (null != videoFragment && videoFragment.isAdded()) {
            getFragmentManager().beginTransaction().remove(videoFragment).commit();
        }
        videoFragment = null;
    }

    /**
     * Holds the activity weakly so that queued messages don't keep a destroyed activity in memory;
     * onDestroy empties its queue.
     */
    private final ActivityHandler handler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("path");
        String mp4Url = getIntent().getStringExtra("mp4URL");
        boolean streaming = getIntent().getBooleanExtra("isStreamingVideo", false);
        orientationType = getIntent().getIntExtra("iecOrientionType", 0);
        boolean isPortrait = getIntent().getBooleanExtra("isPortrait", false);
        float aspectRatio = getIntent().getFloatExtra("aspect_ratio", 0.8f);
        float videoScale = getIntent().getFloatExtra("videoScale", 1.0f);
        // The margins default to -1, so the locked-orientation branch below runs only when the
        // caller passes both margins as exactly 0.
        float topMargin = getIntent().getFloatExtra("topMarginPercent", -1.0f);
        float leftMargin = getIntent().getFloatExtra("leftMarginPercent", -1.0f);

        actionType = getIntent().getIntExtra("actionType", -1);
        actionUrl = getIntent().getStringExtra("actionURL");
        adId = getIntent().getStringExtra("adid");
        playId = getIntent().getStringExtra("playid");

        if (getIntent().hasExtra("videoHeight")) {
            videoHeight = getIntent().getIntExtra("videoHeight", -1);
        }
        if (getIntent().hasExtra("videoWidth")) {
            videoWidth = getIntent().getIntExtra("videoWidth", -1);
        }

        endcardUrl = "file://" + getIntent().getStringExtra("endcard");
        iecZipUrl = "file://" + getIntent().getStringExtra("iecZipPath");

        String url = "file://" + path;
        if (streaming) {
            url = mp4Url;
        }
        // The close button delay falls back to 5 when close_show_time is absent.
        videoFragment = VideoFragment.newInstance(url, "inter", getIntent().getIntExtra("close_show_time", 5), topMargin, leftMargin, aspectRatio, videoScale);
        Logger.debug(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        // An exception from setCallback is only printed, and onCreate goes on to attach the video.
        try {
            ((VideoFragment) videoFragment).setCallback(new AdListener() {
                @Override
                public void onSoundMuteChanged(boolean isMute, int playTime) {
                    Logger.debug(TAG, "OnSoundMuteChanged() called with: isMute = [%b]", isMute);
                    if (isMute)
                        sendEvent(AdEventType.AD_EVENT_TYPE_Mute.getCode(), playTime);
                    else
                        sendEvent(AdEventType.AD_EVENT_TYPE_UnMute.getCode(), playTime);
                }

                @Override
                public void onPlayerStart(int playTime) {
                    Logger.debug(TAG, "onPlayerStart() called");
                    // Event code 7 carries the ad id and play id as a map and is sent before the
                    // Play value event.
                    Map<String, String> map = new HashMap<>();
                    map.put("adid", adId);
                    map.put("playid", playId);
                    sendEventData(7, map);
                    sendEvent(AdEventType.AD_EVENT_TYPE_Play.getCode(), playTime);
                    // The end card is prepared as soon as playback starts, before any switch is
                    // requested.
                    createFragment();

                }

                @Override
                public void onPlayerFinished() {
                    Logger.debug(TAG, "OnPlayerFinished() called");
                    createFragment();
                    // Posting message 1 defers the switch to the handler instead of running
                    // switchFragment inside the player callback.
                    handler.sendEmptyMessage(1);
                }

                @Override
                public void onWatchFinished() {
                    sendEvent(AdEventType.AD_EVENT_TYPE_Finished.getCode(), 0);
                }

                @Override
                public void onError(Error error) {
                    // Event code 8 carries the ad id and the error text.
                    Map<String, String> map = new HashMap<>();
                    map.put("adid", adId);
                    map.put("error", error.toString());
                    sendEventData(8, map);
                    Logger.error(TAG, "OnPlayerError() called with: error = [%s]", error);
                    createFragment();
                    // An error is also reported as Finished with value 0, and then the end card
                    // follows just as after a normal finish.
                    sendEvent(AdEventType.AD_EVENT_TYPE_Finished.getCode(), 0);
                    handler.sendEmptyMessage(1);
                }

                @Override
                public void onPlayerSkip(int position) {
                    Logger.debug(TAG, "OnPlayerSkip() called");
                    createFragment();
                    handler.sendEmptyMessage(1);
                    // The skip position is sent after the switch is posted; the switch itself runs
                    // later, when the handler processes message 1.
                    sendEvent(AdEventType.AD_EVENT_TYPE_Skip.getCode(), position);
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only a scale of 1 with both margins 0 locks orientation by isPortrait; for example scale
        // 1 with the default margins of -1 falls through to SCREEN_ORIENTATION_USER.
        if (videoScale == 1 && topMargin == 0 && leftMargin == 0) {
            if (isPortrait) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // commitAllowingStateLoss lets the add go through even if the activity state has already
        // been saved.
        transaction.add(android.R.id.content, videoFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Creates the end card when none exists, and recreates it on any later call where
     * ensureEndcard returns true, so repeated callbacks can replace the earlier instance. When
     * adFragment is null the || short-circuits, so the first creation never calls ensureEndcard
     * and never unzips.
     */
    private void createFragment() {
        if (adFragment == null || ensureEndcard()) {
            adFragment = ADFragment.newInstance(endcardUrl,iecZipUrl, orientationType, actionType, actionUrl);
        }
    }

    /**
     * Returns true if the end card exists, or if the zip exists and gets unzipped into the end
     * card's folder. The zip is unzipped again on every call where the end card is missing.
     */
    public boolean ensureEndcard() {
        if (fileExists(endcardUrl))
            return true;
        else {
            if (fileExists(iecZipUrl)) {
                SdkUtils.unzip(new File(iecZipUrl.substring(7)), new File(endcardUrl.substring(7)).getParent(), null);
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean fileExists(String url) {
        Logger.info("ADFragment checkiec endcard", url);
        try {
            File file = new File(url.replaceFirst("^file://", ""));
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
    /**
     * The time argument is only logged.
     */
    private void close(String time) {
        Logger.debug(TAG, "close() called with: time = [%s]", time);
        // Close is reported before exitAd unbinds the service.
        sendEvent(AdEventType.AD_EVENT_TYPE_Close.getCode(), 0);
        exitAd();
    }

    /**
     * A click sends Action and then Close, and ends the process through close.
     */
    private void actionClicked(String url) {
        sendEvent(AdEventType.AD_EVENT_TYPE_Action.getCode(), 0);
        close("");
    }

    /**
     * Runs when the end card reports ready, so Action is sent on display as well as on a click.
     */
    private void reportAction() {
        sendEvent(AdEventType.AD_EVENT_TYPE_Action.getCode(), 0);
    }

    /**
     * Sends Share as a value event, then the url string through reportEvent.
     */
    private void shareToWx(String url) {
        Logger.info(TAG, "WXShare");
        sendEvent(AdEventType.AD_EVENT_TYPE_Share.getCode(), 0);
        sendShareData(url);
    }

    private void exitAd() {
        // Passing 0 for both animations suppresses the exit transition.
        super.overridePendingTransition(0, 0);
        if (serviceBound) {
            Logger.info("Dorrarex", "%s: unbindService.", this.toString());
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // Killing this process ends the activity and everything else running in the same process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent serviceIntent = new Intent(this, DorrarexService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; serviceBinder stays null until
        // onServiceConnected runs, so earlier events are skipped.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the bind in onStart, so each start and stop cycle binds and unbinds once.
        if (serviceBound) {
            Logger.info("Dorrarex", "%s: unbindService.", this.toString());
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * RemoteException is printed and swallowed, so a failed report never interrupts playback or
     * closing.
     */
    private void sendEvent(int eventCode, float eventValue) {
        try {
            if (serviceBinder != null) {
                serviceBinder.reportValue(eventCode, eventValue);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void sendEventData(int eventCode, Map eventValue) {
        try {
            if (serviceBinder != null) {
                serviceBinder.reportMap(eventCode, eventValue);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void sendShareData(String eventValue) {
        try {
            if (serviceBinder != null) {
                serviceBinder.reportEvent(eventValue);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Back presses are only logged, so the ad can be left only through the end card's close or
     * action.
     */
    @Override
    public void onBackPressed() {
        Logger.debug(TAG, "onBackPressed() called");
    }

    @Override
    protected void onDestroy() {
        // Clears pending messages, such as a queued switch request, before the activity is torn
        // down.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private static class ActivityHandler extends Handler {
        final WeakReference<InterstitialFADActivity> activityRef;

        ActivityHandler(InterstitialFADActivity activity) {
            activityRef = new WeakReference<InterstitialFADActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.debug(TAG, "handleMessage() called with: msg = [" + msg + "]");
            // Only message 1 is handled here; every message still reaches the base Handler
            // afterwards.
            switch (msg.what) {
                case 1:
                    if (null != activityRef) {
                        InterstitialFADActivity activity = activityRef.get();
                        if (null != activity) {
                            activity.switchFragment();//切换为ADFragment
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
