/*
 * Runs an advertising SDK as a single shared instance: public calls such as startWithAppID,
 * fetchAD, fetchInterstitialAD and startSplashAD start short-lived threads that call the
 * ApiClient. Every callback turns its result into a Message for one main-looper Handler, with the
 * ApiModel code in what and 1 or 0 in arg1. handleMessage is the one place where results change
 * shared state (initialized, preloadListReady, splashPreloaded, adPlayable, adPlaying) and pick
 * the next step, such as scheduling refreshes after activation or showing a creative after a play
 * request. startWithAppID must run first, because it creates the EventStore, the handler and the
 * API client setup that nearly every other method uses. Ad and splash activities report playback
 * back through adEventReport and reportSplashEvent; those events are stored and later uploaded by
 * reportPendingEvents and reportPendingSplashEvents.
 */
package com.dorrarex.SDK;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.dorrarex.SDK.event.AdEventInfo;
import com.dorrarex.SDK.download.apk.ApkDownloader;
import com.dorrarex.SDK.d.LogManager;
import com.dorrarex.SDK.d.cache.local.LocalCrashReporter;
import com.dorrarex.SDK.d.cache.local.ReportDispatcher;
import com.dorrarex.SDK.service.DorrarexService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * the dorrarex sdk api include show dorrarex advertising
 */
public class Dorrarex {

    /**
     * Logged by startWithAppID each time it runs.
     */
    public static final String Dorrarex_SDK_VERSION_STRING = "2.1.0";
    public static final int Dorrarex_SDK_VERSIONCODE = 199;
    /**
     * Shared static log buffer exposed through getLogList, setLogList and removePartLogList;
     * onResume checks whether it is null or empty to decide if LogManager must load logs before
     * uploading.
     */
    static List logList = new ArrayList<>();
    /***
     * SSL PublicKey Pinning certificates
     */
    public static List<String> publicKeyPinCertificates;
    public static final String TAG = "Dorrarex";
    /**
     * Eager singleton returned by sharedInstance; the private constructor means no second instance
     * exists, so all state below is process-wide.
     */
    private static final Dorrarex instance = new Dorrarex();
    private EventListener eventListener = null;
    /**
     * Set by startSplashAD; the splash callbacks and notifyShowSplashError call it directly, so
     * they rely on startSplashAD having run first.
     */
    private SplashADEventListener splashListener = null;
    /**
     * Creative chosen by the last successful play request; the show methods, event reports, action
     * reports and notifyAdEnd all read it, and several of them dereference it without a null
     * check, so events must only arrive after a play request has set it.
     */
    private AtomicReference<AdCreative> currentAd = new AtomicReference<AdCreative>();
    /**
     * Activity that asked for the current ad or splash; the show methods use it for
     * overridePendingTransition, and it is cleared when the ad or splash closes.
     */
    private Activity currentActivity;
    /**
     * Wall-clock milliseconds of the last Close event, compared by isIntervalElapsed; it starts at
     * 0, so the first interval check passes.
     */
    private long lastAdCloseTime = 0L;
    /**
     * Id generated on each Play event and attached to every later event of the same playback, so
     * the events of one play can be grouped together.
     */
    private String eventTimestamp;
    /**
     * Value that came with the Play event; it is repeated in every event record of that playback,
     * while the per-event value goes into a separate field.
     */
    private float playbackPosition = 0;
    private boolean sdkInitiated;
    /**
     * Creates the set on first use; the method is synchronized so that two threads calling it at
     * once cannot each create and keep a different set.
     */
    private synchronized HashSet<EventListener> getEventListeners() {
        if (eventListeners == null) {
            eventListeners = new HashSet<EventListener>();
        }
        return eventListeners;
    }

    protected AdCreative getCurrentAd() {
        return currentAd.get();
    }

    /**
     * Per-playback flags that go into every EventReportData; the Play event resets all three, so
     * values never carry over from the previous ad.
     */
    private boolean actionClicked = false;
    private boolean muted = false;
    private boolean finished = false;

    /**
     * Asks the server which creative to play, offering the locally known candidates; the result
     * always comes back as a PLAYAD message, whose handler either shows the ad or clears
     * adPlaying.
     */
    private void requestPlayAd() {
        Logger.error(TAG, "playADRequest() called");
        Logger.debug(TAG, "playADRequest() called");
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Logger.debug(TAG, "run() called");
                try {
                    ArrayList<AdCreative> cachedAds;

                    // The request options tell the server whether only downloaded items may be
                    // used and whether the ad will be shown as an interstitial.
                    JSONObject opts = new JSONObject();
                    opts.put("ShowADOptionKeyOnlyPreload", onlyPreload);
                    opts.put("ShowADOptionKeyInterstitialAD", interstitial);
                    StringBuilder sb = new StringBuilder("FectAD");

                    // Cleared before the request so that a failed request cannot leave the
                    // previous play's id attached to new events.
                    playId = null;
                    // With onlyPreload only fully downloaded items are offered; otherwise items
                    // ready for online streaming are offered. isAdPlayable chooses between the
                    // same two lists, so the two stay consistent.
                    if (onlyPreload) {
                        sb.append("onlyPreload");
                        cachedAds = PreloadManager.getInstance().getDownloadedItems(getStore().getContext());
                    } else {
                        sb.append("onlineAD");
                        cachedAds = PreloadManager.getInstance().getOnlineReadyItems(getStore().getContext());
                    }
                    Logger.info(TAG, sb.toString());

                    apiClient.requestStreamingAd(cachedAds, opts, new ResponseCallback() {
                        public void onSuccess(JSONObject response) {
                            AdCreative newCreative = AdCreative.fromJson(response);
                            if (newCreative != null) {
                                try {
                                    // A missing requestID is only printed; the creative is still
                                    // used and playId stays null in later reports.
                                    playId = response.getString("requestID");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                AdCreative prev = currentAd.get();
                                // prev was read on the line before, so compareAndSet replaces it
                                // unless another thread has changed currentAd in between, in which
                                // case the newer value is kept.
                                currentAd.compareAndSet(prev, newCreative);
                                Map map = new HashMap();
                                map.put("adid", currentAd.get().getCacheKey());
                                map.put("playid", playId);
                                // Report type 5 marks a creative accepted for play; type 6 below
                                // marks a failed play request.
                                ReportDispatcher.report(TAG, map, 5);
                                sendPlayAdSuccess();
                            } else {
                                sendPlayAdFailure();
                            }
                        }

                        public void onError(Error error) {

                            Map map = new HashMap();
                            map.put("error", error.toString());
                            ReportDispatcher.report(TAG, map, 6);

                            sendPlayAdFailure();
                        }
                    });

                } catch (Exception e) {
                    // Any exception while building the options or sending the request still
                    // produces a PLAYAD failure, so the handler resets adPlaying instead of
                    // leaving the SDK stuck in the playing state.
                    sendPlayAdFailure();
                    e.printStackTrace();
                }
            }
        });
        thread.setName("playADRequest");
        thread.start();
    }

    /**
     * Server requestID of the current playback, sent with every ad event, with action reports and
     * in shown ad intents.
     */
    private String playId;
    /**
     * True from the moment a fetch starts a play request until the ad closes or the request fails;
     * while true, new fetches are refused and the preload list is not replaced.
     */
    private boolean adPlaying;
    private boolean onlyPreload = false;

    /**
     * Refreshes the server config. It is skipped when offline, or when the configured update
     * network status rules out the current network: status 1 while on Wi-Fi, or status 2 while on
     * mobile data, returns without a request.
     */
    private void requestUpdateConfig() {
        int currentStatus = SdkConfig.getInstance().getUpdateNetworkStatus();
        if (!NetworkUtils.isConnected(getStore().getContext())) {
            return;
        }

        if (NetworkUtils.isWifiConnected(getStore().getContext()) && currentStatus == 1 || NetworkUtils.isMobileConnected(getStore().getContext()) && currentStatus == 2) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {
                apiClient.requestConfig(new ResponseCallback() {
                    public void onSuccess(JSONObject response) {
                        // Only a config that loadFromJson accepts is written to the cache
                        // directory; initFromCache reads that file on a later start before asking
                        // for an update.
                        if (SdkConfig.getInstance().loadFromJson(response)) {
                            String dir = SdkUtils.getCacheDirPath(getStore().getContext());
                            if (dir != null) {
                                SdkUtils.writeJsonObject(dir + "/config", response);
                            }
                            sendUpdateConfigSuccess();
                        } else {
                            sendUpdateConfigFailure(response);
                        }
                    }

                    // The error message is parsed as JSON so that the handler can read its status
                    // field; a message that is not JSON leaves the response null, and the handler
                    // then skips the retry check.
                    public void onError(Error error) {
                        JSONObject response = null;
                        if (error != null && error.getMessage() != null) {
                            try {
                                response = new JSONObject(error.getMessage());
                            } catch (JSONException e) {
                                response = null;
                            }
                        }
                        sendUpdateConfigFailure(response);
                    }
                });
            }
        });
        thread.setName("updateConfigRequest");
        thread.start();
    }

    /**
     * Activation request, behind the same network gate as requestUpdateConfig. A successful
     * response must carry uDID; the id is committed to preferences before the config in the same
     * response is applied.
     */
    private void requestActive() {
        int currentStatus = SdkConfig.getInstance().getUpdateNetworkStatus();
        if (!NetworkUtils.isConnected(getStore().getContext())) {
            return;
        }
        if (NetworkUtils.isWifiConnected(getStore().getContext()) && currentStatus == 1 || NetworkUtils.isMobileConnected(getStore().getContext()) && currentStatus == 2) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {

                apiClient.reportActive(new ResponseCallback() {
                    public void onSuccess(JSONObject response) {
                        // A response without uDID sends no message at all, so the handler gets no
                        // ACTIVE result from that attempt.
                        if (response.has("uDID")) {
                            try {
                                String udid = response.getString("uDID");
                                boolean result = getStore().commitPreference("uDID", udid);
                                // If the id cannot be committed, the config in the response is not
                                // applied and no message is sent.
                                if (!result) {
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (SdkConfig.getInstance().loadFromJson(response)) {
                                String dir = SdkUtils.getCacheDirPath(getStore().getContext());
                                if (dir != null) {
                                    SdkUtils.writeJsonObject(dir + "/config", response);
                                }
                                sendActiveSuccess();
                            } else {
                                sendActiveFailure(response);
                            }
                        }
                    }

                    public void onError(Error error) {
                        JSONObject response = null;
                        try {
                            // An error without a message is still dispatched, with no response.
                            if (error.getMessage() != null) response = new JSONObject(error.getMessage());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sendActiveFailure(response);
                    }
                });
            }
        });
        thread.setName("activeRequest");
        thread.start();
    }

    /**
     * Asks for the next splash ad, offering the splash item that is already known; success means
     * the response holds a splasherAd object that SplashItem.fromJson can parse.
     */
    private void preloadSplashList() {
        Thread thread = new Thread(new Runnable() {
            public void run() {

                apiClient.requestSplashAd(PreloadManager.getInstance().getSplashItem(), new ResponseCallback() {
                    public void onSuccess(JSONObject response) {
                        boolean success = false;
                        SplashItem result = null;
                        if (response.has("splasherAd")) {
                            try {
                                result = SplashItem.fromJson(response.getJSONObject("splasherAd"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (result != null) {
                                success = true;
                                PreloadManager.getInstance().setSplashItem(result);
                            }
                        }

                        if (success) {
                            SharedPreferences sp = getStore().getContext().getSharedPreferences("splash", Context.MODE_PRIVATE);
                            String key = sp.getString("splash_adid", "");
                            String path = sp.getString("splash_image_path", "");
                            // When the server returns the splash that is already cached and its
                            // image file is present, the splash is only marked as preloaded; no
                            // success message is sent, so the image is not downloaded again.
                            if (key.equals(result.getKey()) && SplashAdHelper.isImageCached(path)) {
                                splashPreloaded = true;
                            } else {
                                sendSplashPreloadSuccess();
                            }
                        } else {
                            sendSplashPreloadFailure();
                        }
                    }

                    public void onError(Error error) {
                        sendSplashPreloadFailure();
                    }
                });
            }
        });
        thread.setName("preloadsplashADListRequest");
        thread.start();
    }

    /**
     * Replaces the list of preload creatives. It is refused while an ad plays, and pending
     * downloads are cancelled before the network check, so a disallowed network still stops the
     * running downloads.
     */
    private void requestPreloadList() {
        if (adPlaying) {
            Logger.warn(TAG, "current is playing ad, can't update preloadad list");
            return;
        }
        clearAdCache();

        if (!isNetworkAllowed(getStore().getContext())) {
            Logger.warn(TAG, "current network status not match config.");
            return;
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {

                ArrayList<AdCreative> cachedAds = PreloadManager.getInstance().getOnlineReadyItems(getStore().getContext());

                apiClient.requestAd(cachedAds, new ResponseCallback() {
                    public void onSuccess(JSONObject response) {
                        // Checked again because a play may have started while the request was in
                        // flight; in that case the response is dropped and no message is sent.
                        if (adPlaying) {
                            Logger.warn(TAG, "current is playing ad,can't update preloadad list");
                            return;
                        }
                        boolean success = PreloadManager.getInstance().loadPreloadVideos(response);
                        if (success) {
                            sendPreloadListSuccess();
                        } else {
                            sendPreloadListFailure();
                        }
                    }

                    public void onError(Error error) {
                        sendPreloadListFailure();
                    }
                });
            }
        });
        thread.setName("preloadADListRequest");
        thread.start();
    }

    /**
     * Reports an action click for the current ad. The info is kept in actionInfo so that the
     * ACTION handler can later hand the returned actionURL and actionType to it and then drop it.
     */
    private void requestActionReport(final AdEventInfo info) {
        actionInfo = info;

        Thread thread = new Thread(new Runnable() {
            public void run() {
                apiClient.reportAction(currentAd.get(), playId, new ResponseCallback() {
                    public void onSuccess(JSONObject response) {
                        final Map map = new HashMap();
                        map.put("adid", currentAd.get().getCacheKey());
                        ReportDispatcher.report(TAG, map, 11);

                        try {
                            // Both actionURL and actionType are needed; if either is missing,
                            // actionUrl is cleared and a failure is sent, so onEventEnd receives
                            // null.
                            actionUrl = response.getString("actionURL");
                            actionType = response.getInt("actionType");
                            sendActionSuccess();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            actionUrl = null;
                            sendActionFailure();
                        }
                    }

                    public void onError(Error error) {

                        final Map map = new HashMap();
                        map.put("playid", playId);
                        map.put("error", error.toString());
                        ReportDispatcher.report(TAG, map, 12);
                        actionUrl = null;

                        sendActionFailure();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Asks for the splash ad to show now. The start time recorded after the thread starts is
     * compared on the main thread with the reply time, to reject replies slower than
     * splashTimeoutSeconds.
     */
    private void requestSplashAd() {

        Thread thread = new Thread(new Runnable() {
            public void run() {

                apiClient.requestStreamingSplashAd(PreloadManager.getInstance().getSplashItem(), new ResponseCallback() {
                    public void onSuccess(JSONObject response) {
                        JSONObject splashJson = null;

                        SharedPreferences sp = getStore().getContext().getSharedPreferences("splash", Context.MODE_PRIVATE);
                        // Id of the splash whose image was cached earlier; null if nothing has
                        // been cached.
                        String key = sp.getString("splash_adid", null);

                        if (response.has("splasherAd")) {
                            try {
                                requestId = response.getString("requestID");
                                splashJson = response.getJSONObject("splasherAd");
                                splashAd = SplashItem.fromJson(splashJson);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The reply is played only if it parsed and its key equals the cached
                            // splash id. For example, a reply for key B while the cache holds A
                            // fails, because only the cached image can be shown. A response
                            // without splasherAd sends no message.
                            if (!(splashAd == null || splashAd.getKey().equals(key) == false)) {
                                sendSplashPlay(splashAd);
                            } else {
                                sendSplashPlayFailure();
                            }

                        }
                    }

                    public void onError(Error error) {
                        sendSplashPlayFailure();
                    }
                });
            }
        });
        thread.start();

        splashStartNanos = System.nanoTime();
    }

    private EventStore store;

    private boolean loggingEnabled;

    private HashSet<EventListener> eventListeners;

    private LogProcListener logProcListener;

    /**
     * Last playable state sent to listeners; the PRELOADCHECK and PRELOADADLIST cases compare a
     * new isAdPlayable result with it and notify only when the value changes.
     */
    private volatile boolean adPlayable;

    /**
     * requestID of the latest splash request, attached to splash event records.
     */
    private String requestId;

    /**
     * Result of the last action report, read by the ACTION handler case; actionUrl is null after a
     * failed report.
     */
    private String actionUrl;
    private int actionType;
    private AdEventInfo actionInfo;

    /**
     * False between onPause and onResume; a splash reply that arrives while paused is treated like
     * a late reply and not shown.
     */
    private boolean resumed = true;

    private final ApiClient apiClient;

    /**
     * Main-looper handler created by initHandler; it is null until startWithAppID has run, which
     * is why sendLogMessage checks it.
     */
    private Handler handler;

    private void notifyAdStart() {

        for (EventListener listener : getEventListeners()) {
            if (currentAd.get() != null) {
                listener.onAdStart(currentAd.get().getCacheKey());
            }
        }
    }

    /**
     * Entry point for playback events from the ad activities. The work is posted to the main
     * handler so that flag updates and event records happen in the order the events arrive. The
     * record's event code is the type code plus 100; splash events use plus 200.
     */
    public void adEventReport(final AdEventType eventType, final float value, AdEventInfo info) {
        Logger.info(TAG, "adEventReport: %s", eventType.toString());

        handler.post(new Runnable() {
            @Override
            public void run() {
                float durationField = 0;
                if (eventType == AdEventType.AD_EVENT_TYPE_Play) {
                    // On Play, the played creative is cancelled in PreloadManager and the preload
                    // data saved, so the same item is not offered again.
                    notifyAdStart();
                    eventTimestamp = SdkUtils.generateId();
                    playbackPosition = value;
                    durationField = 0;
                    actionClicked = false;
                    muted = false;
                    finished = false;
                    PreloadManager.getInstance().cancelItem(currentAd.get());
                    PreloadManager.getInstance().savePreloadData(getStore().getContext());
                } else {
                    if (eventType == AdEventType.AD_EVENT_TYPE_Action) {
                        actionClicked = true;
                        // An Action event both reports the click to the server and, for action
                        // type 1 with a non-empty URL, starts the APK download.
                        requestActionReport(info);
                        if (currentAd.get() != null && currentAd.get().getActionType() == 1
                                && !TextUtils.isEmpty(currentAd.get().getActionUrl())) {
                            downloadApk(currentAd.get().getActionUrl(), currentAd.get().getCacheKey());
                        }
                    } else if (eventType == AdEventType.AD_EVENT_TYPE_Mute) {
                        muted = true;
                    } else if (eventType == AdEventType.AD_EVENT_TYPE_UnMute) {
                        muted = false;
                    } else if (eventType == AdEventType.AD_EVENT_TYPE_Finished) {
                        finished = true;
                    }

                    // For every event except Play, the caller's value goes into the per-event
                    // duration field, while playbackPosition keeps the value from Play.
                    durationField = value;
                }

                // Requires currentAd to be set; an event reported with no current creative throws
                // inside the posted runnable.
                EventReportData record = new EventReportData(currentAd.get().getCampaignId(), currentAd.get().getCreativeId(), eventTimestamp, System.currentTimeMillis(), eventType.getCode() + 100, playbackPosition, durationField, muted, actionClicked, playId);

                getStore().addEvent(record);
                getStore().saveEvents();

                // Close records the time used by the play interval and tells listeners whether the
                // ad finished and whether it was clicked.
                if (eventType == AdEventType.AD_EVENT_TYPE_Close) {
                    lastAdCloseTime = System.currentTimeMillis();
                    notifyAdEnd(finished, actionClicked);

                    // Posted again so that the flag reset runs after the current message;
                    // listeners called by notifyAdEnd still see adPlaying as true.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (currentActivity != null) {
                                // Removes the full-screen window flag that showInterstitialAd set
                                // on the host activity.
                                currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            }
                            currentActivity = null;
                            adPlaying = false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Forwards the caller's params straight to ReportDispatcher under the caller's report type.
     */
    public void cLLogEventReport(final int type, final Map params, AdEventInfo info) {
        Logger.info(TAG, "cLLogEventReport: %s", type);
        ReportDispatcher.report(TAG, params, type);
    }

    /**
     * Records a splash event only while splashAd is set. Play resets the click flag and counts the
     * splash play; Close also starts uploading the stored splash records.
     */
    protected void reportSplashEvent(AdEventType eventType) {
        Logger.debug(TAG, "adEventReport: " + eventType);
        if (splashAd != null) {
            if (eventType == AdEventType.AD_EVENT_TYPE_Play) {
                notifyAdStart();
                eventTimestamp = SdkUtils.generateId();
                actionClicked = false;

                PreloadManager.getInstance().recordSplashPlay();
                PreloadManager.getInstance().savePreloadData(getStore().getContext());
            } else if (eventType == AdEventType.AD_EVENT_TYPE_Action) {
                actionClicked = true;
            }

            AdEvent record = new AdEvent(splashAd.getCampaignId(), splashAd.getCreativeId(), eventTimestamp, System.currentTimeMillis(), eventType.getCode() + 200, actionClicked, requestId);

            getStore().addDeviceRecord(record);

            if (eventType == AdEventType.AD_EVENT_TYPE_Close) {
                reportPendingSplashEvents();
            }
        }
    }

    /**
     * Compares whole seconds since the last close with the configured play interval. For example,
     * 4500 ms since close gives 4, and with an interval of 5 the check fails until 5000 ms have
     * passed.
     */
    private boolean isIntervalElapsed() {

        long timeDiff = System.currentTimeMillis() - lastAdCloseTime;

        if (timeDiff / 1000 < SdkConfig.getInstance().getPlayInterval()) {
            return false;
        }
        return true;
    }

    /**
     * Interstitial layout values sent with the interstitial intent; -1 margins mean the default
     * placement.
     */
    private float topMarginPercent = 0.f;
    private float leftMarginPercent = 0.f;
    private float videoScale;

    /**
     * Starts a full-screen ad if one can be played and returns true only when a play request was
     * started. The checks run in order: SDK started, interval elapsed, no ad playing, network
     * connected, candidates available. Each early rejection except the network one is reported
     * with type 4.
     */
    public boolean fetchAD(Activity activity) {
        Map map = new HashMap();
        if (!sdkInitiated) {
            Logger.error(TAG,"SDK not Initiated");
            map.put("error", "SDK not Initiated");
            ReportDispatcher.report(TAG, map, 4);
            map.clear();
            return false;
        }

        if (!isIntervalElapsed()) {
            Logger.info(TAG, "play ad time interval not yet exceeded.");
            notifyAdUnavailable("play ad time interval not yet exceeded.");

            map.put("error", "play ad time interval not yet exceeded.");
            ReportDispatcher.report(TAG, map, 4);
            map.clear();
            return false;
        }
        if (adPlaying) {
            map.put("error", "is ad playing , please wait play ad finished");
            ReportDispatcher.report(TAG, map, 4);
            map.clear();
            notifyAdUnavailable("is ad playing , please wait play ad finished");
            return false;
        }

        // Resets any layout left by an earlier interstitial fetch; the full-screen intent still
        // sends fixed layout values.
        topMarginPercent = 0.f;
        leftMarginPercent = 0.f;
        videoScale = 1.f;

        if (!NetworkUtils.isConnected(getStore().getContext())) {
            notifyAdUnavailable("network is not ready, please check network is connection");
            return false;
        }
        if (isAdPlayable()) {
            // interstitial tells the PLAYAD handler which activity to open once the request
            // returns.
            interstitial = false;
            adPlaying = true;
            currentActivity = activity;
            ReportDispatcher.report(TAG, null, 3);
            requestPlayAd();
            return true;
        }
        // With no candidates, this call tries to move setup forward for a later fetch: activation
        // or config load if not yet initialized, otherwise a new preload list and splash list if
        // the list has not arrived yet.
        if (!initialized) {
            initFromCache();
        } else {
            if (!preloadListReady) {
                requestPreloadList();
                if (!splashPreloaded) {
                    preloadSplashList();
                }
            }
        }

        notifyAdUnavailable("current time not AD item ready, please wait a moment");
        return false;
    }

    /**
     * Same flow as fetchAD but for the interstitial activity, with caller-chosen margins and
     * scale.
     */
    public boolean fetchInterstitialAD(Activity activity, float topMarginPercent, float leftMarginPercent, float videoScale) {
        Map map = new HashMap();
        if (!sdkInitiated) {
            Logger.error(TAG,"SDK not Initiated");
            map.put("error", "SDK not Initiated");
            ReportDispatcher.report(TAG, map, 4);
            map.clear();
            return false;
        }

        if (!isIntervalElapsed()) {
            Logger.info(TAG, "play ad time interval not yet exceeded.");
            notifyAdUnavailable("play ad time interval not yet exceeded.");

            map.put("error", "play ad time interval not yet exceeded.");
            ReportDispatcher.report(TAG, map, 4);
            map.clear();
            return false;
        }
        if (adPlaying) {
            notifyAdUnavailable("is ad playing , please wait play ad finished");
            return false;
        }


        // Certain value sets are turned into the default layout: all zeros, or a single 1 with the
        // other two zero. For example (0, 0, 0) gives margins -1 and scale 0, while (0.1, 0.2,
        // 0.8) is kept as given.
        if ((topMarginPercent == 0 && leftMarginPercent == 0 && videoScale == 0) ||
                (topMarginPercent == 1.f && leftMarginPercent == 0 && videoScale == 0) ||
                (leftMarginPercent == 1.f && topMarginPercent == 0 && videoScale == 0) ||
                (videoScale == 1.f && topMarginPercent == 0 && leftMarginPercent == 0)) {
            this.topMarginPercent = -1.f;
            this.leftMarginPercent = -1.f;
            this.videoScale = videoScale;
        } else {
            this.topMarginPercent = topMarginPercent;
            this.leftMarginPercent = leftMarginPercent;
            this.videoScale = videoScale;
        }

        if (!NetworkUtils.isConnected(getStore().getContext())) {
            notifyAdUnavailable("network is not ready, please check network is connection");
            return false;
        }
        if (isAdPlayable()) {
            interstitial = true;
            adPlaying = true;
            currentActivity = activity;
            requestPlayAd();
            return true;
        }
        if (!initialized) {
            initFromCache();
        } else {
            if (!preloadListReady) {
                requestPreloadList();
                if (!splashPreloaded) {
                    preloadSplashList();
                }
            }
        }

        notifyAdUnavailable("current time not AD item ready, please wait a moment");
        return false;
    }

    /**
     * File name given to the last APK download; set only on the DownloadManager path.
     */
    private String apkFileName;

    /**
     * Opens the URL in whatever activity handles it. resolveActivity avoids starting an intent
     * that nothing can handle, and NEW_TASK allows starting from a non-activity context.
     */
    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (intent.resolveActivity(getStore().getContext().getPackageManager()) != null) {
            getStore().getContext().startActivity(intent);
        }
    }

    /**
     * From Android N the URL is handed to an external viewer; on older versions the APK is fetched
     * with ApkDownloader and a receiver waits for completion and installs it.
     */
    private void downloadApk(String apkURLString, String cacheKey) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            openUrl(apkURLString);
        } else {
            Toast.makeText(getStore().getContext(), "下载开始", Toast.LENGTH_SHORT).show();

            // The file name is the last URL path segment if it ends in .apk in any case, otherwise
            // the cache key plus .apk. For example, a path ending in game.APK is kept, while one
            // ending in download?id=7 becomes the cache key plus .apk.
            String[] components = apkURLString.split("/");
            String last = components[components.length - 1];
            if (last == null || !last.toLowerCase().endsWith(".apk")) {
                last = cacheKey + ".apk";
            }
            apkFileName = last;
            try {
                ApkDownloader.download(getStore().getContext(), apkURLString, "下载apk", apkFileName);
                IntentFilter filter = new IntentFilter();
                filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
                downloadReceiver = new DownloadCompleteReceiver();

                try {
                    // Registration errors are only printed; receiverRegistered becomes true only
                    // when a completion broadcast actually arrives.
                    getStore().getContext().registerReceiver(downloadReceiver, filter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (SecurityException e) {

                e.printStackTrace();
                Toast.makeText(getStore().getContext(), "请先给予应用权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Chosen by the last fetch: true opens InterstitialFADActivity, false opens
     * FullScreenADActivity.
     */
    private boolean interstitial = false;

    /**
     * True once a splash item is known to be cached or downloading; while false, several paths
     * call preloadSplashList again.
     */
    private boolean splashPreloaded;

    /**
     * Weak so that the SDK does not keep the host's API object alive; isWXAvailable and
     * shareWebPage treat a cleared reference as unavailable.
     */
    private WeakReference<Object> wxApiRef;
    private boolean supportIECs;

    /**
     * Dereferences currentAd, so it must only run while a creative is set; adEventReport calls it
     * on Close.
     */
    private void notifyAdEnd(boolean finished, boolean actionClicked) {
        Logger.debug(TAG, "onAdEnd call");
        for (EventListener listener : getEventListeners()) {
            listener.onAdEnd(currentAd.get().getCacheKey(), finished, actionClicked);
        }
    }

    private void clearAdCache() {
        PreloadManager.getInstance().cancelDownloads();
    }

    /**
     * Starts downloading the preload items, passing whether Wi-Fi is connected; when done,
     * PRELOADCHECK re-evaluates whether an ad is playable.
     */
    private void refreshPreloadAd() {
        Context context = getStore().getContext();
        PreloadManager.getInstance().downloadPreloadItems(context, new Runnable() {
            public void run() {
                sendPreloadCheck();
            }
        }, NetworkUtils.isWifiConnected(context));
    }

    /**
     * Chooses between the cached path and activation. The cached path needs the preferences
     * written by the handler after a successful ACTIVE or UPDATECONFIG: firstLaunch "true", the
     * same udid and the same app id. It then loads the saved config from disk and asks for an
     * update; otherwise it activates again.
     */
    private void initFromCache() {
        String firstLaunchValue = getStore().getPreference("firstLaunch");
        String udidValue = getStore().getPreference("udid");
        String appidValue = getStore().getPreference("appid");

        if (firstLaunchValue != null && udidValue != null && appidValue != null &&
                appidValue.equalsIgnoreCase(Dorrarex.sharedInstance().getAppID()) &&
                firstLaunchValue.equalsIgnoreCase("true") &&
                udidValue.equals(DeviceUtil.getUdid(getStore().getContext()))) {
            String dir = SdkUtils.getCacheDirPath(getStore().getContext());
            // Without a cache directory the saved config cannot be read, so the code falls through
            // to requestActive.
            if (dir != null) {
                JSONObject config = SdkUtils.readJsonObject(dir + "/config");
                if (config != null && config.length() > 0) {
                    SdkConfig.getInstance().loadFromJson(config);
                    Logger.debug(TAG, "startWithAppID: " + config.toString());
                }
                requestUpdateConfig();
                return;
            }
        }
        requestActive();

    }

    /**
     * Must run before anything that calls getStore; initHandler and setupApiClient both depend on
     * the store it creates.
     */
    private void initStore(Activity activity, String appID, String udid) {
        store = new EventStore(activity);
        store.setDeviceToken(udid);
        store.setAppKey(appID);
    }

    /**
     * Starts fetching the advertising id into the store and wires the store, base URL and id
     * provider into the API client. The base URL can be overridden with the dorrarex.apiBaseUrl
     * system property.
     */
    private void setupApiClient() {
        AdvertisingIdProvider advIdProvider = new AdvertisingIdProvider(AdvertisingIdProvider.IdType.ADVERTISING_ID);

        advIdProvider.fetch(getStore().getContext(), getStore(), true);
        apiClient.setStore(getStore());

        apiClient.setBaseUrl(System.getProperty("dorrarex.apiBaseUrl", "https://api.adsdk.example/api-rest/v1/"));

        apiClient.setIdProvider(advIdProvider);
    }

    private Dorrarex() {
        apiClient = new UdidApiClient();
    }

    /**
     * 初始化SDK <p>
     * Starts Dorrarex
     *
     * @param appId       需要替换为云上开发者账号 APP ID
     * @param deviceToken 设备唯一标识符 ,APP获取 udid,uuid,sdid等
     */
    public void startWithAppID(Activity activity, String appId, String deviceToken) {
        // The first call sets up everything; if no storage path exists, the flag is reset so a
        // later call can try again. Later calls only reset the play flags and, when online, redo
        // initFromCache.
        if (!sdkInitiated) {
            sdkInitiated = true;
            initStore(activity, appId, deviceToken);
            PreloadManager.getInstance();
            if (PreloadManager.getCacheDirectory(getStore().getContext()) == null) {
                sdkInitiated = false;
                Logger.error(TAG, "can't get device storage path , start SDK Failed");
                return;
            }

            // 31457280 bytes is 30 MiB; crashes are handled by LocalCrashReporter and logs are
            // written under dorrarex_log in the cache directory.
            LogManager.getInstance().setMaxSize(31457280L).setLogDir(activity, SdkUtils.getCacheDirPath(activity) + "/dorrarex_log").setEnabled(true).setCrashHandler(new LocalCrashReporter(activity)).start(activity);

            if (!networkListening) {
                registerNetworkListener();
            }
            // The handler is created after initStore because initHandler reads the store's context
            // through sharedInstance.
            initHandler();
            setupApiClient();

            /**
             * Initialize PinnedTrustManager
             */
            PinnedTrustManager.init();

            // The second guarded call retries registration only if the first one did not report
            // success.
            if (!networkListening) {
                registerNetworkListener();
            }

            // Preload data and stored events are loaded before the service starts, so items and
            // unsent events from earlier runs are available.
            PreloadManager.getInstance().loadPreloadData(getStore().getContext());
            getStore().loadEvents();

            Intent dorrarexService = new Intent(getStore().getContext(), DorrarexService.class);
            getStore().getContext().startService(dorrarexService);

        } else {
            // On a repeated start, play flags are cleared so that a stuck playing state from
            // before does not block fetches.
            adPlayable = false;
            adPlaying = false;
            if (NetworkUtils.isConnected(getStore().getContext())) {
                try {
                    initFromCache();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Log.i(TAG, "Start Dorrarex SDK Version:" + Dorrarex_SDK_VERSION_STRING);
        Logger.info(TAG, "Start Dorrarex SDK Version:" + Dorrarex_SDK_VERSION_STRING);
    }

    /**
     * Each send helper wraps one API result in a Message: what is the ApiModel code, arg1 is 1 for
     * success and 0 for failure, and obj carries any payload. handleMessage indexes
     * ApiModel.values() with what, so each code must equal its constant's ordinal.
     */
    private void sendSplashReportSuccess() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_SPASHADREPORT.getCode();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    private void sendSplashReportFailure() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_SPASHADREPORT.getCode();
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    private void sendSplashPlay(SplashItem splashAd) {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_SPASHADPLAY.getCode();
        msg.arg1 = 1;
        msg.obj = splashAd;
        handler.sendMessage(msg);
    }

    private void sendSplashPlayFailure() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_SPASHADPLAY.getCode();
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    private void sendSplashPreloadSuccess() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_SPASHADPRELOAD.getCode();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    private void sendSplashPreloadFailure() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_SPASHADPRELOAD.getCode();
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    private void sendReportSuccess() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_REPORT.getCode();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    private void sendReportFailure() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_REPORT.getCode();
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    private void sendPlayAdSuccess() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_PLAYAD.getCode();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    private void sendPlayAdFailure() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_PLAYAD.getCode();
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    private void sendPreloadListSuccess() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_PRELOADADLIST.getCode();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    private void sendPreloadListFailure() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_PRELOADADLIST.getCode();
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    private void sendUpdateConfigSuccess() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_UPDATECONFIG.getCode();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    /**
     * response may be null; the handler then only clears the stored udid and does not retry.
     */
    private void sendUpdateConfigFailure(JSONObject response) {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_UPDATECONFIG.getCode();
        msg.arg1 = 0;
        msg.obj = response;
        handler.sendMessage(msg);
    }

    private void sendActiveFailure(JSONObject response) {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_ACTIVE.getCode();
        msg.arg1 = 0;
        msg.obj = response;
        handler.sendMessage(msg);
    }

    private void sendActiveSuccess() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_ACTIVE.getCode();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    private void sendActionFailure() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_ACTION.getCode();
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    private void sendActionSuccess() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_ACTION.getCode();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    /**
     * arg1 is set but the PRELOADCHECK case does not read it; the case always recomputes
     * playability.
     */
    private void sendPreloadCheck() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_PRELOADCHECK.getCode();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    /**
     * 获取 EventStore，本地缓存 <p>
     * Get the EventStore used as local cache
     * @return EventStore
     */
    public EventStore getStore() {
        return store;
    }

    /**
     * Tells Dorrarex SDK to enable logging to the debug console.
     */
    public synchronized void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    /**
     * Whether Dorrarex SDK has logging enabled for the debug console
     */
    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * Receiver for the pre-N APK download; a new instance replaces the field on each download.
     */
    private DownloadCompleteReceiver downloadReceiver;

    /**
     * path is the local URI from DownloadManager, so Uri.parse(path).getPath() gives the file to
     * check; nothing is started when the file is missing, and start errors are only logged.
     */
    private void installApk(Context context, String path) {
        try {
            Intent apkFileIntent = new Intent(Intent.ACTION_VIEW);
            File file = new File(Uri.parse(path).getPath());
            if (file.exists()) {
                apkFileIntent.setDataAndType(Uri.parse(path),
                        "application/vnd.android.package-archive");
                apkFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(apkFileIntent);
            }
        } catch (Exception e) {
            Logger.error(TAG, "安装失败");
            e.printStackTrace();
        }
    }

    /**
     * Set when a completion broadcast arrives; removeEventListeners unregisters the receiver only
     * when this is true.
     */
    private boolean receiverRegistered;

    /**
     * Returns the local URI under fileName and the download status under status, or null when no
     * row matches the id; the cursor is closed on both paths.
     */
    private Map<String, Object> queryDownloadStatus(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query query = new DownloadManager.Query();

        query.setFilterById(downloadId);

        Cursor cur = downloadManager.query(query);
        if (cur.moveToFirst()) {
            int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cur.getInt(columnIndex);

            columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            String filePath = cur.getString(columnIndex);

            Map map = new HashMap();
            map.put("fileName", filePath);
            map.put("status", status);
            cur.close();
            return map;
        }
        cur.close();
        return null;
    }

    /**
     * Handles only download completion; notification clicks are registered for but ignored. A
     * missing id gives -1, which finds no row and shows the failure toast.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                String action = intent.getAction();
                if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    receiverRegistered = true;
                    long downloadId = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    Map map = queryDownloadStatus(context, downloadId);
                    if (map != null) {
                        String apkFilePath = (String) map.get("fileName");
                        int downStatus = (Integer) map.get("status");

                        if (apkFilePath != null && downStatus == DownloadManager.STATUS_SUCCESSFUL) {
                            installApk(context, apkFilePath);
                        } else {
                            Toast.makeText(getStore().getContext(), "下载失败", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getStore().getContext(), "下载失败", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Shares a web page through reflection on the WXApiImplV10 object that the host registered, so
     * the SDK needs no compile-time dependency on those classes. The optional thumbnail comes from
     * the ad's endcard folder, scaled to 99 by 99 and encoded as PNG.
     */
    private void shareWebPage(String url, String title, String description, String fileName) {
        if (!isWXAvailable()) {
            return;
        }
        try {
            Object wxapiObj = wxApiRef.get();
            if (wxapiObj == null) {
                return;
            }
            Class<?> wxWebCls = Class.forName("com.tencent.mm.sdk.openapi.WXWebpageObject");
            Object wxWebPageObject = wxWebCls.newInstance();
            Field urlField = wxWebCls.getDeclaredField("webpageUrl");
            urlField.set(wxWebPageObject, url);

            Class<?> mediaCls = Class.forName("com.tencent.mm.sdk.openapi.WXMediaMessage");
            Object mediaMsg = mediaCls.newInstance();

            Field mediaObjectField = mediaCls.getDeclaredField("mediaObject");
            Field titleField = mediaCls.getDeclaredField("title");
            Field descriptionField = mediaCls.getDeclaredField("description");

            // The thumbnail path is built from currentAd, so sharing needs a current creative.
            String thumbFilePathString = PreloadManager.getCacheDirectory(getStore().getContext()) + "/" +
                    currentAd.get().getCacheKey() + "/endcard/" + fileName;

            if (new File(thumbFilePathString).exists()) {
                Field thumbField = mediaCls.getDeclaredField("thumbData");
                Bitmap thumb = BitmapFactory.decodeFile(thumbFilePathString);
                if (thumb != null) {
                    thumb = scaleBitmap(thumb);
                    if (thumb != null) {
                        thumbField.set(mediaMsg, SdkUtils.bitmapToPng(thumb, true));
                    }
                }
            }
            mediaObjectField.set(mediaMsg, wxWebPageObject);
            titleField.set(mediaMsg, title);
            descriptionField.set(mediaMsg, description);

            Class<?> reqCls = Class.forName("com.tencent.mm.sdk.openapi.SendMessageToWX$Req");
            Object reqObj = reqCls.newInstance();
            Class<?> ownerCls = reqObj.getClass();
            Field transaction = ownerCls.getField("transaction");
            Field message = ownerCls.getDeclaredField("message");
            Field scene = ownerCls.getDeclaredField("scene");

            // A fresh transaction string of "webPage" followed by the current milliseconds.
            transaction.set(reqObj, withTimestamp("webPage"));
            message.set(reqObj, mediaMsg);
            scene.setInt(reqObj, 1);

            //调用IWXAPI的sendReq方法，分享信息到朋友圈
            Class<?> apiCls = Class.forName("com.tencent.mm.sdk.openapi.WXApiImplV10");
            Class<?> baseCls = Class.forName("com.tencent.mm.sdk.openapi.BaseReq");

            Method sendReqMethod = apiCls.getMethod("sendReq", baseCls);
            sendReqMethod.invoke(wxapiObj, reqObj);

        } catch (RuntimeException runtimeException) {
            throw runtimeException;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the shared DeviceInfoManager record with app, device and network details, off the main
     * thread; onResume starts a new one each time.
     */
    public static class DeviceInfoThread extends Thread {
        private WeakReference<Dorrarex> dorrarexRef;

        public DeviceInfoThread(Dorrarex dorrarex) {
            this.dorrarexRef = new WeakReference<>(dorrarex);
        }

        @Override
        public void run() {
            super.run();

            DeviceInfoManager.getInstance().getDeviceInfo().setUdid(DeviceUtil.getUdid(dorrarexRef.get().getStore().getContext()));

            DeviceInfoManager.getInstance().getDeviceInfo().setAppVersion(DeviceUtil.getAppVersion(dorrarexRef.get().getStore().getContext()));
            DeviceInfoManager.getInstance().getDeviceInfo().setAppName(DeviceUtil.getAppName(dorrarexRef.get().getStore().getContext()));

            DeviceInfoManager.getInstance().getDeviceInfo().setAndroidId(DeviceUtil.getAndroidId(dorrarexRef.get().getStore().getContext()));
            DeviceInfoManager.getInstance().getDeviceInfo().setMac(DeviceUtil.getMacAddress(dorrarexRef.get().getStore().getContext()));
            DeviceInfoManager.getInstance().getDeviceInfo().setPlatform(DeviceUtil.getPlatform());

            DeviceInfoManager.getInstance().getDeviceInfo().setOsVersion(DeviceUtil.getOsVersion());
            DeviceInfoManager.getInstance().getDeviceInfo().setResolution(DeviceUtil.getScreenResolution(dorrarexRef.get().getStore().getContext()));
            DeviceInfoManager.getInstance().getDeviceInfo().setBundleId(DeviceUtil.getAppPackageName(dorrarexRef.get().getStore().getContext()));
            DeviceInfoManager.getInstance().getDeviceInfo().setModel(DeviceUtil.getModel());
            DeviceInfoManager.getInstance().getDeviceInfo().setImei(DeviceUtil.getDeviceId(dorrarexRef.get().getStore().getContext()));

            DeviceInfoManager.getInstance().getDeviceInfo().setImsi(DeviceUtil.getSimSerial(dorrarexRef.get().getStore().getContext()));
            DeviceInfoManager.getInstance().getDeviceInfo().setOperator(DeviceUtil.getCarrierName(dorrarexRef.get().getStore().getContext()));
            DeviceInfoManager.getInstance().getDeviceInfo().setPriority(DeviceUtil.getDensityDpi(dorrarexRef.get().getStore().getContext()));
            DeviceInfoManager.getInstance().getDeviceInfo().setCellInfo(DeviceUtil.getCellInfo(dorrarexRef.get().getStore().getContext()));
            DeviceInfoManager.getInstance().getDeviceInfo().setNetwork(DeviceUtil.getNetworkType(dorrarexRef.get().getStore().getContext()));

            DeviceInfoManager.getInstance().getDeviceInfo().setAppId(dorrarexRef.get().getStore().getAppKey());

            // Refreshes supportIECs with the current availability of the sharing API.
            dorrarexRef.get().setSupportIECs(dorrarexRef.get().isWXAvailable());
        }
    }

    /**
     * Splash item from the last successful splash request; reportSplashEvent records events only
     * while it is set.
     */
    private SplashItem splashAd = null;

    /**
     * True only when the host registered an API object, it is still reachable, and the matching
     * package is installed.
     */
    protected boolean isWXAvailable() {
        return (wxApiRef != null && wxApiRef.get() != null && isWeChatInstalled(getStore().getContext()));
    }

    private String withTimestamp(String string) {
        return string == null ? String.valueOf(System.currentTimeMillis()) : string + System.currentTimeMillis();
    }

    /**
     * Start and reply times of the splash request in nanoseconds; the difference is turned into
     * milliseconds in the SPASHADPLAY case.
     */
    private long splashStartNanos;
    private long splashEndNanos;
    /**
     * Defaults to 1.5 seconds, but startSplashAD overwrites it from the config before each
     * request.
     */
    private float splashTimeoutSeconds = 1.5f;   //unit second
    private float splashDuration = 5.f;
    /**
     * Display time and container come from the caller of startSplashAD and may be null; they are
     * passed as given to SplashAdHelper.showSplash.
     */
    private Integer splashDisplayTime;
    private ViewGroup splashContainer;

    /**
     * Opens the full-screen ad activity for currentAd. In preload-only mode the video file must
     * exist and be readable; otherwise the ad is reported unavailable and adPlaying is cleared.
     */
    private void showFullScreenAd(Activity activity) {
        if (currentAd.get() != null) {
            String videoFilePath = currentAd.get().getVideoFilePath(getStore().getContext());
            File videoFile = new File(videoFilePath);
            if (onlyPreload && (!videoFile.exists() || !videoFile.canRead())) {
                notifyAdUnavailable("ad resource file can't access");
                adPlaying = false;
                return;
            }

            Intent fullScreenAdIntent = new Intent(getStore().getContext(), FullScreenADActivity.class);
            fullScreenAdIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // An uncached video is marked as streaming, so the activity plays from mp4URL instead
            // of the local path.
            boolean cached = currentAd.get().isVideoCached(getStore().getContext());
            fullScreenAdIntent.putExtra("adid", currentAd.get().getCacheKey());
            fullScreenAdIntent.putExtra("mp4URL", currentAd.get().getMp4DisplayUrl());
            fullScreenAdIntent.putExtra("path", videoFilePath);
            fullScreenAdIntent.putExtra("actionType", currentAd.get().getActionType());
            fullScreenAdIntent.putExtra("actionURL", currentAd.get().getActionUrl());
            fullScreenAdIntent.putExtra("creativeID", currentAd.get().getCreativeId());
            fullScreenAdIntent.putExtra("autorotation", currentAd.get().getAutorotation());
            // Portrait means taller than wide; the aspect ratio below is width over height, so
            // 1280 by 720 gives about 1.78.
            fullScreenAdIntent.putExtra("isPortrait", currentAd.get().getVideoHeight() > currentAd.get().getVideoWidth());
            fullScreenAdIntent.putExtra("isStreamingVideo", !cached);
            fullScreenAdIntent.putExtra("iecOrientionType", currentAd.get().getIecOrientationType());
            fullScreenAdIntent.putExtra("endcard", PreloadManager.getCacheDirectory(getStore().getContext()) + "/" + currentAd.get().getCacheKey() + "/endcard/index.html");
            fullScreenAdIntent.putExtra("close_show_time", SdkConfig.getInstance().getShowClose());
            fullScreenAdIntent.putExtra("aspect_ratio", (float) currentAd.get().getVideoWidth() / currentAd.get().getVideoHeight());
            // The full-screen intent always sends the default layout (-1 margins, scale 1),
            // whatever fetchAD stored.
            fullScreenAdIntent.putExtra("topMarginPercent",-1);
            fullScreenAdIntent.putExtra("videoScale",1);
            fullScreenAdIntent.putExtra("leftMarginPercent",-1);
            fullScreenAdIntent.putExtra("playid", playId);

            getStore().getContext().startActivity(fullScreenAdIntent);
            activity.overridePendingTransition(0, 0);
        } else {
            adPlaying = false;
        }
    }

    /**
     * Like showFullScreenAd, but for the interstitial activity, with the fetch's margins and
     * scale. The host window is made full screen first; the Close event clears that flag again.
     */
    private void showInterstitialAd(final Activity activity) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        });

        if (currentAd.get() != null) {
            String localPath = currentAd.get().getVideoFilePath(getStore().getContext());
            File videoFile = new File(localPath);
            if (onlyPreload && (!videoFile.exists() || !videoFile.canRead())) {
                notifyAdUnavailable("ad resource file can't access");
                adPlaying = false;
                return;
            }
            boolean cached = currentAd.get().isVideoCached(getStore().getContext());
            Intent interstitialADIntent = new Intent(getStore().getContext(), InterstitialFADActivity.class);
            interstitialADIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            interstitialADIntent.putExtra("adid", currentAd.get().getCacheKey());
            interstitialADIntent.putExtra("mp4URL", currentAd.get().getMp4DisplayUrl());
            interstitialADIntent.putExtra("path", localPath);
            interstitialADIntent.putExtra("campaignID", currentAd.get().getCampaignId());
            interstitialADIntent.putExtra("creativeID", currentAd.get().getCreativeId());
            interstitialADIntent.putExtra("isStreamingVideo", !cached);
            interstitialADIntent.putExtra("isPortrait", currentAd.get().getVideoHeight() > currentAd.get().getVideoWidth());
            interstitialADIntent.putExtra("videoHeight", currentAd.get().getVideoHeight());
            interstitialADIntent.putExtra("videoWidth", currentAd.get().getVideoWidth());
            interstitialADIntent.putExtra("autorotation", currentAd.get().getAutorotation());
            interstitialADIntent.putExtra("actionType", currentAd.get().getActionType());
            interstitialADIntent.putExtra("actionURL", currentAd.get().getActionUrl());
            interstitialADIntent.putExtra("iecOrientionType", currentAd.get().getIecOrientationType());
            interstitialADIntent.putExtra("endcard", PreloadManager.getCacheDirectory(getStore().getContext()) + "/" + currentAd.get().getCacheKey() + "/endcard/index.html");
            // The interactive package is looked up as a zip named by the creative's display zip
            // MD5 in the preload cache directory.
            interstitialADIntent.putExtra("iecZipPath", PreloadManager.getCacheDirectory(getStore().getContext()) + "/" + currentAd.get().getDisplayZipMd5() + ".zip");
            interstitialADIntent.putExtra("close_show_time", SdkConfig.getInstance().getShowClose());
            interstitialADIntent.putExtra("aspect_ratio", (float) currentAd.get().getVideoWidth() / currentAd.get().getVideoHeight());
            interstitialADIntent.putExtra("topMarginPercent", topMarginPercent);
            interstitialADIntent.putExtra("videoScale", videoScale);
            interstitialADIntent.putExtra("leftMarginPercent", leftMarginPercent);
            interstitialADIntent.putExtra("playid", playId);

            getStore().getContext().startActivity(interstitialADIntent);
            activity.overridePendingTransition(0, 0);
        } else {
            adPlaying = false;
        }
    }

    public String crashDir() {
        return PreloadManager.getCacheDirectory(getStore().getContext()) + "/crashlog/";
    }

    /**
     * 设置是否仅使用预加载广告物料播放
     * <p>
     * Set whether only preloaded ad materials can be used to play.
     * @param preload 是否仅使用预加载广告物料 <p> Whether only preloaded ad materials are used
     */
    public void setIsOnlyPreload(boolean preload) {
        if (!sdkInitiated) {
            Logger.error(TAG,"SDK not Initiated");
            return;
        }
        if (onlyPreload == preload) {
            return;
        }
        onlyPreload = preload;
        sendPreloadCheck();
    }

    /**
     * 根据时间周期,更新各个端广告物料列表
     * <p>
     * Update the stock list of each end period according to time cycle
     */
    private void schedulePreloadRefresh() {
        Runnable periodicTask = new Runnable() {
            public void run() {
                if (NetworkUtils.isConnected(getStore().getContext())) {
                    requestPreloadList();
                    if (!splashPreloaded) {
                        preloadSplashList();
                    }
                }
            }
        };

        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(periodicTask, 1, SdkConfig.getInstance().getPreloadInterval(), TimeUnit.SECONDS);
    }

    /**
     * Re-runs initFromCache every update interval, which either refreshes the config or activates
     * again. Both the initial delay and the period use that interval.
     */
    private void schedulePeriodicFetch() {
        Runnable periodicTask = new Runnable() {
            public void run() {
                if (NetworkUtils.isConnected(getStore().getContext())) {
                    initFromCache();
                }
            }
        };
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(periodicTask, SdkConfig.getInstance().getUpdateInterval(), SdkConfig.getInstance().getUpdateInterval(), TimeUnit.SECONDS);
    }

    private boolean networkListening;
    /**
     * Volatile because the network callback writes it and other threads may read it; it marks that
     * a disconnect was seen, so the next connect triggers catch-up work.
     */
    private volatile boolean networkLost;

    /**
     * Tells each listener about the new playable state and keeps it in adPlayable for later
     * comparisons.
     */
    private void notifyPlayableChanged(boolean playable) {
        for (EventListener listener : getEventListeners()) {
            listener.onAdPlayableChanged(playable);
            adPlayable = playable;
        }

        Logger.info(TAG, "ADPlayAbleStatus Changed");
    }

    /**
     * On connect before setup, setup starts; on reconnect after a loss, pending event and splash
     * uploads run and the preload lists are refreshed. A disconnect only sets networkLost.
     */
    private void registerNetworkListener() {
        networkListening = NetworkUtils.registerListener(getStore().getContext(), new Runnable() {
            public void run() {
                if (NetworkUtils.isConnected(getStore().getContext())) {
                    if (!initialized) {
                        initFromCache();
                    } else if (networkLost) {

                        networkLost = false;

                        reportPendingEvents();
                        reportPendingSplashEvents();
                        requestPreloadList();

                        if (!splashPreloaded) {
                            preloadSplashList();
                        } else {
                            reportPendingSplashEvents();
                        }
                    }
                } else {
                    networkLost = true;
                }
            }
        });
    }

    /**
     * True only when the SDK has started, the device is online and the candidate list for the
     * current mode is non-empty; any exception counts as not playable.
     */
    public boolean isAdPlayable() {
        if (!this.sdkInitiated) {
            return false;
        }
        boolean result = false;
        try {
            if (NetworkUtils.isConnected(getStore().getContext())) {
                List<AdCreative> cachedAds;
                if (onlyPreload) {
                    cachedAds = PreloadManager.getInstance().getDownloadedItems(getStore().getContext());
                } else {
                    cachedAds = PreloadManager.getInstance().getOnlineReadyItems(getStore().getContext());
                }
                result = cachedAds != null && cachedAds.size() > 0;
            }
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "isAdPlayable: ", e);
        }
        return result;
    }

    /**
     * Looks only at fully downloaded items and ignores network state and the preload-only mode.
     */
    public boolean hasPreloadAD() {
        if (!sdkInitiated) {
            Logger.error(TAG,"SDK not Initiated");
            return false;
        }
        ArrayList<AdCreative> cachedAds = PreloadManager.getInstance().getDownloadedItems(getStore().getContext());
        return cachedAds.size() > 0;
    }

    /**
     * Becomes true on the first successful ACTIVE or UPDATECONFIG result and is never reset; it
     * decides whether later results only refresh state or also schedule the periodic tasks.
     */
    private boolean initialized;
    /**
     * Set after the first preload list accepted while no ad plays; until then, fetches that find
     * no candidates request the list again.
     */
    private boolean preloadListReady;

    public synchronized String getAppID() {
        return getStore().getAppKey();
    }

    /**
     * Accepts only an object whose class is exactly WXApiImplV10; subclasses are rejected. If that
     * class cannot be loaded, the exception is printed and nothing is stored.
     */
    public void setWXAPIObject(Object wxapiObject) {
        try {
            Class<?> baseCls = Class.forName("com.tencent.mm.sdk.openapi.WXApiImplV10");
            if (wxapiObject.getClass().equals(baseCls)) {
                wxApiRef = new WeakReference<>(wxapiObject);
            } else {
                Logger.error(TAG, "Invaild WXAPI object " + wxapiObject.getClass());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSupportIECs() {
        return supportIECs;
    }

    public void setSupportIECs(boolean supportIECs) {
        this.supportIECs = supportIECs;
    }

    /**
     * Scans all installed packages for the package name compared below; with an empty list it
     * returns false.
     */
    private boolean isWeChatInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> pinfos = pm.getInstalledPackages(0);
        if (null != pinfos) {
            for (int i = 0; i < pinfos.size(); i++) {
                PackageInfo pinfo = pinfos.get(i);
                String pkgName = pinfo.packageName;
                if (pkgName.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Width and height are scaled separately to 99 pixels each, so the aspect ratio is not kept:
     * 198 by 396 uses factors 0.5 and 0.25 and gives 99 by 99.
     */
    private Bitmap scaleBitmap(Bitmap srcBitmap) {
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();

        int THUMB_SIZE = 99;

        float scaleWidth = ((float) THUMB_SIZE / width);
        float scaleHeight = ((float) THUMB_SIZE / height);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(srcBitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Caches the image of the current splash item under its key, together with its target URL;
     * requires a splash item to be set.
     */
    private void loadSplashImage() {
        SplashItem splashItem = PreloadManager.getInstance().getSplashItem();
        SplashAdHelper.cacheSplashImage(getStore().getContext(), splashItem.getKey(), splashItem.getImageDir(getStore().getContext()), splashItem.getTargetUrl());
    }

    private void notifyAdUnavailable(String reason) {
        for (EventListener listener : getEventListeners()) {
            listener.onAdUnavailable(reason);
        }
    }

    /**
     * Uploads all stored playback events, skipping the call when there are none. The REPORT
     * handler clears the store only on success and saves it in both cases, so events from a failed
     * upload are sent again next time.
     */
    private void reportPendingEvents() {
        if (getStore().getEvents() == null || getStore().getEvents().size() == 0) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {

                apiClient.reportStatus(getStore().getEvents(), new ResponseCallback() {
                    public void onSuccess(JSONObject response) {
                        Map map = new HashMap();
                        // The play and event ids come from the last stored event at callback time
                        // and are reported as type 9 on success or type 10 on failure.
                        map.put("playid", getStore().getEvents().get(getStore().getEvents().size() - 1).getPlayId());
                        map.put("eventid", getStore().getEvents().get(getStore().getEvents().size() - 1).getEventId());
                        ReportDispatcher.report(TAG, map, 9);
                        sendReportSuccess();
                    }

                    public void onError(Error error) {
                        Map map = new HashMap();
                        map.put("playid", getStore().getEvents().get(getStore().getEvents().size() - 1).getPlayId());
                        map.put("error", error.toString());
                        ReportDispatcher.report(TAG, map, 10);
                        sendReportFailure();
                    }
                });
            }
        });
        thread.setName("reportRequest");
        thread.start();
    }

    /**
     * Uploads stored splash records; the SPASHADREPORT case clears them only after a successful
     * upload.
     */
    private void reportPendingSplashEvents() {
        if (getStore().getDeviceRecords() == null || getStore().getDeviceRecords().size() == 0) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {

                apiClient.reportSplashAdStatus(getStore().getDeviceRecords(), new ResponseCallback() {
                    public void onSuccess(JSONObject response) {
                        sendSplashReportSuccess();
                    }

                    public void onError(Error error) {
                        sendSplashReportFailure();
                    }
                });
            }
        });
        thread.setName("reportSplashADRequest");
        thread.start();
    }

    /**
     * Stores the caller's activity, listener, container and display time, reads the wait times
     * from config, then either requests a splash or reports that none is cached. The result always
     * reaches the listener; the return value is false on every path.
     */
    public boolean startSplashAD(Activity activity, ViewGroup container, Integer displaySplashInterval, SplashADEventListener eventListener) {
        this.currentActivity = activity;
        this.splashListener = eventListener;
        SdkConfig config = SdkConfig.getInstance();
        // The cast drops any fraction of the configured wait, so 2.7 seconds becomes 2.0 before
        // the reply-time check.
        splashTimeoutSeconds = (long) config.getOsaWaitTime();
        splashDuration = config.getOsaMaxWaitTime();
        splashDisplayTime = displaySplashInterval;
        splashContainer = container;

        if (SplashAdHelper.canShowSplash(activity)) {
            requestSplashAd();
        } else {
            notifyShowSplashError(new Error("no splash ad cached"), 0);
        }

        return false;
    }

    private void notifyShowSplashError(Error error, int closeReason) {
        splashListener.onShowSplashError(error.getMessage());
    }

    /**
     * Records the Close event, which also uploads splash records, informs the listener, and
     * fetches the next splash if none is cached.
     */
    private void onSplashClosed() {
        reportSplashEvent(AdEventType.AD_EVENT_TYPE_Close);
        splashListener.onSplashADClosed();

        if (!splashPreloaded) {
            preloadSplashList();
        }
        currentActivity = null;
    }

    /**
     * Records the click before opening the target; an empty target skips opening but still informs
     * the listener.
     */
    private void onSplashClicked(String targetUrl) {
        reportSplashEvent(AdEventType.AD_EVENT_TYPE_Action);
        if (!TextUtils.isEmpty(targetUrl)) {
            openUrl(targetUrl);
        }
        splashListener.onSplashADClicked();
    }

    private void onSplashShown() {
        reportSplashEvent(AdEventType.AD_EVENT_TYPE_Play);
        splashListener.onShowSplashPresentView();
    }

    /**
     * Hands the listener to SplashAdHelper for splash download events; the SDK's own listener set
     * is not involved.
     */
    public void setSplashDownloadListener(EventListener listener) {
        SplashAdHelper.setDownloadEventListener(listener);
    }

    /**
     * Convenience form with no container and no display time.
     */
    public boolean startSplashAD(Activity activity, SplashADEventListener eventListener) {
        return startSplashAD(activity, null, null, eventListener);
    }

    /**
     * The configured preload network status limits preloading: MOBILE requires a mobile
     * connection, WIFI requires Wi-Fi, and any other code allows any network.
     */
    private boolean isNetworkAllowed(Context context) {

        int networkPreloadStatus = SdkConfig.getInstance().getPreloadNetworkStatus();

        switch (NetworkType.fromCode(networkPreloadStatus)) {
            case MOBILE:
                if (!NetworkUtils.isMobileConnected(context)) {
                    return false;
                }
                break;
            case WIFI:
                if (!NetworkUtils.isWifiConnected(context)) {
                    return false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    public List getLogList() {
        return logList;
    }

    public void setLogList(List mlogList) {
        logList = mlogList;
    }

    /**
     * Removes the given entries, for example after they have been uploaded; returns whether the
     * list changed.
     */
    public boolean removePartLogList(List list) {
        return logList.removeAll(list);
    }

    /**
     * Drops all cached ad and splash material and requests fresh lists. Listeners are told that
     * nothing is playable, and because splashPreloaded was just cleared, the splash list is always
     * requested again. It does nothing while an ad plays.
     */
    public void resetPreloadCache() {
        if (!sdkInitiated) {
            Logger.error(TAG,"SDK not Initiated");
            return;
        }
        if (adPlaying) {
            Logger.error(TAG,"SDK not Initiated");
            return;
        }
        PreloadManager.getInstance().cancelDownloads();
        SplashAdHelper.clearSplashCache(getStore().getContext());
        splashPreloaded = false;
        PreloadManager.getInstance().clearCache(getStore().getContext());
        if (adPlayable) {
            notifyPlayableChanged(false);
        }
        requestPreloadList();
        if (!splashPreloaded) {
            preloadSplashList();
        }
    }

    /**
     * Hands a logged line to the handler, which passes it to the LogProcListener. Nothing is sent
     * before the SDK has started.
     */
    public void sendLogMessage(String message, int priority) {
        if (handler == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_LOG.getCode();
        msg.arg1 = priority;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    private LogProcListener getLogProcListener() {
        return this.logProcListener;
    }

    /**
     * Installing a listener turns logging on, and passing null turns it off.
     */
    public void setDebugLogProc(LogProcListener listener) {
        this.logProcListener = listener;
        loggingEnabled = (null != listener);
    }

    /**
     * Bound to the main looper, so every API result, state change and UI start below runs on the
     * UI thread, one message at a time.
     */
    private void initHandler() {
        handler = new Handler(Dorrarex.sharedInstance().getStore().getContext().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message codes map straight to ApiModel ordinals; a code outside the enum range
                // throws here.
                final ApiModel model = ApiModel.values()[msg.what];

                boolean isSuccess = msg.arg1 > 0;

                if (model != ApiModel.DORRAREX_API_MODEL_LOG) {
                    Logger.error(TAG, "DorrarexAPIModel :" + model);
                }

                switch (model) {
                    // In preload-only mode the creative is shown at once. Otherwise other
                    // downloads are cancelled so this item can be fetched first, and it is shown
                    // when its download succeeds. A failed download only clears adPlaying.
                    case DORRAREX_API_MODEL_PLAYAD: {
                        if (isSuccess) {
                            if (onlyPreload) {
                                if (interstitial) {
                                    showInterstitialAd(currentActivity);
                                } else {
                                    showFullScreenAd(currentActivity);
                                }
                            } else {
                                PreloadManager.getInstance().cancelDownloads();
                                PreloadManager.getInstance().downloadItem(currentAd.get(), new DownloadCallback() {
                                    public void onDownloadSuccess(AdCreative item) {
                                        if (interstitial) {
                                            showInterstitialAd(currentActivity);
                                        } else {
                                            showFullScreenAd(currentActivity);
                                        }
                                    }

                                    public void onDownloadFailed(AdCreative item) {
                                        adPlaying = false;
                                        Logger.error(TAG, "onFailed: PlayAD Request");
                                    }
                                });
                            }
                        } else {
                            adPlaying = false;
                            notifyAdUnavailable("current time Server not AD item ready, please wait a moment");
                        }
                        break;
                    }

                    // Sent after downloads or a mode change; listeners hear about it only when the
                    // playable state changed.
                    case DORRAREX_API_MODEL_PRELOADCHECK: {
                        boolean playable = isAdPlayable();
                        if (playable != adPlayable) {
                            notifyPlayableChanged(playable);
                        }
                        break;
                    }

                    // Ignored while an ad plays. Otherwise it marks the list ready, updates
                    // playability, logs the keys, saves the list and starts downloading its items.
                    case DORRAREX_API_MODEL_PRELOADADLIST: {
                        if (isSuccess && !adPlaying) {
                            preloadListReady = true;
                            boolean playable = isAdPlayable();
                            if (playable != adPlayable) {
                                notifyPlayableChanged(playable);
                            }

                            StringBuilder readyStr = new StringBuilder("Preload List:\n");
                            List<AdCreative> preloadList = PreloadManager.getInstance().getPreloadList();
                            for (AdCreative item : preloadList) {
                                readyStr.append("\n");
                                readyStr.append(item.getCacheKey());
                            }

                            Logger.info(TAG, readyStr.toString());

                            PreloadManager.getInstance().savePreloadData(getStore().getContext());

                            refreshPreloadAd();
                        }
                        break;
                    }

                    // Events are cleared only on success but saved either way; the preload
                    // downloads are then resumed.
                    case DORRAREX_API_MODEL_REPORT: {
                        if (isSuccess) {
                            getStore().clearEvents();
                        }
                        getStore().saveEvents();

                        refreshPreloadAd();
                        break;
                    }

                    // Activation and config update share one outcome. Success writes the three
                    // preferences that initFromCache checks and applies the request timeouts in
                    // milliseconds (a config value of 15 seconds becomes 15000), then either
                    // schedules the periodic tasks the first time or refreshes the list and
                    // uploads events.
                    case DORRAREX_API_MODEL_ACTIVE:
                    case DORRAREX_API_MODEL_UPDATECONFIG:
                        if (isSuccess) {
                            getStore().putPreference("firstLaunch", "true");
                            getStore().putPreference("udid", DeviceUtil.getUdid(getStore().getContext()));
                            getStore().putPreference("appid", Dorrarex.sharedInstance().getAppID());

                            EventPostTask.connectTimeout = SdkConfig.getInstance().getClientReqTimeout() * 1000;
                            EventPostTask.readTimeout = SdkConfig.getInstance().getClientReqTimeout() * 1000;
                            EventPostTask.maxRetries = SdkConfig.getInstance().getClientReqRetryTimes();
                            if (!initialized) {
                                initialized = true;
                                schedulePreloadRefresh();
                                schedulePeriodicFetch();
                            } else {
                                requestPreloadList();
                                reportPendingEvents();
                            }

                        } else {
                            // Clearing the stored udid makes the next initFromCache fail its check
                            // and activate again.
                            getStore().putPreference("udid", null);
                            JSONObject response = (JSONObject) msg.obj;

                            if (NetworkUtils.isConnected(getStore().getContext()) && response != null) {
                                int osStatus = 1;
                                try {
                                    osStatus = Integer.parseInt(response.getString("status"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Only a status whose last three digits are 202 triggers a new
                                // activation: "1202" and "202" do, "404" does not. A missing
                                // status leaves osStatus at 1, so there is no retry.
                                if (osStatus % 1000 == 202) {
                                    requestActive();
                                }
                            }
                        }
                        break;

                    // Hands the action result to the waiting AdEventInfo once and then clears it;
                    // a failed report passes a null URL.
                    case DORRAREX_API_MODEL_ACTION:
                        if (actionInfo != null) {
                            actionInfo.onEventEnd(isSuccess ? actionUrl : null, actionType);
                            actionInfo = null;
                        }
                        break;

                    // On success the splash item is downloaded first and its image cached
                    // afterwards, in the download's completion runnable.
                    case DORRAREX_API_MODEL_SPASHADPRELOAD: {
                        if (isSuccess) {
                            splashPreloaded = true;
                            PreloadManager.getInstance().downloadSplashItem(new Runnable() {
                                public void run() {
                                    loadSplashImage();
                                }
                            });
                        }
                        break;
                    }

                    // A reply is shown only while the app is resumed and when it arrived within
                    // the timeout. For example, with a 1-second timeout a reply after 1200 ms gets
                    // "splash ad reply too late".
                    case DORRAREX_API_MODEL_SPASHADPLAY: {
                        if (isSuccess) {
                            splashEndNanos = System.nanoTime();
                            long diff = (splashEndNanos - splashStartNanos) / 1000000;
                            if (resumed && diff <= splashTimeoutSeconds * 1000) {
                                try {
                                    SplashItem splashItem = (SplashItem) msg.obj;
                                    if (currentActivity != null) {
                                        SplashAdHelper.showSplash(currentActivity, splashContainer, (int) splashDuration, splashItem.getTargetUrl(), splashDisplayTime, new SplashAdHelper.SplashAdCallback() {
                                            @Override
                                            public void onClicked(String targetUrl) {
                                                onSplashClicked(targetUrl);
                                            }

                                            @Override
                                            public void onShown() {
                                                onSplashShown();
                                            }

                                            @Override
                                            public void onClosed(boolean success) {
                                                onSplashClosed();
                                            }

                                            @Override
                                            public void onError(Error error, int closeReason) {
                                                notifyShowSplashError(error, closeReason);
                                                onSplashClosed();
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    splashListener.onShowSplashError("no splash ad resoucd");
                                    splashListener.onSplashADClosed();
                                    splashListener = null;
                                    if (!splashPreloaded) {
                                        preloadSplashList();
                                    }
                                    currentActivity = null;
                                    e.printStackTrace();
                                }
                            } else {
                                notifyShowSplashError(new Error("splash ad reply too late"), 0);
                            }
                        } else {
                            notifyShowSplashError(new Error("splash ad request failed"), 0);
                            if (!splashPreloaded) {
                                preloadSplashList();
                            }
                            currentActivity = null;
                        }
                        break;
                    }

                    case DORRAREX_API_MODEL_SPASHADREPORT:
                        if (isSuccess) {
                            getStore().clearDeviceRecords();
                        }
                        break;

                    // Sharing needs a non-empty url, title and description, with a url that starts
                    // with http in any case; a URL written in capital letters passes because the
                    // first test lowercases it.
                    case DORRAREX_API_MODEL_SHARE: {
                        try {
                            Map content = (Map) msg.obj;
                            if (content != null) {
                                String url = (String) content.get("url");
                                String title = (String) content.get("title");
                                String description = (String) content.get("desc");
                                String thumbFileName = (String) content.get("thumbImage");
                                if (url != null && title != null && description != null &&
                                        url.length() > 0 && title.length() > 0 && description.length() > 0 &&
                                        (url.toLowerCase().startsWith("http") || url.startsWith("https"))) {
                                    shareWebPage(url, title, description, thumbFileName);
                                } else {
                                    Logger.error(TAG, "share params is invaild" + content);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                    // Passes the logged line and its priority to the host's listener, if one is
                    // set.
                    case DORRAREX_API_MODEL_LOG: {
                        if (getLogProcListener() != null) {
                            getLogProcListener().onLogMessage((String) msg.obj, msg.arg1);
                        }
                        break;
                    }

                    default:
                        Logger.debug(TAG, "Default : unknow API Model");
                        break;
                }
            }
        };
    }

    /**
     * Posts the share content to the handler, which validates it and calls shareWebPage; the map
     * keys read there are url, title, desc and thumbImage. Null content is ignored.
     */
    public void notifyShareSuccess(Map content) {
        if (content != null) {
            Message msg = Message.obtain();
            msg.what = ApiModel.DORRAREX_API_MODEL_SHARE.getCode();
            msg.arg1 = 1;
            msg.obj = content;
            handler.sendMessage(msg);
        }
    }

    /**
     * 即将进入后台 <p>
     * The outgoing background
     */
    public void onPause() {
        if (!sdkInitiated) {
            Logger.error(TAG,"SDK not Initiated");
            return;
        }
        LogManager.getInstance().pause();
        resumed = false;
        LocationTracker.getInstance().stopLocationUpdates();
    }

    /**
     * 返回前台 <p>
     * If return to the front set
     */
    public void onResume() {
        if (!sdkInitiated) {
            Logger.error(TAG,"SDK not Initiated");
            return;
        }
        reportPendingEvents();
        reportPendingSplashEvents();

        resumed = true;

        new DeviceInfoThread(this).start();
        Logger.debug("upload", "onResume");
        if (Dorrarex.sharedInstance().getLogList() == null || Dorrarex.sharedInstance().getLogList().isEmpty()) {
            LogManager.getInstance().loadLogs();
            LogManager.getInstance().upload(getStore().getContext());
        }else {
            LogManager.getInstance().upload(getStore().getContext());
        }
    }

    public void clearEventListeners() {
        if (getEventListeners() != null) {
            getEventListeners().clear();
        }
    }

    /**
     * Register an event listener with this Dorrarex SDK instance.
     */
    public void addEventListeners(EventListener... listeners) {
        for (EventListener listener : listeners) {
            getEventListeners().add(listener);
        }
    }

    /**
     * UnRegister an event listener with this Dorrarex SDK instance.
     */
    public void removeEventListeners(EventListener... listeners) {
        for (EventListener listener : listeners) {
            getEventListeners().remove(listener);
        }

        if (networkListening) {
            NetworkUtils.unregisterListener(getStore().getContext());
            networkListening = false;
        }

        if (downloadReceiver != null && receiverRegistered) {
            try {
                getStore().getContext().unregisterReceiver(downloadReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            receiverRegistered = false;
        }
    }

    /**
     * Synchronized, but it only returns the instance created when the class loaded.
     */
    public static synchronized Dorrarex sharedInstance() {
        return instance;
    }

}
