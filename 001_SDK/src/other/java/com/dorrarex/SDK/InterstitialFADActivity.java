/*
 * Plays an interstitial video ad, then replaces it with an ADFragment end card, and reports events
 * to Dorrarex.sharedInstance(). Unlike the full-screen flow, onCreate sets the video orientation
 * up front and builds the end card fragment and its TrackingListener at the same time as the
 * VideoFragment. The PlayerListener calls loadAdFragment to unzip the end card if needed, and on
 * completion, error or skip posts message 1. InterstitialHandler turns that message into
 * switchFragment, which runs once, applies the end-card orientation, shows the end card and
 * removes the video.
 */
package com.dorrarex.SDK;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

public class InterstitialFADActivity extends Activity implements ADFragment.OnFragmentInteractionListener, VideoFragment.VideoListener {

    /**
     * Holds the activity weakly, and its handleMessage checks for a cleared reference before
     * switching.
     */
    private final InterstitialHandler handler = new InterstitialHandler(this);
    private Fragment adFragment;
    private String endcardUrl;
    private Fragment videoFragment;
    private String zipUrl;
    /**
     * Read from "iecOrientionType": 1 means landscape and 2 means portrait for the end card, and
     * any other value leaves orientation unspecified.
     */
    private int orientationType;


    /**
     * Guards switchFragment so that repeated message-1 posts switch only once.
     */
    private boolean switching;

    private synchronized void switchFragment() {
        if (switching) {
            return;
        }
        switching = true;

        LogUtil.debug("ContentValues", "switchFragment() called with: fragment = [" + adFragment + "]");
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // With no end card the activity is finished here; in this class onCreate normally builds
        // the fragment first.
        if (adFragment == null) {
            closeAd("");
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

        // The end card from onCreate, with its listener already attached, is added with tag "ad"
        // on first show, or shown if it is already attached.
        if (!adFragment.isAdded()) {
            ft.add(android.R.id.content, adFragment, "ad").commit();
        } else {
            ft.show(adFragment).commit();
        }
        // The video is removed after the end card is committed, and the field is cleared so a
        // later call does nothing to it.
        if (videoFragment != null && videoFragment.isAdded()) {
            getFragmentManager().beginTransaction().remove(videoFragment).commit();
        }
        videoFragment = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String local = getIntent().getStringExtra("path");
        String mp4URL = getIntent().getStringExtra("mp4URL");
        boolean isStreamingVideo = getIntent().getBooleanExtra("isStreamingVideo", false);
        orientationType = getIntent().getIntExtra("iecOrientionType", 0);
        boolean autoRotation = getIntent().getBooleanExtra("autorotation", false);
        boolean portrait = getIntent().getBooleanExtra("isPortrait", false);
        endcardUrl = "file://" + getIntent().getStringExtra("endcard");
        zipUrl = "file://" + getIntent().getStringExtra("iecZipPath");

        String videoUrl = "file://" + local;

        if (isStreamingVideo) {
            videoUrl = mp4URL;
        }

        LogUtil.debug("ContentValues", "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        // Skipped on recreation, so the fragments and listeners are set up only on first creation.
        if (savedInstanceState == null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            try {
                // The video's orientation is fixed before playback unless auto-rotation is
                // allowed; switchFragment later applies the end-card orientation.
                if (!autoRotation) {
                    if (portrait) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                }
                // The second argument "inter" is passed to VideoFragment, while the full-screen
                // flow passes null.
                videoFragment = VideoFragment.newInstance(videoUrl, "inter");
                // The end card is built with no zip path. It is created now so the
                // TrackingListener below can be attached before it is ever shown.
                adFragment = ADFragment.newInstance(endcardUrl, null);
                // replace removes any fragment already in the content view, so the video is the
                // only one shown.
                ft.replace(android.R.id.content, videoFragment);
                ft.commit();
                ((ADFragment) adFragment).setListener(new TrackingListener() {
                    @Override
                    public void onStart() {
                        downloadAd("");
                    }

                    @Override
                    public void onEnd() {
                        closeAd("");
                    }

                    @Override
                    public void onTrack(Map map) {
                        shareAd(map);
                    }
                });
                ((VideoFragment) videoFragment).setListener(new PlayerListener() {
                    @Override
                    public void onStateChanged(boolean isMute, int time) {
                        if (isMute) {
                            Dorrarex.sharedInstance().onAdEvent(AdEventType.AD_EVENT_TYPE_Mute, time);
                        } else {
                            Dorrarex.sharedInstance().onAdEvent(AdEventType.AD_EVENT_TYPE_UnMute, time);
                        }
                        LogUtil.debug("ContentValues", "OnSoundMuteChanged() called with: isMute = [" + isMute + "]");
                    }

                    @Override
                    public void onProgress(int time) {
                        // Each progress tick reports Play and calls loadAdFragment, which unzips
                        // the end card if it is still missing.
                        Dorrarex.sharedInstance().onAdEvent(AdEventType.AD_EVENT_TYPE_Play, time);
                        loadAdFragment();
                        LogUtil.debug("ContentValues", "onPlayerStart() called");
                    }

                    @Override
                    public void onCompleted() {
                        LogUtil.debug("ContentValues", "OnPlayerFinished() called");
                        loadAdFragment();
                        // Message 1 makes InterstitialHandler call switchFragment.
                        handler.sendEmptyMessage(1);
                    }

                    @Override
                    public void onClosed() {
                        // Closing the video reports Finished but does not switch to the end card.
                        Dorrarex.sharedInstance().onAdEvent(AdEventType.AD_EVENT_TYPE_Finished, 0.0F);
                    }

                    @Override
                    public void onError(Error error) {
                        // On error the end card is prepared, Finished is reported, and the switch
                        // is requested.
                        loadAdFragment();
                        Dorrarex.sharedInstance().onAdEvent(AdEventType.AD_EVENT_TYPE_Finished, 0.0F);
                        handler.sendEmptyMessage(1);
                        LogUtil.error("ContentValues", "OnPlayerError() called with: error = [" + error + "]");
                    }

                    @Override
                    public void onBuffering(int time) {
                        LogUtil.debug("ContentValues", "OnPlayerSkip() called");
                        // Buffering counts as a skip: it switches to the end card and reports Skip
                        // with the current time.
                        loadAdFragment();
                        handler.sendEmptyMessage(1);
                        Dorrarex.sharedInstance().onAdEvent(AdEventType.AD_EVENT_TYPE_Skip, time);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unzips the end card if needed, and builds the end card fragment only when there is none, so
     * the one with the listener stays. Unlike the full-screen activity, it never finishes here.
     */
    private void loadAdFragment() {
        // ensureEndcard runs on every call, even when a fragment exists. A new fragment is built
        // only after recreation, when adFragment is null, and that instance gets no listener here.
        if (ensureEndcard() && adFragment == null) {
            adFragment = ADFragment.newInstance(endcardUrl, zipUrl);
        }
    }

    /**
     * Returns true when the end card exists, or after unzipping the zip into its folder. Returns
     * false only when both are absent.
     */
    public boolean ensureEndcard() {

        if (fileExists(endcardUrl)) {
            return true;
        }
        if (!fileExists(zipUrl)) {
            return false;
        }
        SdkUtils.unzip(new File(zipUrl.substring(7)), new File(endcardUrl.substring(7)).getParent(), null);
        return true;
    }

    private boolean fileExists(String filePath) {
        LogUtil.info("ADFragment checkiec endcard", filePath);
        try {
            // A null path makes the prefix strip throw; the exception is caught and reported as a
            // missing file.
            File f = new File(filePath.replaceFirst("^file://", ""));
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;

    }

    /**
     * This class keeps no closed flag, so onDestroy sends no Close event of its own.
     */
    private void closeAd(String time) {
        Dorrarex.sharedInstance().onAdEvent(AdEventType.AD_EVENT_TYPE_Close, 0.0F);
        LogUtil.debug("ContentValues", "close() called with: time = [" + time + "]");
        finish();
    }


    /**
     * Download reports Action, then closes, so each Action is followed by Close.
     */
    private void downloadAd(String time) {
        Dorrarex.sharedInstance().onAdEvent(AdEventType.AD_EVENT_TYPE_Action, 0.0F);
        LogUtil.debug("ContentValues", "download() called with: time = [" + time + "]");
        closeAd("");
    }

    /**
     * Sharing reports Share and passes the link parameters on, but keeps the interstitial open.
     */
    private void shareAd(Map map) {
        Dorrarex.sharedInstance().onAdEvent(AdEventType.AD_EVENT_TYPE_Share, 0.0F);
        LogUtil.info("ContentValues", "WXShare");
        Dorrarex.sharedInstance().sendShare(map);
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
     * super is not called, so the back button does not dismiss the interstitial.
     */
    @Override
    public void onBackPressed() {
        LogUtil.debug("ContentValues", "onBackPressed() called");
    }

    @Override
    protected void onDestroy() {
        // Pending switch messages are dropped so that none reaches the activity after destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private static class InterstitialHandler extends Handler {
        final WeakReference<InterstitialFADActivity> activityRef;

        InterstitialHandler(InterstitialFADActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.debug("ContentValues", "handleMessage() called with: msg = [" + msg + "]");
            switch (msg.what) {
                case 1:
                    // The activity reference may already be cleared, in which case the message is
                    // ignored.
                    if (activityRef != null) {
                        InterstitialFADActivity activity = activityRef.get();
                        if (activity != null) {
                            activity.switchFragment();
                        }
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
