/*
 * Shows an end card web page full screen with a close button over its top-left corner, and turns
 * links in a custom ad URL scheme into calls on an AdStateListener. newInstance packs the
 * arguments and onCreate reads them back. onCreateView builds the WebView, creates the Handler on
 * the current thread's looper and starts loading the page. The WebViewClient catches scheme links
 * and sends them to the handler as messages, and handleMessage splits each one into an event name
 * and an optional parameter that choose onReady, onOpen, onClose or onMessage. setListener has to
 * be called before the page sends events, since the handler and error callbacks call the listener
 * without a null check.
 */
package com.dorrarex.SDK;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ADFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ADFragment extends Fragment {
    private static final String TAG = "ContentValues";
    /**
     * Close button size and margins are in dp; onCreateView converts each one with SdkUtils.dpToPx
     * before putting it on the button's layout params.
     */
    private static float closeWidth = 34.666668f;
    private static float closeHeight = 34.333332f;
    private static float closeTopMargin = 5f;
    private static float closeLeftMargin = 5f;
    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_URL = "param1";
    private static final String ARG_ZIP_URL = "param2";
    public static final String ARG_IEC_ORIENTION_TYPE = "iecOrientionType";
    public static final String ARG_ACTION_TYPE = "actionType";
    public static final String ARG_ACTION_URL = "actionURL";


    private String url;
    private String zipUrl;
    private int iecOrientation;
    /**
     * 0 means a download event loads actionUrl in this WebView, or closes the ad when there is
     * none; any other value passes the event to listener.onOpen.
     */
    private int actionType;
    private String actionUrl;

    private OnFragmentInteractionListener activityListener;
    private WebView webView;
    private ImageView closeButton;

    private AdStateListener listener;
    /**
     * Stays true until this class's loadUrl is first called; while true, each onPageStarted checks
     * again that the page file still exists.
     */
    private boolean awaitingFirstLoad = true;
    /**
     * Created in onCreateView and cleared in onDestroy; the WebViewClient drops events while it is
     * null.
     */
    private Handler handler;
    /**
     * With actionType 0, makes onReady and the action load run at most once per fragment, however
     * many download links the page fires.
     */
    boolean downloadStarted = false;


    public ADFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param url the end card page to load.
     * @param zipUrl the end card zip.
     * @return A new instance of fragment ADFragment.
     */
    public static Fragment newInstance(String url, String zipUrl, int iecOrientationType, int actionType, String actionURL) {
        ADFragment fragment = new ADFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_ZIP_URL, zipUrl);
        args.putInt(ARG_IEC_ORIENTION_TYPE, iecOrientationType);
        args.putInt(ARG_ACTION_TYPE, actionType);
        args.putString(ARG_ACTION_URL, actionURL);
        // Setting the arguments lets the platform recreate the fragment with them; onCreate reads
        // them under the same keys.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments every field keeps its default; url stays null, so checkAdFile closes
        // the ad on resume.
        if (getArguments() != null) {
            url = getArguments().getString(ARG_URL);
            zipUrl = getArguments().getString(ARG_ZIP_URL);
            iecOrientation = this.getArguments().getInt(ARG_IEC_ORIENTION_TYPE);
            // Without the key actionType stays 0, which handleMessage treats as the
            // download-and-load case.
            if (getArguments().containsKey(ARG_ACTION_TYPE)) {
                actionType = getArguments().getInt(ARG_ACTION_TYPE, -1);
            }
            if (getArguments().containsKey(ARG_ACTION_URL)) {
                actionUrl = getArguments().getString(ARG_ACTION_URL, null);
            }
        }
    }

    public void setListener(AdStateListener l) {
        listener = l;
    }

    private void initHandler(Looper looper) {
        // Each message carries the URL text that remains after the scheme prefix is removed; for
        // example "share?abc" splits at the first '?' into event "share" and param "abc", while
        // "close" has no '?' and leaves param null.
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                String fullEvent = (String) msg.obj;
                int sep = fullEvent.indexOf('?');
                String param = null, event;
                if (sep > -1) {
                    param = fullEvent.substring(sep + 1);
                    event = fullEvent.substring(0, sep);
                } else {
                    event = fullEvent;
                }
                // Event names are compared without regard to case, so "Download" and "DOWNLOAD"
                // match too.
                if (event.equalsIgnoreCase("download")) {
                    if (actionType == 0) {
                        if (!downloadStarted) {
                            downloadStarted = true;
                            listener.onReady();
                            // With actionUrl null or empty, the download closes the ad right after
                            // onReady.
                            if (!TextUtils.isEmpty(actionUrl)) {
                                loadUrl(actionUrl);
                            } else {
                                listener.onClose();
                            }
                        }
                    } else {
                        listener.onOpen();
                    }
                } else if (event.equalsIgnoreCase("close")) {
                    listener.onClose();
                } else if (event.equalsIgnoreCase("share")) {
                    // param is null when the link had no '?' part.
                    listener.onMessage(param);
                } else {
                    Logger.warn(TAG, "handleMessage: Unknow Event" + com.dorrarex.SDK.ErrorCode.IEC_ERROR_CODE_UNKNOWFUNCTION);
                }
            }
        };
    }

    private Handler getHandler() {
        return handler;
    }

    /**
     * Clearing awaitingFirstLoad first stops onPageStarted from running checkAdFile again. Nothing
     * happens before onCreateView has made the WebView; otherwise the work is posted to the
     * handler so it runs on that looper's thread, even when this is called from another thread.
     */
    public void loadUrl(final String url){
        awaitingFirstLoad = false;
        if(webView != null){
            handler.post(new Runnable() {
                public void run() {
                    // The close button starts hidden and appears only once a page is loaded
                    // through this method.
                    if (closeButton.getVisibility() == View.GONE) {
                        closeButton.setVisibility(View.VISIBLE);
                    }
                    webView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    try{
                        webView.loadUrl(url);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.verbose(TAG, "onCreateView() called with: inflater = [" + inflater + "], container = [" + container + "], savedInstanceState = "+
                savedInstanceState+"]");

        webView = new CustomWebView(getActivity());
        // The handler has to exist before the page can send events, and it is bound to the looper
        // of the thread running onCreateView.
        initHandler(Looper.myLooper());

        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.addView(webView);

        // addView gave the WebView RelativeLayout params, so the cast holds; changing them to
        // MATCH_PARENT makes the page fill the layout.
        RelativeLayout.LayoutParams webViewLayoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        webViewLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        webViewLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;

        // Remote debugging of WebView contents is turned on only in debuggable builds on API 19 or
        // later.
        if (Build.VERSION.SDK_INT >= 19
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        Logger.warn(TAG, "isConsoleMessage failed: ");
        webView.setWebViewClient(new WebViewClient() {
            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads behave alike: a scheme URL with text after the prefix is handled
                // and sent to the handler, while anything else, including the bare prefix, is
                // loaded in this same view.
                String data = request.getUrl().toString();
                if (data.startsWith("centrixlinkad://")) {
                    // replace removes every occurrence of the prefix, not only the leading one.
                    String event = data.replace("centrixlinkad://", "");
                    Message msg = new Message();
                    if (event.length() > 0) {
                        msg.obj = event;
                        Handler handler = getHandler();
                        if (handler != null) {
                            handler.sendMessage(msg);
                        }
                        return true;
                    }
                }
                view.loadUrl(request.getUrl().toString());
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debug(TAG, "shouldOverrideUrlLoading() called with: view = [" + view + "], url = [" + url + "]");
                if (url.startsWith("centrixlinkad://")) {
                    String event = url.replace("centrixlinkad://", "");
                    Message msg = new Message();
                    if (event.length() > 0) {
                        msg.obj = event;
                        Handler handler = getHandler();
                        if (handler != null) {
                            handler.sendMessage(msg);
                        }
                        return true;
                    }
                } else {
                    Logger.warn(TAG, "OverrideUrl" + url);
                }
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.warn(TAG, "onReceivedError: " + description);
                // Only a failure of the action page closes the ad; errors on the end card page
                // itself are just logged.
                if (actionUrl != null && actionUrl.equals(failingUrl)) {
                    listener.onClose();
                }
            }

            @Override
            @SuppressLint("NewApi")
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Logger.warn(TAG, "onReceivedError: " + error.toString());
                if (actionUrl != null && actionUrl.equals(request.getUrl().toString())) {
                    listener.onClose();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the load of any page whose certificate check fails.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Turns automatic image loading back on after a page finishes, if it was off.
                if (!webView.getSettings().getLoadsImagesAutomatically()) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                }
                // Passes the true or false result of isWXAvailable to the page's setEnableWXShare
                // function, for example "javascript:setEnableWXShare(true)".
                view.loadUrl("javascript:setEnableWXShare(" + Dorrarex.sharedInstance().isWXAvailable() + ")");
                Logger.debug(TAG, "onPageFinished() called with: view = [" + view + "], url = [" + url + "]");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (awaitingFirstLoad){
                    checkAdFile();
                }
            }
        });

        WebChromeClient webChromeClient = new WebChromeClient();
        webView.setWebChromeClient(webChromeClient);

        // The end card starts loading here; the close button made below stays hidden until this
        // class's loadUrl shows it.
        webView.loadUrl(url);

        closeButton = new ImageView(getActivity());
        closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        closeButton.setVisibility(View.GONE);
        closeButton.setBackgroundColor(0);
        closeButton.setPadding(0, 0, 0, 0);
        closeButton.setImageBitmap(SdkUtils.loadAssetBitmap(getActivity(), "cl_close_webview_60px.png"));

        // The button is added after the WebView, so RelativeLayout draws it on top of the page.
        layout.addView(closeButton);
        RelativeLayout.LayoutParams closeButtonLayoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        closeButtonLayoutParams.width = SdkUtils.dpToPx(getActivity(), closeWidth);
        closeButtonLayoutParams.height = SdkUtils.dpToPx(getActivity(), closeHeight);
        closeButtonLayoutParams.setMargins(SdkUtils.dpToPx(getActivity(), closeLeftMargin), SdkUtils.dpToPx(getActivity(), closeTopMargin), 0, 0);
        closeButton.setLayoutParams(closeButtonLayoutParams);
        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The end card file is checked again on every resume.
        checkAdFile();
    }

    private void checkAdFile(){
        if (url == null) {
            if (listener != null) {
                listener.onClose();
            }
            return;
        }
        // The ad is closed when its page file is missing.
        File file = new File(url.replaceFirst("^file://", ""));
        if (file == null || !file.exists()) {
            if (listener != null) {
                listener.onClose();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(TAG, "ADFragment onActivityCreated() called with: savedInstanceState = [" + savedInstanceState + "]");
    }

    @Override
    public void onAttach(Context context) {
        Logger.debug(TAG, "onAttach() called with: context = [" + context + "]");
        super.onAttach(context);
        // The host activity only has to implement the empty marker interface; any other host gets
        // a RuntimeException on attach.
        if (context instanceof OnFragmentInteractionListener) {
            activityListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "ADfragment onDestroy() called");
        // With the handler cleared, the WebViewClient drops any later scheme events.
        handler = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Logger.debug(TAG, "onDetach() called");
        super.onDetach();
        activityListener = null;
    }

    public interface OnFragmentInteractionListener {
    }
}
