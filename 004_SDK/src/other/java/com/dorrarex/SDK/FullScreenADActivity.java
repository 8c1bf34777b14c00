/*
 * Shows a full-screen ad in two stacked full-size containers: the ad container sits at the bottom
 * and the video container on top. onCreate reads the ad setup from intent extras. For a video ad
 * it plays FullScreenVideoFragment in the top container. When the video starts, finishes, fails or
 * is skipped, the player callbacks put ADFragment into the bottom container and post MSG_AD_SHOW,
 * whose handler runs switchFragment to remove the video and wire the ad fragment's callbacks; a
 * picture ad goes straight to that path. Every user action and playback event is forwarded to the
 * shared SDK instance, and the closed flag makes the Close event fire once, whether it comes from
 * a button, an auto-close click or onDestroy.
 */
package com.dorrarex.SDK;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FullScreenADActivity extends Activity implements ADFragment.ActionProvider, FullScreenVideoFragment.VideoFragmentListener
{
    private static final String TAG = "ContentValues";
    /**
     * Possible values of the adType extra; any other value gets neither a video nor a picture
     * branch in onCreate.
     */
    private static final int AD_VISIBLE_MEDIA_TYPE_VIDEO = 0;
    private static final int AD_VISIBLE_MEDIA_TYPE_PICTURE = 1;
    /**
     * The only message code WeakActivityHandler acts on; receiving it runs switchFragment.
     */
    private static final int MSG_AD_SHOW = 1;
    /**
     * Action codes passed to reportAction together with a map of string parameters.
     */
    private static final int ACTION_VIDEO_PLAY_START = 7;
    private static final int ACTION_VIDEO_PLAY_ERROR = 8;

    private String orientation;
    private String adId;
    private String playId;
    private int orientionType;
    private int videoHeight;
    private int videoWidth;
    private int actionType;
    private String actionUrl;
    private int adType;
    private boolean supportShare;
    /**
     * Stays 0 unless the intent carries the extra, and is then handed to the video fragment.
     */
    private int videoClickSwitch = 0;
    private MuteListener muteListener;
    /**
     * Set once and never cleared, so switchFragment does its work at most once per activity, even
     * though finish, error and skip can each post MSG_AD_SHOW.
     */
    private boolean fragmentSwitching;
    /**
     * When autoClose is true, an action, video or end-card click also closes the ad; firstResume
     * makes only the first onResume post showAdFragment.
     */
    boolean autoClose, firstResume = true;
    /**
     * Built from the required endcard extra: its path goes to ADFragment, and its parent directory
     * resolves relative share thumbnails.
     */
    private File endCardFile;
    private Fragment videoFragment;
    private Fragment adFragment;
    private RelativeLayout rootLayout;
    /**
     * Holds the activity only through a WeakReference, so a queued MSG_AD_SHOW does nothing once
     * the activity has been collected.
     */
    private final WeakActivityHandler handler = new WeakActivityHandler(this);

    //switch videoFragment to adFragment,release videoFragment,assign adFragment ,dispatch ad event
    private synchronized void switchFragment()
    {
        // A second MSG_AD_SHOW, for example after both onPlayerFinished and onPlayerError, returns
        // here.
        if (fragmentSwitching)
        {
            return;
        }
        fragmentSwitching = true;
        Logger.d(TAG, "switchFragment() called with: fragment = [" + adFragment + "]");

        if (adFragment == null)
        {
            closeAd("");
        }

        ((ADFragment) adFragment).setListener(new ActionListener()
        {
            @Override
            public void onActionButtonClicked()
            {
                onActionClick("");
            }

            @Override
            public void onVideoClicked()
            {
                onVideoClick();
            }

            @Override
            public void onCloseClicked()
            {
                closeAd("");
            }

            @Override
            public void onEndCardClicked()
            {
                onEndCardClick();
            }

            @Override
            public void onSessionEnd()
            {
                endSdkSession();
            }

            @Override
            public void onOpenDeepLink(String deepLink)
            {
                forwardToSdk(deepLink);
            }

            @Override
            public void onShareRequested(String params)
            {
                shareToWeChat(params);
            }
        });

        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        // For picture ads the video fragment was never added, so there is nothing to remove and
        // only the reference is dropped.
        if (null != videoFragment && videoFragment.isAdded())
        {
            ft.remove(videoFragment);
        }
        videoFragment = null;

        // commitAllowingStateLoss lets the switch go ahead even if the message arrives after the
        // activity state has been saved.
        ft.commitAllowingStateLoss();


        ((ADFragment) adFragment).dispatchAction();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        rootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setBackgroundResource(android.R.color.white);
        rootLayout.setLayoutParams(rootParams);
        setContentView(rootLayout);

        // The ad container is added first and the video container second, so the video draws above
        // the ad until it is hidden or removed.
        FrameLayout adContainer = new FrameLayout(this);
        FrameLayout.LayoutParams adContainerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);


        FrameLayout videoContainer = new FrameLayout(this);
        FrameLayout.LayoutParams videoContainerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        rootLayout.addView(adContainer, adContainerParams);
        rootLayout.addView(videoContainer, videoContainerParams);

        // The oriention extra must be present, because the orientation branch below calls equals
        // on it.
        orientation = getIntent().getStringExtra("oriention");
        autoClose = getIntent().getBooleanExtra("dorrarexIECAutoClose", false);
        String path = getIntent().getStringExtra("path");
        orientionType = getIntent().getIntExtra("iecOrientionType", 0);
        getIntent().getBooleanExtra("isPortrait", false);
        int muteState = getIntent().getIntExtra("ifMute", 0);
        int soundType = getIntent().getIntExtra("soundType", 0);
        actionType = getIntent().getIntExtra("actionType", 0);
        actionUrl = getIntent().getStringExtra("actionURL");
        adType = getIntent().getIntExtra("adType", 0);
        supportShare = getIntent().getBooleanExtra("isSupportIECShare", false);
        if (getIntent().hasExtra("videoClickSwitch"))
            videoClickSwitch = getIntent().getIntExtra("videoClickSwitch", 0);
        int appOrientation = getIntent().getIntExtra("appOrientation", 0);
        adId = getIntent().getStringExtra("adid");
        playId = getIntent().getStringExtra("playid");
        // Without these extras the video size stays at 0, not at the -1 default.
        if (getIntent().hasExtra("videoHeight"))
            videoHeight = getIntent().getIntExtra("videoHeight", -1);
        if (getIntent().hasExtra("videoWidth"))
            videoWidth = getIntent().getIntExtra("videoWidth", -1);
        // The endcard extra is required, since a File cannot be built from a null path.
        endCardFile = new File(getIntent().getStringExtra("endcard"));

        path = "file://" + path;
        // Fullscreen is requested on every create: a window re-created from saved state starts
        // without the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int closeShowTime = getIntent().getIntExtra("close_show_time", 5);
        // Picture ads and unknown ad types leave videoPath null; the fragment is still created but
        // only added for video ads.
        String videoPath = null;
        if (adType == AD_VISIBLE_MEDIA_TYPE_VIDEO)
        {
            videoPath = path;

        }
        else if (adType == AD_VISIBLE_MEDIA_TYPE_PICTURE)
        {
            videoPath = null;
        }

        videoFragment = FullScreenVideoFragment.newInstance(videoPath,
                closeShowTime, muteState, appOrientation, videoClickSwitch, soundType);

        Logger.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        // Exceptions while registering the player listener are printed and swallowed, so onCreate
        // continues with the orientation and layout setup.
        try
        {
            ((FullScreenVideoFragment) videoFragment).setPlayerListener(new VideoPlayerListener()
            {
                @Override
                public void onSoundMuteChanged(boolean mute, int sound)
                {
                    Logger.d(TAG, "OnSoundMuteChanged() called with: isMute = [%b]", mute);
                    if (mute)
                    {
                        trackEvent(AdEventType.AD_EVENT_TYPE_Mute.getValue(), sound);
                    }
                    else
                    {
                        trackEvent(AdEventType.AD_EVENT_TYPE_UnMute.getValue(), sound);
                    }
                }

                // At playback start the ad fragment is placed underneath the still-visible video;
                // the switch itself waits for finish, error or skip.
                @Override
                public void onPlayerStart(int sound)
                {
                    Logger.d(TAG, "onPlayerStart() called");

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("adid", adId);
                    params.put("playid", playId);
                    trackEventWithParams(ACTION_VIDEO_PLAY_START, params);

                    trackEvent(AdEventType.AD_EVENT_TYPE_Play.getValue(), sound);

                    showAdFragment();
                }

                // Shows the ad fragment, then queues MSG_AD_SHOW, so switchFragment runs in a
                // later main-loop turn rather than inside the player callback.
                @Override
                public void onPlayerFinished()
                {
                    Logger.d(TAG, "OnPlayerFinished() called");
                    showAdFragment();

                    handler.sendEmptyMessage(MSG_AD_SHOW);

                }

                // Only tracks the Finished event; moving to the ad view is left to
                // onPlayerFinished.
                @Override
                public void onPlayCompleted()
                {
                    trackEvent(AdEventType.AD_EVENT_TYPE_Finished.getValue(), 0);
                }

                // Reports the error text under ACTION_VIDEO_PLAY_ERROR, counts the play as
                // Finished and then switches to the ad view just like a normal end.
                @Override
                public void onPlayerError(Error error)
                {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("adid", adId);
                    params.put("error", error.toString());
                    trackEventWithParams(ACTION_VIDEO_PLAY_ERROR, params);
                    Logger.e(TAG, ErrorCode.SDK_ERROR_PLAY_ERROR.toString(), error);
                    showAdFragment();
                    trackEvent(AdEventType.AD_EVENT_TYPE_Finished.getValue(), 0);

                    handler.sendEmptyMessage(MSG_AD_SHOW);


                }

                // Skipping takes the same path to the ad view as finishing, but tracks Skip with
                // the current sound value.
                @Override
                public void onPlayerSkip(int sound)
                {
                    Logger.d(TAG, "OnPlayerSkip() called");
                    showAdFragment();
                    handler.sendEmptyMessage(MSG_AD_SHOW);
                    trackEvent(AdEventType.AD_EVENT_TYPE_Skip.getValue(), sound);
                }

                @Override
                public void onPlayProgress(float position)
                {
                    reportPlayProgress(position);
                }
            });


        }
        catch (Exception err)
        {
            err.printStackTrace();
        }

        //0-auto 1-landscape 2-portrait
        if (orientation.equals("default"))
        {
            if (appOrientation == 0)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            else if (appOrientation == 1)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

        }
        else if (orientation.equals("landscape"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Child 0 is the ad container and child 1 the video container; each gets a fresh id so the
        // fragment transactions can target it.
        rootLayout.getChildAt(0).setId(nextViewId());
        rootLayout.getChildAt(1).setId(nextViewId());

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // A picture ad shows the ad fragment at once, queues the switch and hides the empty video
        // container.
        if (adType == AD_VISIBLE_MEDIA_TYPE_PICTURE)
        {
            showAdFragment();
            handler.sendEmptyMessage(MSG_AD_SHOW);
            rootLayout.getChildAt(1).setVisibility(View.GONE);
        }
        else if (adType == AD_VISIBLE_MEDIA_TYPE_VIDEO)
        {
            ft.replace(rootLayout.getChildAt(1).getId(), videoFragment);
            rootLayout.getChildAt(1).setVisibility(View.VISIBLE);
        }
        // Committed even when adType matched neither branch, in which case the transaction is
        // empty.
        ft.commitAllowingStateLoss();
    }

    private void endSdkSession()
    {
        Dorrarex.sharedInstance().stopSession();
    }

    /**
     * Creates the ad fragment once and reuses it, so repeated calls from player callbacks and
     * onResume place the same instance into container 0.
     */
    private void showAdFragment()
    {
        if (adFragment == null)
            adFragment = ADFragment.newInstance(endCardFile.getAbsolutePath(), orientionType, actionType, actionUrl, supportShare);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(rootLayout.getChildAt(0).getId(), adFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Relays mute changes to the ADFragment captured in onAttachFragment; does nothing before that
     * fragment attaches.
     */
    @Override
    public void forwardMuteState(boolean state)
    {
        if (muteListener != null)
            muteListener.onMuteStateChanged(state);
    }

    /**
     * Takes the action type from the SDK instance, not from the actionType intent extra.
     */
    @Override
    public int getActionType()
    {
        return Dorrarex.sharedInstance().getActionType();
    }

    /**
     * Prefers a non-empty URL from the SDK and falls back to the actionURL intent extra.
     */
    @Override
    public String getActionUrl()
    {
        if (TextUtils.isEmpty(Dorrarex.sharedInstance().getActionUrl()))
        {
            return actionUrl;
        }
        return Dorrarex.sharedInstance().getActionUrl();
    }

    /**
     * The time argument is only logged; the closed flag ensures Close is tracked and finish is
     * requested once.
     */
    private void closeAd(String time)
    {
        Logger.d(TAG, "close() called with: time = [%s]", time);
        if (!closed)
        {
            closed = true;
            trackEvent(AdEventType.AD_EVENT_TYPE_Close.getValue(), 0);
            finishActivity();
        }

    }

    /**
     * All three click handlers track the same Action event and close only when autoClose is set.
     */
    private void onActionClick(String clickParam)
    {
        trackEvent(AdEventType.AD_EVENT_TYPE_Action.getValue(), 0);
        if (autoClose)
            closeAd("");
    }

    private void onVideoClick()
    {
        trackEvent(AdEventType.AD_EVENT_TYPE_Action.getValue(), 0);
        if (autoClose)
            closeAd("");
    }

    private void onEndCardClick()
    {
        trackEvent(AdEventType.AD_EVENT_TYPE_Action.getValue(), 0);
        if (autoClose)
            closeAd("");
    }

    /**
     * Set by closeAd and checked in onDestroy, so a system-driven destroy still reports a single
     * Close.
     */
    boolean closed = false;

    /**
     * Parses the share parameters into a map; a non-empty thumbImage is resolved against the
     * end-card directory, e.g. thumb.png with endcard /ads/x/end.html becomes /ads/x/thumb.png,
     * before Share is tracked and the map is handed on.
     */
    private void shareToWeChat(String share)
    {
        Logger.i(TAG, "WXShare");
        if (share == null)
        {
            return;
        }
        Map<String, String> values = DisplayUtils.parseToMap(share);
        String path = values.get("thumbImage");
        if (path != null && path.length() > 0)
        {
            values.put("thumbImage", endCardFile.getParent() + File.separator + path);
        }
        trackEvent(AdEventType.AD_EVENT_TYPE_Share.getValue(), 0);
        sendShareData(values);
    }

    private void forwardToSdk(String data)
    {
        Dorrarex.sharedInstance().jumpToDeepLink(data);
    }


    /**
     * Passes zero animations to overridePendingTransition before finishing.
     */
    private void finishActivity()
    {
        overridePendingTransition(0, 0);
        finish();

    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }


    /**
     * Converts the numeric type back to an AdEventType before calling the SDK tracker.
     */
    private void trackEvent(int type, float sound)
    {
        Dorrarex.sharedInstance().trackAdEvent(AdEventType.fromValue(type), sound);
    }

    private void reportPlayProgress(float position)
    {
        Dorrarex.sharedInstance().reportPlayProgress(position);
    }

    private void trackEventWithParams(int type, Map map)
    {
        Dorrarex.sharedInstance().reportAction(type, map);
    }

    private void sendShareData(Map<String, String> values)
    {
        Dorrarex.sharedInstance().didShareAdSuccess(values);
    }

    /**
     * Records that onPause ran, so onResume restarts SDK tasks only after a matching stop.
     */
    private boolean paused = false;

    /**
     * Stops all SDK tasks whenever the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
        Dorrarex.sharedInstance().stopAllTask();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (firstResume)
        {
            firstResume = false;
            // Posted to the handler, so on the first resume the ad fragment is placed after the
            // current main-loop work finishes.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    showAdFragment();
                }
            });

        }

        if (paused)
        {
            paused = false;
            Dorrarex.sharedInstance().restartAllTask();
        }
    }

    /**
     * super is not called, so the back button does not close the ad.
     */
    @Override
    public void onBackPressed()
    {
        Logger.d(TAG, "onBackPressed() called");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Covers destruction without a close, so the Close event is still tracked.
        if(!closed)
        {
            closeAd("");
        }
    }

    /**
     * Starts at 1, so the first id handed out is 1.
     */
    private static final AtomicInteger idGenerator = new AtomicInteger(1);

    /**
     * Compare-and-set loop: it reads the current id, computes the next one and retries if another
     * thread changed the counter in between. Ids stay in 1..0x00FFFFFF: when 0x00FFFFFF is
     * returned, the counter wraps to 1, never to 0.
     */
    public static int nextViewId()
    {
        for (; ; )
        {
            final int result = idGenerator.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)
            {
                newValue = 1;
            }
            if (idGenerator.compareAndSet(result, newValue))
            {
                return result;
            }
        }
    }


    /**
     * Keeps the attaching ADFragment as the mute listener; a failed cast is printed and the normal
     * attach still runs.
     */
    @Override
    public void onAttachFragment(Fragment fragment)
    {
        try
        {
            if (fragment instanceof ADFragment)
            {
                muteListener = (MuteListener) fragment;
            }

        }
        catch (Exception err)
        {
            err.printStackTrace();
        }

        super.onAttachFragment(fragment);
    }

    /**
     * Created as an activity field, so it is bound to the looper of the thread that builds the
     * activity.
     */
    private static class WeakActivityHandler extends Handler
    {
        final WeakReference<FullScreenADActivity> activityRef;

        WeakActivityHandler(FullScreenADActivity activity)
        {
            this.activityRef = new WeakReference<FullScreenADActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Logger.d("ContentValues", "handleMessage() called with: msg = [" + msg + "]");
            switch (msg.what)
            {
                case MSG_AD_SHOW:
                    if (activityRef == null)
                    {
                        break;
                    }

                    FullScreenADActivity activity = activityRef.get();
                    if (activity == null)
                    {
                        break;
                    }

                    activity.switchFragment();
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
