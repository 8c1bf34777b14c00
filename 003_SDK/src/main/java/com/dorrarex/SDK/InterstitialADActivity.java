package com.dorrarex.SDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

public class InterstitialADActivity extends Activity {

    /**
     * The handler is created while the activity is constructed, so the Dorrarex store's context
     * must already be set by then; it runs on that context's main looper. Posting here lets
     * shouldOverrideUrlLoading return before the ad reacts.
     */
    private Handler messageHandler = new Handler((Dorrarex.sharedInstance().getStore().getContext()).getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            // Messages look like "callbackName?key=value&key=value"
            String time = "0";
            // Example: "skip?time=3.5" gives callback "skip" and paramStr "time=3.5". A message
            // with no '?' is used whole as the callback name, and time stays "0".
            String message = (String) msg.obj;
            int spliter_position = message.indexOf('?');
            String paramStr = null;
            String callBackName = message;

            if (spliter_position > -1) {
                paramStr = message.substring(spliter_position+1);
                callBackName = message.substring(0,spliter_position);
            }

            if (paramStr != null) {
                Map<String, String> paramMap = new ArrayMap<String, String>();
                // Only a '&' after the first character selects the multi-pair branch. A string
                // starting with '&' goes to the single split, so "&time=2" stores the key "&time"
                // and leaves time at "0".
                if (paramStr.indexOf('&') > 0) {
                    String[] substr = paramStr.split("&");
                    for (String s : substr) {
                        // A pair with no '=' or with an empty value splits to one element and is
                        // dropped. With several '=' only the text between the first two is kept,
                        // so "time=1=2" gives "1".
                        String[] str = s.split("=");
                        if (str.length > 1){
                            paramMap.put(str[0], str[1]);
                        }
                    }

                } else {
                    String[] substr = paramStr.split("=");
                    if (substr.length > 1){
                        paramMap.put(substr[0], substr[1]);
                    }
                }

                // Empty values never enter the map, so time is either a given value or "0".
                time = paramMap.containsKey("time") ? paramMap.get("time") : time;

            }


            // Names match without regard to case, and an unknown name is ignored with no report.
            if (callBackName.equalsIgnoreCase("skip")) {
                handleSkip(time);
            }else if(callBackName.equalsIgnoreCase("finished")) {
                handleFinished(time);
            }else if (callBackName.equalsIgnoreCase("download")) {
                handleDownload(time);
            }else if (callBackName.equalsIgnoreCase("close")) {
                handleClose(time);
            }else if (callBackName.equalsIgnoreCase("mute")) {
                handleMute(time);
            }else if (callBackName.equalsIgnoreCase("unmute")) {
                handleUnmute(time);
            }else if (callBackName.equalsIgnoreCase("exposure")) {
                 handleExposure(time);
            }else if (callBackName.equalsIgnoreCase("playfinished")) {
                  handlePlayFinished(time);
            }

        }
    };


    private WebView webView;
    private boolean wasPaused;
    private String endCard;


    /**
     * JavaScript must be on for the page-script calls from onPageFinished and onResume. On API 17
     * and later the video may also start without a tap.
     */
    private void configureSettings(WebSettings webViewSettings, Context context) {
        if (Build.VERSION.SDK_INT > 16) {
            webViewSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        webViewSettings.setJavaScriptEnabled(true);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.webView = new WebView(getApplicationContext());
        configureSettings(webView.getSettings(), getApplicationContext());

        getIntent().getStringExtra("adid");
        String path = getIntent().getStringExtra("path");
        String mp4URL = getIntent().getStringExtra("mp4URL");
        boolean isStreamingVideo = getIntent().getBooleanExtra("isStreamingVideo", false);
        endCard = getIntent().getStringExtra("endcard");
        final String startupPageUrl = "file://" + path;
        webView.setWebChromeClient(new WebChromeClient()
        );

        webView.setWebViewClient(new WebViewClient() {
            @SuppressLint("NewApi")
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("centrixlinkad://")) {
                    // replace removes every occurrence of the scheme, not just the prefix; what
                    // remains is the callback name plus query, and it becomes the message object.
                    String sub = url.replace("centrixlinkad://", "");
                    Message message = new Message();
                    if (sub.length() > 0) {
                        message.obj = sub;
                        messageHandler.sendMessage(message);
                        Logger.debug("ContentValues", "shouldOverrideUrlLoading() called with: path and query =" + sub);
                        return true;
                    }

                }
                return false;
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("centrixlinkad://")) {
                    String sub = url.replace("centrixlinkad://", "");
                    Message message = new Message();
                    if (sub.length() > 0) {
                        message.obj = sub;
                        messageHandler.sendMessage(message);
                        Logger.debug("ContentValues", "shouldOverrideUrlLoading() called with: path and query =" + sub);
                        return true;
                    }

                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String str) {
                // Only the startup page starts playback, so later loads such as the end card or
                // about:blank run no script. The page must define setVideo and playVideo, and
                // mp4URL is placed between single quotes as a JavaScript string.
                if (str.equalsIgnoreCase(startupPageUrl)) {
                    if (isStreamingVideo){

                        view.loadUrl("javascript:(function() { setVideo('"+mp4URL+"');})()");
                    }
                    else {
                        view.loadUrl("javascript:(function() { playVideo();})()");
                    }

                }

            }
        });
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setBackgroundResource(0);
        webView.loadUrl(startupPageUrl);
        setContentView(webView);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Whichever of this and onDestroy runs second finds webView null, so releaseWebView does
        // nothing the second time.
        releaseWebView();
    }

    private void handleSkip(String time) {

        // The WebView is switched to a software layer with a drawing cache before the same view
        // loads the end-card file.
        webView.setDrawingCacheEnabled(true);
        webView.buildDrawingCache();
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.loadUrl("file://" + endCard);

        // Example: time "3.5" is reported as 3.5f. An empty string reports 0, which happens only
        // through handleClose("") on the download path.
        Dorrarex.sharedInstance().adEventReport(AdEventType.AD_EVENT_TYPE_Skip, time.length() > 0 ? Float.parseFloat(time) : 0, null);
    }

    private void handleClose(String time) {

        Dorrarex.sharedInstance().adEventReport(AdEventType.AD_EVENT_TYPE_Close, time.length() > 0 ? Float.parseFloat(time) : 0, null);

        this.finish();
    }

    private void handleDownload(String time) {

        // The action is reported with the link's time, then handleClose("") ends the activity, so
        // the close event always carries 0.
        Dorrarex.sharedInstance().adEventReport(AdEventType.AD_EVENT_TYPE_Action, time.length() > 0 ? Float.parseFloat(time) : 0, null);

        handleClose("");
    }

    /**
     * Shows the end card exactly as skip does but sends no report; completed playback is reported
     * separately through playfinished.
     */
    private void handleFinished(String time) {

        webView.setDrawingCacheEnabled(true);
        webView.buildDrawingCache();
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.loadUrl("file://" + endCard);
    }

    private void handleMute(String time) {

        Dorrarex.sharedInstance().adEventReport(AdEventType.AD_EVENT_TYPE_Mute, time.length() > 0 ? Float.parseFloat(time) : 0, null);
    }

    private void handleUnmute(String time) {

        Dorrarex.sharedInstance().adEventReport(AdEventType.AD_EVENT_TYPE_UnMute, time.length() > 0 ? Float.parseFloat(time) : 0, null);
    }

    private void handleExposure(String time) {

        // The exposure callback is reported as a play event.
        Dorrarex.sharedInstance().adEventReport(AdEventType.AD_EVENT_TYPE_Play, time.length() > 0 ? Float.parseFloat(time) : 0, null);
    }

    private void handlePlayFinished(String time) {

        Dorrarex.sharedInstance().adEventReport(AdEventType.AD_EVENT_TYPE_Finished, time.length() > 0 ? Float.parseFloat(time) : 0, null);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Build.VERSION.SDK_INT >= 11) {
            webView.onPause();
        }

        // Tells the next onResume to call resumeVideo. The first onResume after onCreate sees
        // false and skips that call.
        this.wasPaused = true;

        // Stops JavaScript timers while the ad is hidden. They restart in onResume, or in
        // releaseWebView if the activity is torn down first.
        webView.pauseTimers();

    }

    @Override
    public void onResume() {
        super.onResume();

        webView.onResume();

        webView.resumeTimers();

        // resumeVideo runs only after a real pause, so it does not follow the start call made from
        // onPageFinished.
        if (wasPaused) {
            wasPaused = false;

            webView.loadUrl("javascript:(function() { resumeVideo();})()");

        }

    }

    /**
     * Left empty so the back key cannot dismiss the ad. finish() is called only from handleClose,
     * reached by the close and download links.
     */
    @Override
    public void onBackPressed() {

    }

    private void releaseWebView() {
        // The view is detached from its parent first. It is then stopped, blanked, unhooked from
        // its clients so no more callbacks reach this activity, and destroyed last. Nulling the
        // field turns later calls into no-ops.
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.stopLoading();
            // Empty the web page by loading in "about:blank"
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.clearHistory();
            webView.clearCache(true);

            // Timers are process-wide: those paused in onPause are resumed for the app's other web views.
            webView.resumeTimers();
            webView.destroy();
            webView = null;
        }

    }

    @Override
    protected void onDestroy() {
        // The WebView is released before the handler is dropped and before the superclass
        // teardown.
        releaseWebView();
        this.messageHandler=null;
        super.onDestroy();
        Logger.debug("ContentValues", "onDestroy: ");
    }

}
