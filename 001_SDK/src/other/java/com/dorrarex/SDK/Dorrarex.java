/*
 * Runs a singleton ad controller that activates against a remote service, keeps a list of
 * preloadable video ads, plays one on request in a full-screen or interstitial activity, and
 * records playback events to report back. Each network call runs on a freshly started thread. The
 * thread hands its outcome to a main-looper Handler as a Message whose what is an ApiModel code
 * and whose arg1 is 1 for success or 0 for failure, and most state changes and listener callbacks
 * happen in that handler. startWithAppID must succeed first, because the ad-related public calls
 * check sdkInitiated and return early until then. After the first successful activation or config
 * update, two scheduled executors periodically refresh the session and the preload list, and a
 * network watcher registered in onResume restarts those flows when connectivity comes back.
 */
package com.dorrarex.SDK;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dorrarex SDK
 **/
public class Dorrarex {

    /**
     * Dorrarex sdk version string
     **/
    public static final String Dorrarex_SDK_VERSION_STRING = "V1.2.1";
    /** Dorrarex sdk version code**/
    public static final int Dorrarex_SDK_VERSIONCODE = 122;

    public static final String TAG = "Dorrarex";

    /**
     * Built by createMessageHandler on the main looper; every send* helper posts to it, so it has
     * to exist before any request thread can complete.
     */
    private Handler messageHandler;
    /**
     * Created once in the constructor and configured later in initApiClient with the preference
     * store, base URL and advertising-id provider.
     */
    private final ApiClient apiClient;
    private PreferenceStore sdkContext;
    /**
     * Written by the play-request worker thread and read on the main thread by the launch, event
     * and notify methods; requestPlayAd resets it to null at the start of each request.
     */
    private volatile AdCreative currentAd;
    /**
     * Set true at the start of the first startWithAppID and set back to false only when no cache
     * directory can be found.
     */
    private boolean sdkInitiated;
    /**
     * True from an accepted fetch call until the ad closes or a play step fails; while set, new
     * fetches are refused and preload-list updates are skipped.
     */
    private boolean adPlaying;
    /**
     * Becomes true on the first successful activation or config update; until then isAdPlayable
     * and the network watcher call restoreSession instead of fetching the preload list, and the
     * same guard keeps the two schedulers from starting more than once.
     */
    private boolean configReady;
    /**
     * Set by the PRELOADADLIST handler after a successful list fetch; isAdPlayable requests the
     * list again only while it is still false.
     */
    private boolean preloadListFetched;
    /**
     * Holds the result of registerNetworkWatch; onResume tries to register again only while this
     * is false.
     */
    private boolean networkWatchHandle;
    /**
     * Chosen by whichever fetch call started the request; it is sent to the server as an option
     * and later picks the activity the ad opens in.
     */
    private boolean interstitialRequested = false;
    /**
     * Last playable state given to listeners; handlers compare a fresh isAdPlayable result with it
     * so listeners hear only about changes.
     */
    private volatile boolean adPlayable;
    /**
     * Set by the network watcher when connectivity drops, so the next reconnect triggers one
     * preload-list refresh.
     */
    private volatile boolean networkWasDown;
    private boolean loggingEnabled;
    /**
     * Filled by the requestActionUrl worker and read by the ACTION handler, which opens it in a
     * browser.
     */
    private String actionUrl;
    /**
     * A new id is generated on each Play event and stamped on every event of that playback.
     */
    private String sessionId;
    /**
     * Taken from the "requestID" field of the play response and attached to every analytics event;
     * cleared at the start of each play request.
     */
    private String requestId;

    /**
     * Holds the object passed to setWXAPIObject only softly, so it can be reclaimed; each share
     * attempt checks that it is still reachable.
     */
    private SoftReference<Object> wxApiRef;

    private EventListener defaultListener = null;
    private LogProcListener logProcListener;

    /**Ad info key: whether the ad was preloaded**/
    public static String ADInfoKEYPreloadStatus = "isPreload";
    /**Is the playing of player done**/
    public static String ADInfoKEYADPlayStatus = "videoPlayFinished";

    public static String ShowADOptionKeyOrientations = "ShowADOptionKeyOrientations";
    public static String ShowADOptionKeyUser = "ShowADOptionKeyUser";
    public static String ShowADOptionKeyPlacement = "ShowADOptionKeyPlacement";
    public static String ShowADOptionKeyExtraInfoDictionary = "ShowADOptionKeyExtraInfoDictionary";
    public static String ShowADOptionKeyExtra1 = "ShowADOptionKeyExtra1";
    public static String ShowADOptionKeyExtra2 = "ShowADOptionKeyExtra2";
    public static String ShowADOptionKeyExtra3 = "ShowADOptionKeyExtra3";
    public static String ShowADOptionKeyExtra4 = "ShowADOptionKeyExtra4";
    public static String ShowADOptionKeyExtra5 = "ShowADOptionKeyExtra5";
    public static String ShowADOptionKeyExtra6 = "ShowADOptionKeyExtra6";
    public static String ShowADOptionKeyExtra7 = "ShowADOptionKeyExtra7";
    public static String ShowADOptionKeyExtra8 = "ShowADOptionKeyExtra8";
    

    /**
     * Opens the given URL in a matching activity, if there is one
     **/
    private void openInBrowser(final String open_url) {
        Uri uri = Uri.parse(open_url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is needed because the activity is started from the application context kept in
        // the preference store, not from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity returns null when no installed activity handles the URI; startActivity
        // would then throw ActivityNotFoundException, so in that case the URL is dropped silently.
        if (intent.resolveActivity(getSdkContext().getContext().getPackageManager()) != null) {
            getSdkContext().getContext().startActivity(intent);
        }
    }

    /**
     * Private so that the eagerly created static instance is the only one; callers go through
     * sharedInstance.
     */
    private Dorrarex() {
        apiClient = new ApiClient();
    }

    public static List<String> publicKeyPinCertificates;

    private boolean hasWeChatInstalled(Context context) {
        // Scans every installed package for an exact package-name match; a null list counts as not
        // installed.
        List<PackageInfo> pInfo = context.getPackageManager().getInstalledPackages(0);
        if (pInfo != null) {
            for (int i = 0; i < pInfo.size(); i++) {
                if (pInfo.get(i).packageName.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean isWeChatAvailable() {
        // Sharing needs all three: a registered object, that object not yet reclaimed, and the
        // package present on the device.
        return (wxApiRef != null) && (wxApiRef.get() != null) && hasWeChatInstalled(getSdkContext().getContext());
    }

    /**
     * Returns the value the preference store keeps as its session id, which initSdkContext fills
     * from the appid argument; restoreSession compares the saved "appid" preference with this
     * result.
     */
    public synchronized String getAppID() {
        return getSdkContext().getSessionId();
    }

    public void setWXAPIObject(Object wxApiImpl) {
        try {
            // Looking the class up by name lets the SDK run without that library; a
            // ClassNotFoundException, or a NullPointerException for a null argument, ends in the
            // catch below.
            Class cls = Class.forName("com.tencent.mm.sdk.openapi.WXApiImplV10");
            // equals on the Class object accepts only that exact class, so subclasses and proxies
            // are rejected and logged.
            if(wxApiImpl.getClass().equals(cls)) {
                wxApiRef = new SoftReference<Object>(wxApiImpl);
            }else{
                LogUtil.error(TAG, "Invaild WXAPI object " +  wxApiImpl.getClass());
            }

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the share request entirely through reflection: a web-page object holding the URL, a
     * media message carrying title, description and an optional thumbnail, and a send request with
     * a timestamped transaction, which is finally passed to sendReq on the registered object.
     */
    private void shareWebPage(String url, String title, String desc, String referenceThumbPath){
        if(!isWeChatAvailable()){
            return;
        }

        try {

            // Read again because the soft reference can be cleared between the availability check
            // and this point.
            Object wxobj = wxApiRef.get();
            if(wxobj == null){
                return;
            }

            //1.1 分享的网页
            Class webPageClass = Class.forName("com.tencent.mm.sdk.openapi.WXWebpageObject");
            Object webPage = webPageClass.newInstance();
            webPageClass.getDeclaredField("webpageUrl").set(webPage, url);

            //1.2 分享的媒体消息
            Class messageClass = Class.forName("com.tencent.mm.sdk.openapi.WXMediaMessage");
            Object message = messageClass.newInstance();

            Field mediaObjectField = messageClass.getDeclaredField("mediaObject");
            Field titleField = messageClass.getDeclaredField("title");
            Field descriptionField = messageClass.getDeclaredField("description");

            // Requires currentAd to be set, since the thumbnail path given by the caller is looked
            // up inside that ad's unpacked end-card folder.
            String endcardDir = AdPreloadManager.getCacheDirectory(this.getSdkContext().getContext()) + "/" + currentAd.getUniqueKey() + "/endcard";

            //1.3 设置缩略图
            File file = resolveEndcardFile(endcardDir, referenceThumbPath);
            if(file != null && file.exists()) {
                Field thumbDataField = messageClass.getDeclaredField("thumbData");

                // 设置缩略图
                Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
                if(bmp != null) {
                    // The decoded image is reduced to a fixed 99 by 99 bitmap before PNG encoding,
                    // which keeps the thumbnail payload small.
                    bmp = scaleBitmap(bmp);
                    if(bmp != null) {
                        byte[] thumb_data = FileUtils.bitmapToPng(bmp, true);
                        thumbDataField.set(message, thumb_data);
                    }
                }
            }

            mediaObjectField.set(message, webPage);
            titleField.set(message, title);
            descriptionField.set(message, desc);

            //1.4 发送请求
            Class reqClass = Class.forName("com.tencent.mm.sdk.openapi.SendMessageToWX$Req");
            Object req = reqClass.newInstance();

            Class<?> class_req = req.getClass();
            // Unlike the getDeclaredField calls, getField searches public fields including those
            // inherited from superclasses, but finds no non-public ones.
            Field transactionField = class_req.getField("transaction");
            transactionField.set(req, withTimestamp("webPage"));

            Field messageField = class_req.getDeclaredField("message");
            Field sceneField = class_req.getDeclaredField("scene");
            messageField.set(req, message);
            sceneField.setInt(req, 1);
            //1.5 真正开始分享
            Class implClass = Class.forName("com.tencent.mm.sdk.openapi.WXApiImplV10");
            Class reqBaseClass = Class.forName("com.tencent.mm.sdk.openapi.BaseReq");

            // getMethod matches declared parameter types exactly, so the lookup names the base
            // request class rather than the concrete request class.
            Method sendReq = implClass.getMethod("sendReq", reqBaseClass);

            sendReq.invoke(wxobj, req);
        } catch (RuntimeException ex){
            throw ex;
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the thumbnail file only if its canonical path lies strictly inside the canonical
     * end-card folder. Example: base "/c/k/endcard" with "img/t.png" gives
     * "/c/k/endcard/img/t.png" and is kept, while "../../x.png" resolves to "/c/x.png" and returns
     * null. An empty path resolves to the folder itself, which lacks the trailing separator, so it
     * also returns null.
     */
    private File resolveEndcardFile(String endcardDir, String relativePath) throws IOException {
        if (relativePath == null) {
            return null;
        }
        File base = new File(endcardDir).getCanonicalFile();
        File file = new File(base, relativePath).getCanonicalFile();
        // Appending the separator stops a sibling such as "/c/k/endcard2/t.png" from passing a
        // bare prefix test.
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            return null;
        }
        return file;
    }

    /**
     * Appends the current time in milliseconds, e.g. "webPage" with a clock of 1234 gives
     * "webPage1234"; a null input yields just the digits.
     */
    private String withTimestamp(String str){
        if(str == null){
            return String.valueOf(System.currentTimeMillis());
        }else{
            return str + System.currentTimeMillis();
        }
    }

    /**
     * Starts the full-screen player for currentAd. In preload-only mode the local video must exist
     * and be readable, otherwise listeners hear that the ad is unavailable; in online mode the
     * player streams when the file is not cached. Every early exit clears adPlaying so that later
     * fetches are not blocked.
     */
    private void launchFullScreenAd() {
        if (this.currentAd != null) {
            String videoPath = currentAd.getVideoPath(getSdkContext().getContext());
            File videoFile = new File(videoPath);
            // In online mode a missing file is allowed here, because isStreamingVideo below tells
            // the activity to play from the display URL instead.
            if (onlyPreload && (!videoFile.exists() || !videoFile.canRead())) {
                notifyAdUnavailable("ad resource file can't access");
                this.adPlaying = false;
                return;
            }
            Intent intent = new Intent(getSdkContext().getContext(), FullScreenADActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            boolean isCached = currentAd.isCached(getSdkContext().getContext());
            intent.putExtra("adid", currentAd.getUniqueKey());
            intent.putExtra("mp4URL", currentAd.getMp4DisplayUrl());
            intent.putExtra("path", videoPath);
            intent.putExtra("campaignID", currentAd.getCampaignId());
            intent.putExtra("creativeID", currentAd.getCreativeId());
            intent.putExtra("autorotation",currentAd.isAutorotation());
            // Orientation comes from the video dimensions: 720 wide by 1280 high gives true, while
            // a square or landscape video gives false.
            intent.putExtra("isPortrait", currentAd.getVideoHeight() > currentAd.getVideoWidth());

            intent.putExtra("isStreamingVideo", !isCached);
            intent.putExtra("iecOrientionType",currentAd.getOrientationType());
            // The end-card page is expected at <cache dir>/<ad key>/endcard/index.html, the same
            // folder shareWebPage searches for thumbnails.
            intent.putExtra("endcard", AdPreloadManager.getCacheDirectory(this.getSdkContext().getContext()) + "/" + currentAd.getUniqueKey() + "/endcard/index.html");

            getSdkContext().getContext().startActivity(intent);
        } else {
            this.adPlaying = false;
        }
    }

    /**
     * Lets the playing activities release the play lock; until adPlaying is false every fetch call
     * is refused.
     */
    protected void resetPlayingState() {
        this.adPlaying = false;
    }

    /**
     * Receives player events, updates the per-playback flags, and stores one analytics event per
     * call. On Close it either reports the stored events or, if the action was clicked, first asks
     * for the action URL (whose handler opens it and then reports). It then releases the play lock
     * and tells listeners the outcome. Play must arrive before the other events, since it creates
     * the sessionId they share.
     */
    protected void onAdEvent(final AdEventType eventType, float progress) {

        LogUtil.debug(TAG, "adEventReport: " + eventType);

        if(eventType == AdEventType.AD_EVENT_TYPE_Play) {
            notifyAdStart();

            // A Play event starts a new playback: fresh session id, cleared flags, and the
            // incoming progress kept as lastPlayProgress while this event itself records a
            // progress of 0.
            this.sessionId = FileUtils.generateId();
            this.lastPlayProgress = progress;
            progress = 0;
            this.actionClicked = false;
            this.muted = false;
            this.finished = false;

            // The play is recorded on the ad and the preload list is saved right away, so the
            // updated list persists.
            AdPreloadManager.getInstance().recordPlay(this.currentAd);
            AdPreloadManager.getInstance().savePreloadList(this.getSdkContext().getContext());

        } else if(eventType == AdEventType.AD_EVENT_TYPE_Action) {
            this.actionClicked = true;
        } else if(eventType == AdEventType.AD_EVENT_TYPE_Mute) {
            muted = true;
        } else if(eventType == AdEventType.AD_EVENT_TYPE_UnMute) {
            muted = false;
        } else if(eventType == AdEventType.AD_EVENT_TYPE_Finished) {
            finished = true;
        }

        long tick = System.currentTimeMillis();

        // The stored code is the event type's value plus 100, e.g. a value of 3 is saved as 103;
        // mute and click flags reflect the state after this event's update.
        AnalyticsEvent event = new AnalyticsEvent(currentAd.getCampaignId(), currentAd.getCreativeId(), this.sessionId, tick, eventType.getValue() + 100, this.lastPlayProgress, progress, muted, actionClicked, this.requestId);

        // Each event is appended and the whole store saved at once; reportAdEvents later sends
        // whatever is stored, and the REPORT handler clears it only after a successful send.
        getSdkContext().addEvent(event);
        getSdkContext().saveEvents();

        if(eventType == AdEventType.AD_EVENT_TYPE_Close) {

            // Without a click the events go out immediately; with a click the ACTION handler
            // reports them after trying to open the URL, so both paths send the events once.
            if (!actionClicked) {
                reportAdEvents();
            } else {
                requestActionUrl();
            }

            // The play lock is released before listeners are told, so a listener may start the
            // next fetch from inside onAdEnd.
            this.adPlaying = false;

            notifyAdEnd(finished, actionClicked);
        }
    }


    /**
     * Same checks and extras as launchFullScreenAd, but opens the interstitial activity, leaves
     * out the autorotation flag and adds the path of the ad's display zip, named by its MD5 in the
     * cache directory.
     */
    private void launchInterstitialAd() {

        if (this.currentAd != null) {
            String videoPath = currentAd.getVideoPath(getSdkContext().getContext());
            File videoFile = new File(videoPath);
            if (onlyPreload && (!videoFile.exists() || !videoFile.canRead())) {

                notifyAdUnavailable("ad resource file can't access");
                this.adPlaying = false;
                return;
            }

            boolean isCached = currentAd.isCached(getSdkContext().getContext());
            Intent intent = new Intent(getSdkContext().getContext(), InterstitialFADActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("adid", currentAd.getUniqueKey());
            intent.putExtra("mp4URL", currentAd.getMp4DisplayUrl());
            intent.putExtra("path", videoPath);
            intent.putExtra("campaignID", currentAd.getCampaignId());
            intent.putExtra("creativeID", currentAd.getCreativeId());
            intent.putExtra("isStreamingVideo", !isCached);
            intent.putExtra("isPortrait", currentAd.getVideoHeight() > currentAd.getVideoWidth());
            intent.putExtra("iecOrientionType",currentAd.getOrientationType());
            intent.putExtra("endcard", AdPreloadManager.getCacheDirectory(this.getSdkContext().getContext()) + "/" + currentAd.getUniqueKey() + "/endcard/index.html");
            // The zip sits directly in the cache directory as <display zip md5>.zip, not inside
            // the ad's own folder.
            intent.putExtra("iecZipPath", AdPreloadManager.getCacheDirectory(this.getSdkContext().getContext()) + "/" + currentAd.getDisplayZipMd5() + ".zip");
            getSdkContext().getContext().startActivity(intent);
        } else {
            this.adPlaying = false;
        }
    }
    /**
     * Progress value recorded when the current playback started; sent with every later event as
     * its starting point.
     */
    private float lastPlayProgress = 0;
    private boolean actionClicked = false;
    private boolean muted = false;
    private boolean finished = false;
    /**
     * When true, only ads whose files are already cached are offered and played; when false, ads
     * the preload manager marks ready online may be streamed.
     */
    private boolean onlyPreload = false;
    /**
     * Only play ads whose resources are already downloaded.
     * 
     * @param onlyPreload true to play preloaded ads only
     **/
    public void setIsOnlyPreload(boolean onlyPreload) {
        if(!this.sdkInitiated) {
            LogUtil.error(TAG, "SDK not Initiated");
            return;
        }

        // Setting the same value again does nothing; a real change posts a PRELOADCHECK so
        // listeners learn whether an ad is playable under the new mode.
        if (this.onlyPreload == onlyPreload) {
            return;
        }

        this.onlyPreload = onlyPreload;
        sendPreloadCheck();
    }

    /**
     * Starts an asynchronous full-screen play. Checks run in order: initialised, not already
     * playing, network up, an ad available. Returning true only means the request was sent; the ad
     * or an unavailable notice arrives later through the PLAYAD handler and the listeners.
     */
    public boolean fetchAD() {

        if(!sdkInitiated) {
            LogUtil.error(TAG, "SDK not Initiated");
            return false;
        }

        if(this.adPlaying) {
            notifyAdUnavailable("is ad playing , please wait play ad finished");
            return false;
        }

        if (!NetworkUtil.isNetworkAvailable(getSdkContext().getContext())) {
            notifyAdUnavailable("network is not ready, please check network is connection");
            return false;
        }

        // isAdPlayable may also start a session restore or a preload-list fetch as a side effect.
        if (this.isAdPlayable()) {
            this.interstitialRequested = false;
            // The play lock is taken before the request starts, so a second call made while it is
            // in flight is refused.
            this.adPlaying = true;
            requestPlayAd();
            return true;
        } else {
            notifyAdUnavailable("current time not AD item ready, please wait a moment");
            return false;
        }
    }

    /**
     * Identical to fetchAD except that it marks the request as interstitial, which the server sees
     * as an option and the PLAYAD handler uses to choose the activity.
     */
    public boolean fetchInterstitialAD() {
        if (!sdkInitiated) {
            LogUtil.error(TAG, "SDK not Initiated");

            return false;
        }

        if(this.adPlaying) {
            notifyAdUnavailable("is ad playing , please wait play ad finished");
            return false;
        }
        if (!NetworkUtil.isNetworkAvailable(getSdkContext().getContext())) {
            notifyAdUnavailable("network is not ready, please check network is connection");
            return false;
        }

        if (this.isAdPlayable()) {
            this.interstitialRequested = true;
            this.adPlaying = true;
            requestPlayAd();
            return true;
        } else {
            notifyAdUnavailable("current time not AD item ready, please wait a moment");
            return false;
        }
    }

    //-- start sdk setting flow
    private void requestConfigUpdate() {

        // The request runs on its own thread; its callbacks only post messages, so the shared
        // state is changed later on the main thread.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                apiClient.requestConfig(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Only a response that parseJson accepts is written to <cache>/config,
                        // which restoreSession reloads on later starts before asking the server
                        // again.
                        if(RemoteConfig.getInstance().parseJson(response)) {

                            String base = FileUtils.getCachePath(getSdkContext().getContext());
                            if(base != null) {
                                FileUtils.writeJsonObject(base + "/config", response);
                            }

                            sendConfigUpdateSuccess();
                        } else {
                            sendConfigUpdateFailure(response);
                        }
                    }

                    @Override
                    public void onError(Error error) {

                        JSONObject obj = null;

                        // The error text is parsed as JSON so the failure handler can read its
                        // "status" field; text that is not JSON leaves the payload null, and the
                        // handler then skips its retry.
                        if(error != null && error.getMessage() != null) {
                            try {
                                obj = new JSONObject(error.getMessage());
                            } catch (JSONException e) {
                                obj = null;
                            }
                        }

                        sendConfigUpdateFailure(obj);
                    }
                });
            }});

        thread.setName("updateConfigRequest");
        thread.start();
    }

    private void requestActivation() {

        // Same shape as requestConfigUpdate, but calls the activation endpoint and reports through
        // the ACTIVE model; both success paths write the same cached config file.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                apiClient.requestActivate(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if(RemoteConfig.getInstance().parseJson(response)) {

                            String base = FileUtils.getCachePath(getSdkContext().getContext());
                            if(base != null) {
                                FileUtils.writeJsonObject(base + "/config", response);
                            }

                            sendActiveSuccess();
                        } else {
                            sendActiveFailure(response);
                        }
                    }

                    @Override
                    public void onError(Error error) {

                        JSONObject obj = null;
                        try {
                            obj = new JSONObject(error.getMessage());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        sendActiveFailure(obj);
                    }
                });
            }});

        thread.setName("activeRequest");
        thread.start();
    }
    //-- end

    public void resetPreloadCache() {

        // Wipes every cached ad and downloads the list again; refused before initialisation and
        // while an ad is playing.
        if(!this.sdkInitiated) {
            LogUtil.error(TAG, "SDK not Initiated");
            return;
        }

        if(this.adPlaying) {
            LogUtil.error(TAG, "SDK not Initiated");
            return;
        }

        // In-flight downloads are cancelled first, then the cached files are removed.
        AdPreloadManager.getInstance().cancelDownloads();
        AdPreloadManager.getInstance().clearCache(getSdkContext().getContext());

        // Listeners are told only if the last reported state was playable; notifyAdPlayableChanged
        // also stores the new false value.
        if(this.adPlayable) {
            notifyAdPlayableChanged(false);
        }

        requestPreloadList();
    }

    //-- start play ad flow
    private void requestPlayAd() {

        LogUtil.debug(TAG, "playADRequest() called");

        // Chooses the candidate list by mode, sends it with the options to the ad endpoint, and on
        // success stores the returned creative in currentAd before posting PLAYAD; the handler
        // then downloads or launches it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                LogUtil.debug(TAG, "run() called");

                try {
                    JSONObject options = new JSONObject();
                    options.put("ShowADOptionKeyOnlyPreload", onlyPreload);
                    options.put("ShowADOptionKeyInterstitialAD", interstitialRequested);

                    StringBuilder log = new StringBuilder("FectAD ");

                    // Cleared first so that a failed request cannot leave an earlier ad to be
                    // launched by the handler.
                    requestId = null;
                    currentAd = null;

                    ArrayList<AdCreative> adList;
                    if(onlyPreload) {
                        log.append("onlyPreload");
                        adList = AdPreloadManager.getInstance().getCachedAds(getSdkContext().getContext());
                    } else {
                        log.append("onlineAD");
                        adList = AdPreloadManager.getInstance().getOnlineReadyAds(getSdkContext().getContext());
                    }

                    if(adList != null) {
                        // The loop walks a copy of the list, so changes made to it elsewhere
                        // during logging cannot break the iteration.
                        for (AdCreative creative : new CopyOnWriteArrayList<AdCreative>(adList)) {
                            log.append("\n");
                            log.append(creative.getUniqueKey());
                        }
                    }

                    LogUtil.info(TAG, log.toString());

                    apiClient.requestAd(adList, options, new ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // A response that does not parse into a creative counts as failure; a
                            // missing requestID only leaves requestId null and still counts as
                            // success.
                            AdCreative creative = AdCreative.fromJson(response);
                            if(creative != null) {
                                try {
                                    requestId = response.getString("requestID");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                currentAd = creative;
                                sendPlayAdSuccess();
                            } else {
                                sendPlayAdFailure();
                            }
                        }

                        @Override
                        public void onError(Error error) {
                            sendPlayAdFailure();
                        }
                    });
                } catch (Exception e) {
                    // An exception while building the request releases the play lock without
                    // posting a message, so listeners get no unavailable notice for it.
                    adPlaying = false;
                    e.printStackTrace();
                }
            }
        });

        thread.setName("playADRequest");
        thread.start();
    }
    //-- end

    //-- start action mode flow

    private void requestActionUrl() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // currentAd is read when the thread runs and passed to the action endpoint; the
                // response must contain "actionURL" or the attempt counts as failed.
                apiClient.requestActionUrl(currentAd, new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            actionUrl = response.getString("actionURL");
                            sendActionSuccess();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            actionUrl = null;
                            sendActionFailure();
                        }
                    }

                    @Override
                    public void onError(Error error) {
                        actionUrl = null;
                        sendActionFailure();
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * Installing a receiver also turns logging on, and passing null turns it off; the LOG handler
     * forwards messages only while a receiver is set.
     */
    public void setDebugLogProc(LogProcListener receiver) {
        this.logProcListener = receiver;
        this.loggingEnabled = receiver != null;
    }

    private LogProcListener getLogProcListener(){
        return this.logProcListener;
    }
    //-- end

    //-- status check API
    private void requestPreloadList() {
        // Refused while playing; it also cancels running downloads before asking the server, so a
        // refresh restarts downloading from the new list.
        if(this.adPlaying) {
            LogUtil.warn(TAG, "current is playing ad, can't update preloadad list");
            return;
        }

        this.clearAdCache();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The request carries the ads the manager currently treats as ready online.
                apiClient.requestPreload(AdPreloadManager.getInstance().getOnlineReadyAds(getSdkContext().getContext()), new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {

                        // Checked again because a play may have started while the request was out;
                        // the response is then dropped and no message is posted.
                        if(adPlaying) {
                            LogUtil.warn(TAG, "current is playing ad,can't update preloadad list");
                            return;
                        }

                        if(AdPreloadManager.getInstance().loadPreloadVideos(response)) {
                            sendPreloadListSuccess();
                        } else {
                            sendPreloadListFailure();
                        }
                    }

                    @Override
                    public void onError(Error error) {
                        sendPreloadListFailure();
                    }
                });
            }});

        thread.setName("preloadADListRequest");
        thread.start();
    }

    //-- end

    private void reportAdEvents() {

        // Nothing is sent when the store holds no events, so no REPORT message follows and no
        // cache refresh is triggered.
        if (this.getSdkContext().getEvents() == null || this.getSdkContext().getEvents().size() == 0) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The whole stored list is sent; only the success handler clears it, so failed
                // sends are retried with the next report.
                apiClient.sendReport(getSdkContext().getEvents(), new ResponseCallback() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        sendReportSuccess();
                    }

                    @Override
                    public void onError(Error error) {
                        sendReportFailure();
                    }
                });
            }
        });

        thread.setName("reportRequest");
        thread.start();
    }

    /**
     * Created lazily under the instance lock; being a set, it ignores a listener that is added
     * twice, which is therefore called once per event.
     */
    private synchronized HashSet<EventListener> getEventListeners() {
        if(eventListeners == null) {
            eventListeners = new HashSet<EventListener>();
        }

        return eventListeners;
    }

    /**
     * Add event listeners of Custom ads event callback on the current Controller.
     * @param listeners Register one or more implementations of the {@link EventListener} interface.
     **/
    public void addEventListeners(EventListener ...listeners) {
        for(EventListener listener : listeners) {
            getEventListeners().add(listener);
        }
    }
     /**
     * Remove all event listeners of Custom ads event callback on the current Controller.
     **/
    public void clearEventListeners() {
        if(getEventListeners() != null) {
            getEventListeners().clear();
        }
    }

    /**
     * Remove event listeners of Custom ads event callback on the current Controller.
     * @param listeners and release one or more implementations of the {@link EventListener} interface.
     **/
    public void removeEventListeners(EventListener ...listeners) {
        for(EventListener listener : listeners) {
            getEventListeners().remove(listener);
        }
    }

    /**
     * Whether an ad is ready to be played
     **/
    public boolean isAdPlayable() {

        // Returns whether the current mode has at least one candidate ad, and returns false while
        // offline even if cached ads exist. Example: online with two cached ads in preload-only
        // mode gives true; offline it gives false without checking the list. When online it also
        // restarts setup: restoreSession before configuration is ready, otherwise a preload-list
        // fetch until one has succeeded.
        if (!this.sdkInitiated) {
            return false;
        }

        boolean adAvailable = false;
        try {
            if (NetworkUtil.isNetworkAvailable(getSdkContext().getContext())) {

                List<AdCreative> adList;
                if (this.onlyPreload) {
                    adList = AdPreloadManager.getInstance().getCachedAds(getSdkContext().getContext());
                } else {
                    adList = AdPreloadManager.getInstance().getOnlineReadyAds(getSdkContext().getContext());
                }
                if (adList != null && adList.size() > 0)
                    adAvailable = true;
                else
                    adAvailable = false;
                if (!this.configReady) {
                    restoreSession();
                } else {
                    if (!this.preloadListFetched) {
                        requestPreloadList();
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are only logged; the method then returns whatever adAvailable held at
            // that point.
            LogUtil.error(TAG, "isAdPlayable: ", e);
        }

        return adAvailable;
    }

    /**
     * Whether any preloaded ad is cached
     * */
    public boolean hasPreloadAD() {

        // Unlike isAdPlayable, this ignores the network state and the mode and counts only cached
        // ads.
        if(!this.sdkInitiated) {
            LogUtil.error(TAG, "SDK not Initiated");
            return false;
        }

        List<AdCreative> adList = AdPreloadManager.getInstance().getCachedAds(getSdkContext().getContext());
        return adList.size() > 0;
    }

    /**
     * Current Activity onResume() callbacks are required
     **/
    public void onResume() {

        if(!sdkInitiated) {
             LogUtil.error(TAG, "SDK not Initiated");
             return;
        }

        // Registration happens on the first resume; if registerNetworkWatch returned false, every
        // later resume tries again.
        if(!this.networkWatchHandle) {
             startNetworkWatch();
        }
    }

    /**
     * Current Activity onPause() callbacks are required，Be suspended to play ads
     **/
    public void onPause() {

        if(!sdkInitiated) {
            LogUtil.error(TAG, "SDK not Initiated");
            return;
        }

        // Forwards the pause to the playback controller; nothing else is suspended here.
        PlaybackController.getInstance().pause();
    }

    private void startNetworkWatch() {

        // On each connectivity change: when online and not yet configured it restores the session;
        // when online after a recorded drop it refreshes the preload list once; when offline it
        // records the drop.
        networkWatchHandle = NetworkUtil.registerNetworkWatch(getSdkContext().getContext(), new Runnable() {
            @Override
            public void run() {

                if(NetworkUtil.isNetworkAvailable(getSdkContext().getContext())) {

                    if(!configReady) {
                        restoreSession();
                    } else if(networkWasDown) {
                        networkWasDown = false;
                        requestPreloadList();
                    }
                } else {
                    networkWasDown = true;
                }
            }
        });
    }

    /**
     * Starts a single-thread scheduler that, one second after configuration and then every update
     * interval seconds, restores the session while online. The interval is read once here, so
     * later config changes do not alter the period, and a period of zero or less makes
     * scheduleAtFixedRate throw IllegalArgumentException.
     */
    private void schedulePeriodicActivation() {

        Runnable task = new Runnable() {

            @Override
            public void run() {

                if(NetworkUtil.isNetworkAvailable(getSdkContext().getContext())) {
                    restoreSession();
                }
            }
        };

        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(task, 1,  RemoteConfig.getInstance().getUpdateInterval(), TimeUnit.SECONDS);
    }

    /**
     * Same pattern as schedulePeriodicActivation, using the preload interval; each tick asks for a
     * new preload list while online, which requestPreloadList itself skips during playback.
     */
    private void schedulePreloadRefresh() {

        Runnable task = new Runnable() {

            @Override
            public void run() {

                if(NetworkUtil.isNetworkAvailable(getSdkContext().getContext())) {
                    requestPreloadList();
                }
            }
        };

        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(task, 1,  RemoteConfig.getInstance().getPreloadInterval(), TimeUnit.SECONDS);
    }

    /**
     * Runs on the calling thread; the fetch methods call it directly from the caller's thread,
     * while the handler calls it on the main thread.
     */
    private void notifyAdUnavailable(String reason) {

        for (EventListener listener: getEventListeners()) {
            listener.onAdUnavailable(reason);
        }
    }

    /**
     * adPlayable is assigned before the listeners are told, even when there are none.
     */
    private void notifyAdPlayableChanged(boolean playableStatus) {
        this.adPlayable = playableStatus;
        for (EventListener listener: getEventListeners()) {
            listener.onAdPlayableChanged(playableStatus);
        }
        LogUtil.info(TAG, "ADPlayAbleStatus Changed");
    }

    /**
     * Scales each side independently to 99 pixels, so the aspect ratio is not kept: a 396 by 198
     * image gets factors 0.25 and 0.5 and becomes 99 by 99.
     */
    private Bitmap scaleBitmap(Bitmap bitMap) {

        int width = bitMap.getWidth();
        int height = bitMap.getHeight();
        int newWidth = 99;
        int newHeight = 99;
        float scaleWidth = ((float)newWidth) / width;
        float scaleHeight = ((float)newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bitMap, 0, 0, width, height, matrix, true);
    }

    /**
     * Reads currentAd for the key, so it must run while that ad is still set; onAdEvent calls it
     * last on Close.
     */
    private void notifyAdEnd(boolean videoPlayFinished, boolean actionExecuted) {
        LogUtil.debug(TAG, "onAdEnd call");
        for (EventListener listener: getEventListeners()) {
            listener.onAdEnd(currentAd.getUniqueKey(), videoPlayFinished, actionExecuted);
        }
    }

    private void notifyAdStart() {

        for (EventListener listener: getEventListeners()) {
            listener.onAdStart(currentAd.getUniqueKey());
        }
    }

    /**
     * 非同期イベント处理实现
     **/
    private void createMessageHandler() {
        // The handler runs on the main looper of the context taken through the singleton, so
        // initSdkContext must have run before this is called.
        messageHandler = new Handler(Dorrarex.sharedInstance().getSdkContext().getContext().getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // The message code is used as an index into values(), so each ApiModel getCode
                // must equal that constant's position in the enum.
                ApiModel apiModel = ApiModel.values()[msg.what];
                LogUtil.debug(TAG, "DorrarexAPIModel :"+ apiModel);
                // For every model except LOG, arg1 is a success flag: 1 means success, 0 failure.
                boolean success = (msg.arg1 > 0);

                switch (apiModel) {
                    // Activation and config update share one outcome handler, since both store the
                    // same configuration.
                    case DORRAREX_API_MODEL_ACTIVE:
                    case DORRAREX_API_MODEL_UPDATECONFIG: {
                        if(success) {
                            // These three preferences are what restoreSession checks; once saved,
                            // later starts reload the cached config and send an update instead of
                            // activating again.
                            getSdkContext().setPreference("firstLaunch", "true");
                            getSdkContext().setPreference("udid", DeviceUtils.getDeviceId(getSdkContext().getContext()));
                            getSdkContext().setPreference("appid", Dorrarex.sharedInstance().getAppID());

                            // Only the first success marks configuration ready and starts the two
                            // periodic schedulers.
                            if(!configReady) {
                                configReady = true;
                                schedulePreloadRefresh();
                                schedulePeriodicActivation();
                            }
                        } else {
                            // Clearing the saved device id makes the next restoreSession fail its
                            // checks and call requestActivation.
                            getSdkContext().setPreference("udid", null);

                            JSONObject errorResponse = (JSONObject) msg.obj;

                            if(NetworkUtil.isNetworkAvailable(getSdkContext().getContext()) && errorResponse != null) {

                                // Activation is retried at once only when the status ends in 202
                                // modulo 1000. Example: "1202" gives 202 and retries, "500" gives
                                // 500 and does not; a missing status keeps the default 1, which
                                // never retries.
                                int status = 1;
                                try {
                                    status = Integer.parseInt(errorResponse.getString("status"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if(status % 1000 == 202) {
                                    requestActivation();
                                }
                            }
                        }

                        break;
                    }
                    case DORRAREX_API_MODEL_ACTION: {

                        // The browser opens only if the action URL was fetched, but the stored
                        // events are reported either way.
                        if(success) {
                            openInBrowser(actionUrl);
                        }

                        reportAdEvents();
                        break;
                    }
                    case DORRAREX_API_MODEL_PLAYAD: {
                        // On success, preload-only mode launches straight away because the files
                        // are cached; online mode first downloads this ad and launches from the
                        // download callback. On failure the play lock is released and listeners
                        // are told.
                        if(success) {
                            if(onlyPreload) {
                                if(interstitialRequested) {
                                    launchInterstitialAd();
                                } else {
                                    launchFullScreenAd();
                                }
                            } else {
                                // Other downloads are cancelled so the chosen ad's download is not
                                // competing with them.
                                AdPreloadManager.getInstance().cancelDownloads();
                                AdPreloadManager.getInstance().downloadAd(currentAd, new PreloadListener() {
                                    @Override
                                    public void onReady(AdCreative ad) {
                                        if(interstitialRequested) {
                                            launchInterstitialAd();
                                        } else {
                                            launchFullScreenAd();
                                        }
                                    }

                                    @Override
                                    public void onFailed(AdCreative ad) {
                                        // A failed download only releases the lock and logs;
                                        // listeners get no unavailable notice.
                                        adPlaying = false;
                                        LogUtil.error(TAG, "onFailed: PlayAD Request");
                                    }
                                });
                            }
                        } else {

                            adPlaying = false;
                            notifyAdUnavailable("current time Server not AD item ready, please wait a moment");
                        }
                        break;
                    }

                    case DORRAREX_API_MODEL_PRELOADADLIST: {
                        // A list that arrives while an ad plays is ignored here too, matching the
                        // check in requestPreloadList.
                        if(success && !adPlaying) {

                            // Set before isAdPlayable so that call does not start yet another list
                            // request.
                            preloadListFetched = true;

                            boolean newAdPlayable = isAdPlayable();

                            if(newAdPlayable != adPlayable) {
                                notifyAdPlayableChanged(newAdPlayable);
                            }

                            ArrayList<AdCreative> newAds = AdPreloadManager.getInstance().getAds();
                            StringBuilder log = new StringBuilder();

                            log.append("Preload List:\n");
                            for (AdCreative creative : newAds) {
                                log.append("\n");
                                log.append(creative.getUniqueKey());
                            }

                            LogUtil.info(TAG, log.toString());

                            AdPreloadManager.getInstance().savePreloadList(getSdkContext().getContext());

                            // After the list is saved, downloads for it start; their completion
                            // posts a PRELOADCHECK that updates the playable state again.
                            refreshPreloadCache();
                        }

                        break;
                    }
                    case DORRAREX_API_MODEL_REPORT: {
                        if(success) {
                            // Events are cleared only after a successful send, yet the store is
                            // saved in both cases, and the cache refresh runs in both cases too.
                            getSdkContext().clearEvents();
                        }

                        getSdkContext().saveEvents();
                        refreshPreloadCache();
                        break;
                    }
                    case DORRAREX_API_MODEL_SHARE: {
                        try {
                            // The payload comes from sendShare as a map with "url", "title",
                            // "desc" and an optional "thumbImage".
                            Map params = (Map) msg.obj;
                            if (params != null) {
                                String url = ((String) params.get("url"));
                                String title = (String) params.get("title");
                                String desc = (String) params.get("desc");

                                String thumbImage = (String) params.get("thumbImage");
                                if (url != null && title != null && desc != null && url.length() > 0 && title.length() > 0 && desc.length() > 0 && (url.toLowerCase().startsWith("http") || url.startsWith("https"))) {
                                    shareWebPage(url, title, desc, thumbImage);
                                } else {
                                    LogUtil.error(TAG, "share params is invaild" + params);
                                }
                            } else {
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    }

                    case DORRAREX_API_MODEL_PRELOADCHECK: {

                        // Recomputes availability after downloads finish or the mode changes, and
                        // notifies listeners only when the value differs from the last one
                        // reported.
                        boolean newAdPlayable = isAdPlayable();

                        if(newAdPlayable != adPlayable) {
                            notifyAdPlayableChanged(newAdPlayable);
                        }

                        break;
                    }
                    case DORRAREX_API_MODEL_LOG: {
                        if(getLogProcListener() != null){
                            // Here arg1 is passed through as the receiver's second argument
                            // instead of being read as a success flag.
                            getLogProcListener().onLogMessage((String)msg.obj, msg.arg1);
                        }
                        break;
                    }
                    default:
                        LogUtil.debug(TAG, "Default : unknow API Model");
                        break;
                }
            }
        };

    }

    /**
     * Only cancels running downloads; cached files stay in place.
     */
    private void clearAdCache() {

        AdPreloadManager.getInstance().cancelDownloads();
    }

    private void refreshPreloadCache() {

        // Video files are downloaded only on Wi-Fi; the completion callback posts PRELOADCHECK so
        // the playable state reflects whatever finished.
        boolean canLoadVideo = NetworkUtil.isWifi(getSdkContext().getContext());
        AdPreloadManager.getInstance().downloadAds(canLoadVideo, getSdkContext().getContext(), new Runnable() {
            @Override
            public void run() {
                sendPreloadCheck();
            }
        });
    }

    /**
     * Chooses between a config update and a fresh activation. The update path needs all three
     * saved preferences: "firstLaunch" equal to "true" ignoring case, the saved device id equal to
     * the current one, and the saved appid equal to getAppID ignoring case. Any mismatch, or a
     * missing cache path, falls through to requestActivation.
     */
    private void restoreSession() {
        String isFirstLaunch = getSdkContext().getPreference("firstLaunch");
        String lastUdid = getSdkContext().getPreference("udid");
        String appid = getSdkContext().getPreference("appid");


        if(isFirstLaunch != null && lastUdid != null && appid != null && appid.equalsIgnoreCase(getAppID()) && isFirstLaunch.equalsIgnoreCase("true") && lastUdid.equals(DeviceUtils.getDeviceId(getSdkContext().getContext()))) {

            String base = FileUtils.getCachePath(this.getSdkContext().getContext());
            if(base != null) {

                JSONObject response = FileUtils.readJsonObject(base + "/config");
                // An empty or unreadable cached file is skipped, but the update request is still
                // sent.
                if(response != null && response.length() > 0) {
                    RemoteConfig.getInstance().parseJson(response);
                    LogUtil.debug(TAG, "startWithAppID: " + response.toString());
                }

                requestConfigUpdate();
                return;
            }
        }

        requestActivation();
    }

    private void initSdkContext(Context context, String appid, String sessionID) {

        // The application context is kept, not the one passed in; setAppId receives the sessionID
        // argument and setSessionId receives appid, and getAppID reads the latter.
        sdkContext = new PreferenceStore(context.getApplicationContext());
        sdkContext.setAppId(sessionID);
        sdkContext.setSessionId(appid);
    }

    private void initApiClient(){

        // The advertising-id provider starts fetching its id before the client is configured and
        // is then registered with it.
        AdIdProvider adidProvider = new AdIdProvider(AdIdProvider.Source.ADVERTISING_ID);
        adidProvider.fetchId(getSdkContext().getContext(), getSdkContext(), true);

        apiClient.setContext(this.getSdkContext());
        apiClient.setBaseUrl("https://api.dorrarex.com/api-rest/v1/");
        apiClient.addIdProvider(adidProvider);

    }

    /**
     * The first call initialises the store, handler, API client, preload list, tracker and saved
     * events. Later calls reset the playing and playable flags and, when online, restore the
     * session, refresh the preload list and report stored events. If no cache directory is
     * available, setup stops and the SDK stays uninitialised, so a later call starts again from
     * the beginning.
     */
    public void startWithAppID(Context context, String appID, String sessionID) {

        if(sdkInitiated == false) {

            // The flag is set before setup so the public calls pass their checks during it; it is
            // set back to false if the cache path is missing.
            sdkInitiated = true;
            this.initSdkContext(context, appID, sessionID);
            AdPreloadManager.getInstance();
            String path = AdPreloadManager.getCacheDirectory(getSdkContext().getContext());
            // The handler is created before the path check, so it already exists even when setup
            // stops early.
            this.createMessageHandler();
            if(path == null) {
                sdkInitiated = false;
                LogUtil.error(TAG, "can't get device storage path , start SDK Failed");
                return;
            }

            initApiClient();
            SdkBootstrap.init();
            AdPreloadManager.getInstance().loadPreloadList(getSdkContext().getContext());
            AdTracker.getInstance().attach(getSdkContext().getContext());
            getSdkContext().loadEvents();

        } else {

            this.adPlayable = false;
            this.adPlaying = false;

            // Any exception from the restart steps is printed and ignored, so a failed restore
            // does not stop the preload or report steps that came before it from having been
            // started.
            if(NetworkUtil.isNetworkAvailable(getSdkContext().getContext())) {
                try {
                    restoreSession();
                    requestPreloadList();
                    reportAdEvents();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i(TAG, "Start Dorrarex SDK Version:" + Dorrarex_SDK_VERSION_STRING);
        LogUtil.info(TAG, "Start Dorrarex SDK Version:" + Dorrarex_SDK_VERSION_STRING);
    }

    private void sendReportSuccess() {
        // Each send helper takes a pooled Message, sets the model code and success flag, and posts
        // it to the main-looper handler; they differ only in those values and an optional payload.
        Message message = Message.obtain();
        message.what = ApiModel.DORRAREX_API_MODEL_REPORT.getCode();
        message.arg1 = 1;
        messageHandler.sendMessage(message);
    }

    private void sendReportFailure() {

        Message message = Message.obtain();
        message.what = ApiModel.DORRAREX_API_MODEL_REPORT.getCode();
        message.arg1 = 0;
        messageHandler.sendMessage(message);
    }

    private void sendPlayAdSuccess() {
        Message message = Message.obtain();
        message.what = ApiModel.DORRAREX_API_MODEL_PLAYAD.getCode();
        message.arg1 = 1;
        messageHandler.sendMessage(message);
    }

    private void sendPlayAdFailure() {
        Message message = Message.obtain();
        message.what = ApiModel.DORRAREX_API_MODEL_PLAYAD.getCode();
        message.arg1 = 0;
        messageHandler.sendMessage(message);
    }

    private void sendPreloadListSuccess() {
        Message message = Message.obtain();
        message.what = ApiModel.DORRAREX_API_MODEL_PRELOADADLIST.getCode();
        message.arg1 = 1;
        messageHandler.sendMessage(message);
    }

    protected void sendShare(Map params) {

        // A null map posts nothing, so the SHARE handler is never reached.
        if(params != null) {
            Message message = Message.obtain();
            message.what = ApiModel.DORRAREX_API_MODEL_SHARE.getCode();
            message.arg1 = 1;
            message.obj = params;
            messageHandler.sendMessage(message);
        }
    }

    private void sendPreloadListFailure() {
        Message message = Message.obtain();
        message.what = ApiModel.DORRAREX_API_MODEL_PRELOADADLIST.getCode();
        message.arg1 = 0;
        messageHandler.sendMessage(message);
    }

    private void sendConfigUpdateSuccess() {
        Message message = Message.obtain();
        message.what = ApiModel.DORRAREX_API_MODEL_UPDATECONFIG.getCode();
        message.arg1 = 1;
        messageHandler.sendMessage(message);
    }

    private void sendConfigUpdateFailure(JSONObject response) {
        Message message = Message.obtain();
        message.what = ApiModel.DORRAREX_API_MODEL_UPDATECONFIG.getCode();
        message.arg1 = 0;
        // The error payload rides along so the handler can read its "status" and decide whether to
        // retry activation.
        message.obj = response;
        messageHandler.sendMessage(message);
    }

    private void sendActiveFailure(JSONObject json) {
        Message message = Message.obtain();
        message.what = ApiModel.DORRAREX_API_MODEL_ACTIVE.getCode();
        message.arg1 = 0;
        message.obj = json;
        messageHandler.sendMessage(message);
    }

    private void sendActiveSuccess() {
        Message message = Message.obtain();
        message.what = ApiModel.DORRAREX_API_MODEL_ACTIVE.getCode();
        message.arg1 = 1;
        messageHandler.sendMessage(message);
    }

    private void sendActionFailure() {
        Message message = Message.obtain();
        message.what = ApiModel.DORRAREX_API_MODEL_ACTION.getCode();
        message.arg1 = 0;
        messageHandler.sendMessage(message);
    }

    private void sendActionSuccess() {
        Message message = Message.obtain();
        message.what = ApiModel.DORRAREX_API_MODEL_ACTION.getCode();
        message.arg1 = 1;
        messageHandler.sendMessage(message);
    }

    private void sendPreloadCheck() {

        Message message = Message.obtain();
        message.what = ApiModel.DORRAREX_API_MODEL_PRELOADCHECK.getCode();
        message.arg1 = 1;
        // The success flag is set but the PRELOADCHECK handler does not read it.
        messageHandler.sendMessage(message);
    }

    protected AdCreative getCurrentAd() {
        // Can be null between the start of a play request and its response, or after a request
        // that returned no creative.
        return this.currentAd;
    }

    /**
     * CentrixlinkのContextを取得
     * */
    PreferenceStore getSdkContext() {
        return this.sdkContext;
    }

    public static synchronized Dorrarex sharedInstance() {
        // Returns the instance created when the class is loaded; startWithAppID must still be
        // called before it is usable.
        return instance;
    }

    private static final Dorrarex instance = new Dorrarex();

    /**
     * set SDK的LoggingEnable
     * **/
    public synchronized void setLoggingEnabled(boolean enabled) {
        // Changes only the flag; unlike setDebugLogProc it does not set or clear the log receiver.
        this.loggingEnabled = enabled;
    }

    public boolean isLoggingEnabled() {
        return this.loggingEnabled;
    }

    /**
     * Created on first use by getEventListeners; every notify method iterates it.
     */
    private HashSet<EventListener> eventListeners;

}
