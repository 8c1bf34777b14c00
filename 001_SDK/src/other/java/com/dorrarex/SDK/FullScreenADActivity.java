/*
 * Plays a video ad full screen, then swaps it for an ADFragment end card in the same content view,
 * and reports each step to Dorrarex.sharedInstance(). onCreate reads the intent extras and, on
 * first creation only, adds a VideoFragment. Its PlayerListener prepares the end card through
 * loadAdFragment and, on completion, error or skip, posts message 1. FullScreenHandler turns that
 * message into switchFragment, which runs once. It sets the end-card orientation, attaches a
 * TrackingListener, shows the end card and removes the video. closeAd sets closed, so onDestroy
 * sends a close event only when no close was reported yet.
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
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

public class FullScreenADActivity extends Activity implements ADFragment.OnFragmentInteractionListener, VideoFragment.VideoListener {

    /**
     * Created with the activity, so it runs on the looper of the thread that built the activity.
     * It holds the activity only weakly, so a pending message does not keep a finished activity
     * alive.
     */
    private final FullScreenHandler handler = new FullScreenHandler(this);
    private Fragment adFragment;
    private String endcardUrl;
    private String zipUrl;
    private Fragment videoFragment;
    /**
     * Set by closeAd so that onDestroy does not report a second Close event.
     */
    private boolean closed;
    /**
     * Read from "iecOrientionType": 1 gives sensor landscape and 2 gives sensor portrait for the
     * end card; any other value leaves orientation unspecified.
     */
    private int orientationType;
    private boolean autoRotation;
    private boolean portrait;

    /**
     * Set before any work and checked under synchronized, so several message-1 posts, such as an
     * error followed by completion, lead to only one switch.
     */
    private boolean switching;

    private synchronized void switchFragment() {
        // switch to the ad fragment only once
        if (switching) {
            return;
        }
        switching = true;
        LogUtil.debug("ContentValues", "switchFragment() called with: fragment = [" + adFragment + "]");
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // With no end card, closeAd finishes the activity.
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

        ((ADFragment) adFragment).setListener(new TrackingListener() {
            @Override
            public void onStart() {
                Log.d("Dorrarex", "full onDownload: call ");
                downloadAd("");
            }

            @Override
            public void onEnd() {
                Log.d("Dorrarex", " full onClose: call ");
                closeAd("");
            }

            @Override
            public void onTrack(Map map) {
                shareAd(map);
            }
        });
        // On the first switch the end card is added with tag "ad"; if it is already attached, it
        // is only shown.
        if (!adFragment.isAdded()) {
            ft.add(android.R.id.content, adFragment, "ad").commit();
        } else {
            ft.show(adFragment).commit();
        }
        // The video is removed in a separate transaction, after the end card transaction is
        // committed, and the field is cleared, so a later switch removes nothing.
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
        autoRotation = getIntent().getBooleanExtra("autorotation", false);
        portrait = getIntent().getBooleanExtra("isPortrait", false);
        endcardUrl = "file://" + getIntent().getStringExtra("endcard");
        zipUrl = "file://" + getIntent().getStringExtra("iecZipPath");

        String videoUrl = "file://" + local;

        // A streamed ad uses the mp4URL extra unchanged. Otherwise the local "path" extra is
        // loaded as a file URL.
        if (isStreamingVideo) {
            videoUrl = mp4URL;
        }
        // This block runs only on first creation; after recreation it is skipped, so no new
        // VideoFragment or PlayerListener is set up.
        if (savedInstanceState == null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            try {
                videoFragment = VideoFragment.newInstance(videoUrl, null);
                ft.add(android.R.id.content, videoFragment);
                ft.commit();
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
                        // Each progress tick reports Play with its time, applies the video
                        // orientation unless auto-rotation is on, and calls loadAdFragment, so the
                        // end card is ready before playback ends.
                        Dorrarex.sharedInstance().onAdEvent(AdEventType.AD_EVENT_TYPE_Play, time);
                        if (!autoRotation) {
                            if (portrait) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            } else {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            }
                        }
                        loadAdFragment();
                        LogUtil.debug("ContentValues", "onPlayerStart() called");
                    }

                    @Override
                    public void onCompleted() {
                        LogUtil.debug("ContentValues", "OnPlayerFinished() called");
                        loadAdFragment();
                        // Message 1 is handled by FullScreenHandler as switchFragment.
                        handler.sendEmptyMessage(1);
                    }

                    @Override
                    public void onClosed() {
                        LogUtil.debug("Dorrarex", "OnWatchFinished call ");
                        Dorrarex.sharedInstance().onAdEvent(AdEventType.AD_EVENT_TYPE_Finished, 0.0F);
                    }

                    @Override
                    public void onError(Error error) {
                        loadAdFragment();
                        handler.sendEmptyMessage(1);
                        Dorrarex.sharedInstance().onAdEvent(AdEventType.AD_EVENT_TYPE_Finished, 0.0F);
                        LogUtil.error("ContentValues", "OnPlayerError() called with: error = [" + error + "]");
                    }

                    @Override
                    public void onBuffering(int time) {
                        // Buffering is treated as a skip: it switches to the end card and reports
                        // a Skip event with the current time.
                        LogUtil.debug("ContentValues", "OnPlayerSkip() called");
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

    private void loadAdFragment() {
        // A new fragment is built when none exists or whenever ensureEndcard returns true, so
        // while the end card is present each call replaces the instance. For example, ten progress
        // ticks build ten fragments, and only the last one is shown.
        if (adFragment == null || ensureEndcard()) {
            adFragment = ADFragment.newInstance(endcardUrl, zipUrl);
        }
        if (adFragment == null) {
            finish();
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Returns true when the end card exists, or after the zip is unzipped into its folder. Returns
     * false only when neither file exists.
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
            // A null path throws when the prefix is stripped; that exception is caught and
            // reported as a missing file.
            File f = new File(filePath.replaceFirst("^file://", ""));
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;

    }

    private void closeAd(String time) {
        // The flag is set before finish so that onDestroy sees it and skips its own Close event.
        this.closed = true;
        Dorrarex.sharedInstance().onAdEvent(AdEventType.AD_EVENT_TYPE_Close, 0.0F);
        LogUtil.debug("ContentValues", "close() called with: time = [" + time + "]");
        finish();
    }


    private void downloadAd(String time) {
        // A download reports Action and then closes, so each Action event is followed by a Close
        // event.
        Dorrarex.sharedInstance().onAdEvent(AdEventType.AD_EVENT_TYPE_Action, 0.0F);
        LogUtil.debug("ContentValues", "download() called with: time = [" + time + "]");
        closeAd("");
    }

    /**
     * Sharing reports a Share event and passes the parsed link parameters on, but the activity
     * stays open.
     */
    private void shareAd(Map map) {
        Dorrarex.sharedInstance().onAdEvent(AdEventType.AD_EVENT_TYPE_Share, 0.0F);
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
     * super is not called, so the back button is only logged and does not close the ad.
     */
    @Override
    public void onBackPressed() {
        LogUtil.debug("ContentValues", "onBackPressed() called");
    }

    @Override
    protected void onDestroy() {
        // An activity destroyed without closeAd, for example by the system, still reports Close
        // exactly once.
        if (!closed) {
            Dorrarex.sharedInstance().onAdEvent(AdEventType.AD_EVENT_TYPE_Close, 0.0F);
        }
        Log.i("ContentValues", "onDestroy: full screen");
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private static class FullScreenHandler extends Handler {
        final WeakReference<FullScreenADActivity> activityRef;

        FullScreenHandler(FullScreenADActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.debug("ContentValues", "handleMessage() called with: msg = [" + msg + "]");
            // Only message 1 is acted on; other values just reach the base handler.
            switch (msg.what) {
                case 1:
                    activityRef.get().switchFragment();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
