/*
 * Shows an HTML end card in a WebView and turns links in a custom ad scheme into calls on a
 * TrackingListener. newInstance stores the page URL and zip path in the arguments bundle, and
 * onCreate reads them back. onCreateView builds the WebView, a Handler on the current looper, and
 * a WebViewClient that posts each scheme link, minus its prefix, to that handler as a Message. The
 * handler splits the link into an action and a decoded query map, then calls onStart, onEnd or
 * onTrack, so setListener must be called before the page sends a link. onResume reports onEnd when
 * there is no page to show.
 */
package com.dorrarex.SDK;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must
 * implement the {@link ADFragment.OnFragmentInteractionListener}
 * interface.
 * Use the {@link ADFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ADFragment extends Fragment {
    /**
     * These argument keys are shared by newInstance and onCreate, so the two must stay in step:
     * param1 holds the page URL and param2 holds the zip path.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private OnFragmentInteractionListener fragmentListener;

    /**
     * Built in onCreateView and set to null in onDestroy; the WebViewClient reads it through
     * getHandler on each link, so links that arrive after destroy are dropped.
     */
    private Handler handler;
    private WebView webView;
    private String url;
    private String zipPath;
    /**
     * Receives the actions parsed from scheme links and the missing-page signal from onResume; the
     * host activity sets it after newInstance.
     */
    private TrackingListener listener;


    public ADFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param url      iecUrl
     * @param zipPath zip解压路径
     * @return A new instance of fragment ADFragment.
     */
    public static Fragment newInstance(String url, String zipPath) {

        // The values go into the arguments bundle instead of fields, so the framework keeps them
        // when it recreates the fragment through the empty constructor.
        ADFragment fragment = new ADFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, url);
        args.putString(ARG_PARAM2, zipPath);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A fragment built without newInstance has no arguments, so url stays null, and onResume
        // then reports the ad as ended.
        if (getArguments() != null) {
            url = getArguments().getString(ARG_PARAM1);
            zipPath = getArguments().getString(ARG_PARAM2);
        }
    }

    public void setListener(TrackingListener listener) {
        this.listener = listener;
    }

    /**
     * Bound to the looper passed in, which onCreateView gives as Looper.myLooper(), so messages
     * are handled on the thread that built the view.
     */
    private void initHandler(Looper looper) {
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                String url = (String) msg.obj;
                String action, param = null;
                // Example: "share?title=a%20b&x=1" gives action "share" and param
                // "title=a%20b&x=1"; "close" has no "?", so param stays null and map stays null.
                int index = url.indexOf("?");
                Map map = null;

                if (index > -1) {
                    param = url.substring(index + 1);
                    action = url.substring(0, index);
                } else {
                    action = url;
                }
                if (param != null) {
                    map = new HashMap<String, String>();

                    // Only an ampersand after the first character counts here; a query such as
                    // "&a=1" falls to the single-pair branch below.
                    if (param.indexOf("&") > 0) {
                        String[] params = param.split("&");
                        for (String s : params) {
                            // Each pair is split on every "=", and only the part after the first
                            // one is kept, so "a=b=c" stores "b". A pair without "=" is skipped,
                            // and a later duplicate key overwrites an earlier one.
                            String[] ss = s.split("=");
                            if (ss.length > 1 && ss[1] != null) {
                                String value = null;
                                try {
                                    //此处无需赋值null
                                    value = URLDecoder.decode(ss[1], "utf-8");
                                    if (value != null) {
                                        map.put(ss[0], value);
                                    }
                                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // The single-pair form is parsed the same way: "title=x" maps "title" to
                        // "x", and a pair with no value adds nothing.
                        String[] ss = param.split("=");
                        String value = null;
                        try {
                            //此处无需赋值null
                            value = ss.length > 1 ? URLDecoder.decode(ss[1], "utf-8") : null;
                            if (value != null) {
                                map.put(ss[0], value);
                            }
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Actions match without regard to case, so "Download" also calls onStart. The
                // share action passes the map as it is, which is null when the link had no "?".
                if (action.equalsIgnoreCase("download")) {
                    listener.onStart();
                } else if (action.equalsIgnoreCase("close")) {
                    listener.onEnd();
                } else if (action.equalsIgnoreCase("share")) {
                    listener.onTrack(map);
                } else {
                    LogUtil.warn("ContentValues", "handleMessage: Unknow Event" + ErrorCode.IEC_ERROR_CODE_UNKNOWFUNCTION);
                }
            }
        };
    }

    /**
     * Reading the field through this method lets the anonymous WebViewClient see the current
     * handler, including the null set in onDestroy.
     */
    private Handler getHandler() {
        return handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.debug("ContentValues", "onCreateView() called with: inflater = [" + inflater + "], container = [" + container + "], savedInstanceState = [" + savedInstanceState + "]");
        // A new WebView and a new handler are made on each onCreateView, so a recreated view never
        // posts to the handler of an old view.
        webView = new AdWebView(getActivity());
        initHandler(Looper.myLooper());
        FrameLayout fl = new FrameLayout(getActivity());
        fl.addView(webView);
        // Layout params are read after addView because the FrameLayout supplies default params
        // when the view is added; both sizes are then set so the WebView fills the container.
        ViewGroup.LayoutParams lp = webView.getLayoutParams();
        lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        // Remote debugging of web contents is turned on only from API 19 and only when the host
        // app is built debuggable.
        if (Build.VERSION.SDK_INT >= 19
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            webView.setWebContentsDebuggingEnabled(true);
        }
        LogUtil.warn("ContentValues", "isConsoleMessage failed: ");
        webView.setWebViewClient(new WebViewClient() {
            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("centrixlinkad://")) {
                    String uri = url.replace("centrixlinkad://", "");
                    Message msg = new Message();
                    if (uri.length() > 0) {
                        msg.obj = uri;
                        Handler h = getHandler();
                        if (h != null) {
                            h.sendMessage(msg);
                        }
                        return true;
                    }
                }
                //if open other webpage
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.debug("ContentValues", "shouldOverrideUrlLoading() called with: view = [" + view + "], url = [" + url + "]");
                // This string-based overload handles the same scheme as the request-based one
                // above; it also logs each non-scheme URL before loading it.
                if (url.startsWith("centrixlinkad://")) {
                    String uri = url.replace("centrixlinkad://", "");
                    Message msg = new Message();
                    if (uri.length() > 0) {
                        msg.obj = uri;
                        Handler h = getHandler();
                        if (h != null) {
                            h.sendMessage(msg);
                        }
                        return true;
                    }
                } else {
                    LogUtil.warn("ContentValues", "OverrideUrl" + url);
                }
                //if open other webpage
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                LogUtil.warn("ContentValues", "onReceivedError: " + description);
            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                LogUtil.warn("ContentValues", "onReceivedError: " + error.toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page finishes loading, this calls the page's setEnableWXShare
                // function with the share-availability flag from Dorrarex.sharedInstance(). It
                // runs on every load, including pages opened from links.
                view.loadUrl("javascript:setEnableWXShare("+Dorrarex.sharedInstance().isWeChatAvailable()+")");
                LogUtil.debug("ContentValues", "onPageFinished() called with: view = [" + view + "], url = [" + url + "]");
            }
        });

        WebChromeClient cClient = new WebChromeClient();
        webView.setWebChromeClient(cClient);
        webView.loadUrl(url);
        return fl;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no page URL, or no page file, there is nothing to show, so the host is told the ad ended.
        if (url == null) {
            if (listener != null) {
                listener.onEnd();
            }
            return;
        }
        File f = new File(url.replaceFirst("^file://", ""));
        if (f == null || !f.exists()) {
            if (listener != null) {
                listener.onEnd();
            }
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtil.debug("ContentValues", "ADFragment onActivityCreated() called with: savedInstanceState = [" + savedInstanceState + "]");
    }

    @Override
    public void onAttach(Context context) {
        LogUtil.debug("ContentValues", "onAttach() called with: context = [" + context + "]");
        super.onAttach(context);
        // The host must implement the empty OnFragmentInteractionListener marker interface, or
        // attaching fails with a RuntimeException. Both activities here implement it.
        if (context instanceof OnFragmentInteractionListener) {
            fragmentListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.debug("ContentValues", "ADfragment onDestroy() called");
        // Setting the handler to null makes getHandler return null, so a link the WebView delivers
        // after destroy posts no message.
        handler = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        LogUtil.debug("ContentValues", "onDetach() called");
        super.onDetach();
        fragmentListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {

    }
}
