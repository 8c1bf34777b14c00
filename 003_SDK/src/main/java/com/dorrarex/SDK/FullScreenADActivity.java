/*
 * Plays a video ad full screen, then swaps it for an ADFragment end card and reports playback and
 * user actions to a bound service. onCreate reads the intent extras, builds the VideoFragment with
 * a callback and adds it; onStart binds the service whose IEventReport proxy the report methods
 * use. Player start, finish, error and skip call finishIfNoAd, which prepares the end card and
 * builds the ADFragment. Finish, error and skip then post MSG_BRING_ENDCARD so WeakActivityHandler
 * runs switchToAd on the main thread. The end card's listener turns its events into reports, into
 * an action request whose callback can load a URL back into the end card, or into onClose, which
 * ends the process.
 */
package com.dorrarex.SDK;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.dorrarex.SDK.service.DorrarexService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class FullScreenADActivity extends Activity implements ADFragment.OnFragmentInteractionListener, VideoFragment.OnFragmentInteractionListener {

    private static final String TAG = "ContentValues";

    private int iecOrientation;
    private String adId, playId;
    private String endcardUrl;
    private String zipUrl;

    private Fragment videoFragment;
    private Fragment adFragment;
    private boolean autoRotation;
    private boolean portrait;
    private String videoUrl;

    /**
     * Set by onClose so that onDestroy does not report a second close.
     */
    private boolean closed;

    /**
     * Makes switchToAd do its work only once, even if several callbacks post MSG_BRING_ENDCARD.
     */
    private boolean switching;
    /**
     * Allows only one action request at a time; actionCallback sets it back to true in
     * onVideoCompleted or onEventEnd.
     */
    private boolean canAct = true;
    /**
     * Null until the service connects, and the report helpers skip their call while it is null; it
     * is not cleared on disconnect.
     */
    private IEventReport adService;
    private boolean serviceBound = false;

    /**
     * serviceBound lets onStop and terminate each unbind only while a connection is held.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.info("Dorrarex", "Service has connected.");
            adService = IEventReport.Stub.asInterface(service);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info("Dorrarex", "Service has disconnected.");
            serviceBound = false;
        }
    };

    @Override
    public void onBackPressed() {
        // Not calling super means the back key does not close the ad.
        Logger.debug(TAG, "onBackPressed() called");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("Dorrarex", "full screen ad activity onCreate.");
        String videoUrl = getIntent().getStringExtra("path");
        String mp4URL = getIntent().getStringExtra("mp4URL");
        boolean isStreamingVideo = getIntent().getBooleanExtra("isStreamingVideo", false);
        iecOrientation = getIntent().getIntExtra("iecOrientionType", 0);
        autoRotation = getIntent().getBooleanExtra("autorotation", false);
        portrait = getIntent().getBooleanExtra("isPortrait", false);
        adId = getIntent().getStringExtra("adid");
        playId = getIntent().getStringExtra("playid");
        endcardUrl = "file://"+getIntent().getStringExtra("endcard");
        zipUrl = "file://"+ getIntent().getStringExtra("iecZipPath");
        float videoAspectRatio = getIntent().getFloatExtra("aspect_ratio", 1.0F);
        float videoScale = getIntent().getFloatExtra("videoScale", 1.0F);
        float topMarginPercent = getIntent().getFloatExtra("topMarginPercent", -1.0F);
        float leftMarginPercent = getIntent().getFloatExtra("leftMarginPercent", -1.0F);


        this.videoUrl = "file://"+videoUrl;
        if (isStreamingVideo) {
            this.videoUrl = mp4URL;
        }
        // Defaults to 5 when the intent does not set it, and is passed to VideoFragment as is.
        int roundPlayer = getIntent().getIntExtra("close_show_time", 5);
        videoFragment = VideoFragment.newInstance(this.videoUrl, null, roundPlayer, topMarginPercent, leftMarginPercent, videoAspectRatio, videoScale);
        try{
            ((VideoFragment)videoFragment).setCallback(new AdListener() {
                @Override
                public void onSoundMuteChanged(boolean isMute, int duration) {
                    if(isMute){
                        // The mute or unmute report carries the duration the player passed in.
                        reportEvent(AdEventType.AD_EVENT_TYPE_Mute.getCode(), duration);
                    }else{
                        reportEvent(AdEventType.AD_EVENT_TYPE_UnMute.getCode(), duration);
                    }

                    Logger.debug(TAG, "OnSoundMuteChanged() called with: isMute = [%b]", isMute);
                }

                @Override
                public void onPlayerStart(int progress) {
                    Logger.debug(TAG, "onPlayerStart() called");
                    Map<String, String> eventData = new HashMap<>();
                    eventData.put("adid", adId);
                    eventData.put("playid", playId);
                    // Event type 7 reports the ad and play ids as a map before the Play event
                    // carries the start progress.
                    reportEventWithParams(7, eventData);
                    reportEvent(AdEventType.AD_EVENT_TYPE_Play.getCode(), progress);

                    // Called already at start, so an ad with neither an end card nor a zip ends
                    // the process before the video plays on.
                    finishIfNoAd();
                }

                @Override
                public void onPlayerFinished() {
                    Logger.debug(TAG, "OnPlayerFinished() called");
                    finishIfNoAd();
                    handler.sendEmptyMessage(MSG_BRING_ENDCARD);
                }

                @Override
                public void onWatchFinished() {
                    Logger.debug("Dorrarex", "OnWatchFinished call ");
                    reportEvent(AdEventType.AD_EVENT_TYPE_Finished.getCode(), 0);
                }

                @Override
                public void onError(Error error) {
                    Map<String, String> eventData = new HashMap<>();
                    eventData.put("adid", adId);
                    eventData.put("error", error.toString());
                    // Event type 8 reports the ad id with the error text, and the error is also
                    // counted as Finished below.
                    reportEventWithParams(8, eventData);
                    Logger.error(TAG, "OnPlayerError() called with: error = [%s]", error);
                    finishIfNoAd();
                    handler.sendEmptyMessage(MSG_BRING_ENDCARD);
                    reportEvent(AdEventType.AD_EVENT_TYPE_Finished.getCode(), 0);
                }

                @Override
                public void onPlayerSkip(int stop) {
                    finishIfNoAd();
                    handler.sendEmptyMessage(MSG_BRING_ENDCARD);
                    // skip
                    reportEvent(AdEventType.AD_EVENT_TYPE_Skip.getCode(), stop);
                }
            });
        }catch (Exception e){
        }

        // The orientation is locked only when auto-rotation is off, to sensor portrait or sensor
        // landscape as isPortrait says.
        if (!autoRotation) {
            if (portrait) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }

        // go full screen
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // The video goes into the window's content container, which switchToAd later uses for the
        // end card as well.
        fragmentTransaction.add(android.R.id.content, videoFragment);
        fragmentTransaction.commit();
    }

    /**
     * Builds the ad fragment once the end card is there. With no ad fragment, terminate kills the process, so a caller's following lines only run
     * when an ad fragment exists.
     */
    private void finishIfNoAd() {
        // Once adFragment exists it is not rebuilt, but prepareEndcard still runs, so an end card
        // that has gone missing is unpacked again from the zip.
        if (adFragment != null) {
            // unpacks the endcard if needed; the result is not used here
            prepareEndcard();
        } else if (prepareEndcard()) {
            // actionType defaults to 0 when the intent lacks it, which makes the end card load
            // actionURL itself on download.
            adFragment = ADFragment.newInstance(endcardUrl, zipUrl, iecOrientation,
                    getIntent().getIntExtra("actionType", 0), getIntent().getStringExtra("actionURL"));
        }

        if (adFragment == null) {
            terminate();
            handler.removeCallbacksAndMessages(null);
        }
    }


    private void terminate() {
        // Turns off the transition animation and releases the service binding before the process
        // is killed.
        overridePendingTransition(0, 0);
        if (serviceBound){
            Logger.info("Dorrarex", "%s: unbindService.", this.toString());
            unbindService(serviceConnection);
            serviceBound = false;
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Returns true when the end card exists, or when the zip exists and is unpacked into the
     * end card's folder. Returns false when neither exists.
     */
    public boolean prepareEndcard() {
        if (fileExists(endcardUrl)) {
            return true;
        }

        if (fileExists(zipUrl)) {
            SdkUtils.unzip(new File(zipUrl.substring(7)), new File(endcardUrl.substring(7)).getParent(), null);
            return true;
        }
        return false;
    }

    private boolean fileExists(String f) {
        Logger.info("ADFragment checkiec endcard", f);
        // A null argument or any exception counts the same as a missing file and gives false.
        try {
            File file = new File(f.replaceFirst("^file://", ""));
            if (file != null && file.exists()) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }


    /**
     * synchronized together with the switching flag means a skip followed by a finish switches
     * only once.
     */
    private synchronized void switchToAd() {
        if (switching) {
            return;
        }
        switching = true;
        Logger.debug(TAG, "switchFragment() called with: fragment = [" + adFragment + "]");
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // A null adFragment ends the process through onClose and terminate, so the cast below
        // never sees null.
        if (adFragment == null) {
            onClose("");
        }

        ((ADFragment)adFragment).setListener(new AdStateListener() {
            // Download with a nonzero actionType sends an action request, close ends the ad, share
            // is reported along with its text, and ready reports the Action event.
            @Override
            public void onOpen() {
                Log.d("Dorrarex", "full onDownload: call ");
                onDownload("");
            }

            @Override
            public void onClose() {
                Log.d("Dorrarex", " full onClose: call ");
                FullScreenADActivity.this.onClose("");
            }

            @Override
            public void onMessage(String param) {
                onShare(param);
            }

            @Override
            public void onReady() {
                reportEvent(AdEventType.AD_EVENT_TYPE_Action.getCode(), 0);
            }
        });
        // The end card is added on the first switch, or shown if it was already added.
        if (!adFragment.isAdded()) {
            fragmentTransaction.add(android.R.id.content, adFragment, "ad").commit();
        } else {
            fragmentTransaction.show(adFragment).commit();
        }

        if (videoFragment != null) {
            if (videoFragment.isAdded()){
                // The switch above is already committed, so the removal takes its own transaction.
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.hide(videoFragment);
                fragmentTransaction.remove(videoFragment);
                fragmentTransaction.commit();
            }
        }

        // With videoFragment cleared, later calls skip removing the video.
        videoFragment = null;
    }


    private void onClose(String time) {
        Logger.debug(TAG, "close() called with: time = [%s]", time);
        closed = true;
        // The close is reported before terminate unbinds the service and kills the process.
        reportEvent(AdEventType.AD_EVENT_TYPE_Close.getCode(), 0);
        terminate();
    }

    private void onDownload(String time) {
        // canAct stays false until actionCallback answers, so repeated download taps send one
        // request.
        if (canAct){
            canAct = false;
            try {
                adService.reportValueWithCallback(AdEventType.AD_EVENT_TYPE_Action.getCode(),0, actionCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The service calls these methods through the binder; onEventEnd reloads the end card with the
     * given URL only while it is visible, and ADFragment.loadUrl posts that load to its own
     * handler.
     */
    IEventReportCallback.Stub actionCallback = new IEventReportCallback.Stub() {
        @Override
        public void onVideoCompleted() {
            canAct = true;
        }

        @Override
        public void onVideoClosed() {
            onClose("");
        }

        @Override
        public void onEventStart(String url) {

        }

        @Override
        public void onEventEnd(String url) {
            canAct = true;
            if (adFragment != null && adFragment.isVisible()){
                ((ADFragment) adFragment).loadUrl(url);
            }
        }

        @Override
        public void onVideoProgress(int progress, float stopTime) {

        }
    };

    private void onShare(String time) {
        // The Share event is reported first, then the share text goes through reportEvent.
        reportEvent(AdEventType.AD_EVENT_TYPE_Share.getCode(), 0);
        reportShare(time);
    }


    @Override
    protected void onStart() {
        super.onStart();
        Logger.info("Dorrarex", "%s: bindService.", this.toString());
        Intent intent = new Intent(this, DorrarexService.class);
        // The service is bound on each start and unbound on stop; BIND_AUTO_CREATE creates it if
        // it is not already running.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            Logger.info("Dorrarex", "%s: unbindService.", this.toString());
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        Log.i("ContentValues", "onDestroy: full screen");
        // Pending end card switches are dropped, and a close is reported unless onClose already
        // did it.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        if(!closed) {
            reportEvent(AdEventType.AD_EVENT_TYPE_Close.getCode(), 0);
        }
    }

    private void reportEvent(int type, float value){
        // Each report helper skips its call while no service is connected, and only prints a
        // RemoteException.
        try {
            if (adService != null) {
                adService.reportValue(type, value);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void reportShare(String content){
        try {
            if (adService != null) {
                adService.reportEvent(content);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void reportEventWithParams(int type, Map<String, String> info){
        try {
            if (adService != null) {
                adService.reportMap(type, info);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches case 1 in WeakActivityHandler.handleMessage.
     */
    private final static int MSG_BRING_ENDCARD = 1;
    /**
     * Created while the activity is constructed, so the handler uses that thread's looper.
     */
    private final WeakActivityHandler handler = new WeakActivityHandler(this);

    /**
     * Holds only a weak reference, so pending messages do not keep the activity reachable.
     */
    private static class WeakActivityHandler extends Handler {
        final WeakReference<FullScreenADActivity> activityRef;

        WeakActivityHandler(FullScreenADActivity adActivity) {
            activityRef = new WeakReference<>(adActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.debug(TAG, "handleMessage() called with: msg = [" + msg + "]");
            switch (msg.what) {
                case 1:
                    activityRef.get().switchToAd();
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }

}
