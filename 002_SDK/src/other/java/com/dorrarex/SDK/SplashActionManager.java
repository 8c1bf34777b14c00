/*
 * Sends the splash click request and records failed clicks locally. clickSplash creates a fresh
 * callback and posts a ClickSplashRequest, whose body builder stores the full request JSON on that
 * callback. On success the callback reports event 11. On error it reports event 12 and saves the
 * stored JSON to the database, unless the error message is a JSON object whose status is "01202"
 * or "01204".
 */
package com.dorrarex.SDK;

import android.content.Context;
import android.text.TextUtils;

import com.dorrarex.SDK.orm.SaveExposeDataItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 广告点击请求，请求失败时将请求数据保存到本地数据库
 */
class SplashActionManager extends BaseRequestManager {


    /**
     * The base constructor has already run the empty initialize before these fields are set.
     */
    public SplashActionManager(Dorrarex dorrarex,SplashAd splashAd,String playId) {
        super(dorrarex);
        this.splashAd = splashAd;
        this.playId = playId;

    }

    SplashAd splashAd;

    String playId;

    /**
     * Inner class, so it reads this manager's splashAd and playId and calls saveExposeData.
     */
    class SplashActionCallback implements ResponseCallback {
        public String getActionUrl() {
            return actionUrl;
        }

        public void setActionUrl(String actionUrl) {
            this.actionUrl = actionUrl;
        }

        /**
         * Set by ClickSplashRequest.buildBody before the request is sent; holds the request params
         * plus requestType 3.
         */
        String actionUrl;


        @Override
        public void onSuccess(JSONObject response) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("adid", splashAd.getAdId());
            EventReporter.report("ActionSlpashRequestManager", map, 11);

        }

        @Override
        public void onError(Error error) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("playid", playId);
            if (error != null) {
                map.put("error", error.toString());
            } else {
                map.put("error", "");
            }
            EventReporter.report("ActionSlpashRequestManager", map, 12);
            Logger.e("ActionSlpashRequestManager", ErrorCode.API_ERROR_CODE_ACTION.toString());
            if (error == null || TextUtils.isEmpty(error.getMessage())) {
            } else {


                JSONObject json = null;
                Object obj = null;
                try {
                    // Peeks at the first value so that only object-shaped messages are parsed.
                    // Plain text yields a non-object value, or nothing if parsing fails, and falls
                    // through to saving.
                    JSONTokener jsonParser = new JSONTokener(error.getMessage());
                    if (jsonParser != null) {
                        obj = jsonParser.nextValue();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (obj instanceof JSONObject) {
                    try {
                        json = new JSONObject(error.getMessage());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Compared as strings: status "01204" skips saving, but "1204" or a
                        // numeric 1204 does not match, and the data is saved.
                        if (json.has("status") && (json.optString("status").equals("01202")||json.optString("status").equals("01204"))) {
                            return;
                        }
                    }catch (RuntimeException e){
                        e.printStackTrace();
                    }
                }
            }

            // Reached for null or empty messages, non-object messages and object messages with any
            // other status.
            saveExposeData(getActionUrl());
        }
    }

    private void saveExposeData(String json) {
        JSONObject mJson = null;
        // Null or empty JSON is skipped. The token is the top-level requestID of the saved string.
        if (json == null || json.equals("")) {
            return;
        }
        try {
            mJson = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SaveExposeDataItem saveExposeDataItem = new SaveExposeDataItem();
        try {
            saveExposeDataItem.setToken(mJson.getString("requestID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        saveExposeDataItem.setExposeitemJson(json);
        // The insert's result and error are ignored by the empty callbacks.
        DbManager.getInstance(Dorrarex.sharedInstance().getContext()).insert(saveExposeDataItem, new DbCallback() {
            @Override
            public void onResult(Object object) {

            }

            @Override
            public void onError(Error error) {

            }
        });
    }


    @Override
    public ResponseCallback getCallback() {
        return callback;
    }

    private SplashActionCallback callback;


    @Override
    public void initialize(Context context) {
    }

    protected void clickSplash(Dorrarex dorrarex,String playId,String requestId) {
        // The ad comes from the passed Dorrarex, not from the splashAd field, which only feeds
        // the success event.
        ClickSplashRequest request = new ClickSplashRequest(dorrarex.getSplashAd(),playId,requestId);
        // A new callback for each click, assigned before post because the worker thread fetches it
        // through getCallback and buildBody casts it to SplashActionCallback.
        callback=new SplashActionCallback();
        post("clickSplashAD", request);
    }
}
