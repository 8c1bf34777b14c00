/*
 * Sends a splash impression to the impressionSplashAD endpoint and, when that fails, may store the
 * impression for later. startSplashImpression builds the request and a fresh ExposeCallback, and
 * the request writes the serialized payload into that callback while the body is built. On failure
 * the callback reads the error message as JSON. Unless its status is one of two codes, it hands
 * the payload to saveExposeData, which stores it through ReportSender keyed by its requestID.
 */
package com.dorrarex.SDK;

import android.content.Context;
import android.text.TextUtils;

import com.dorrarex.SDK.orm.SaveExposeDataItem;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SplashImpressionTask extends BaseTask {

    private ExposeCallback callback;

    SplashImpressionTask(Dorrarex dorrarex) {
        super(dorrarex);
    }

    @Override
    public ResponseHandler getResponseHandler() {
        return callback;
    }

    @Override
    public void prepare(Context context) {

    }

    /**
     * Each call replaces the callback, so getResponseHandler returns the handler of the latest
     * impression; it is set before sendPost.
     */
    protected void startSplashImpression(SplashAd splashAd,String preloadRequestId,String requestId) {
        SplashExposeRequest request = new SplashExposeRequest(splashAd,preloadRequestId,requestId);
        callback = new ExposeCallback();
        this.sendPost("impressionSplashAD", request);
    }


    private void saveExposeData(String payloadData) {
        JSONObject payloadObject = null;
        try {
            payloadObject = new JSONObject(payloadData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Null or empty payloads are not stored. Otherwise the payload's requestID becomes the
        // item's token, and the whole string is kept.
        if (payloadData != null && !payloadData.equals("")) {
            SaveExposeDataItem item = new SaveExposeDataItem();
            try {
                item.setToken(payloadObject.getString("requestID"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            item.setExposeitemJson(payloadData);
            ReportSender dbInsert = ReportSender.getInstance(Dorrarex.sharedInstance().getContext());
            dbInsert.insert(item, new ReportCallback() {
                @Override
                public void onSuccess(Object result) {
                }

                @Override
                public void onFailure(Error error) {

                }
            });
        }
    }


    class ExposeCallback implements ResponseHandler {

        String payload;

        public String getPayload() {
            return payload;
        }

        public void setPayload(String payload) {
            this.payload = payload;
        }

        @Override
        public void onSuccess(JSONObject response) {
        }

        @Override
        public void onFailure(Error error) {
            // status 01202 and 01204 mean the impression must not be kept for a retry
            boolean isSave = false;
            // A message that is empty, or is not a JSON object (plain text, for instance), leaves
            // isSave false, so the payload is stored.
            if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                JSONObject payloadData = null;
                Object json = null;
                try {
                    JSONTokener jsonTokener = new JSONTokener(error.getMessage());
                    if (jsonTokener != null) {
                        json = jsonTokener.nextValue();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (json instanceof JSONObject) {
                    try {
                        payloadData = new JSONObject(error.getMessage());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (payloadData != null) {
                        try {
                            // Example: a message whose status is "01204" sets isSave, so nothing
                            // is stored; any other status, or none, leads to storage.
                            if (payloadData.has("status") && (payloadData.optString("status").equals("01202") || payloadData.optString("status").equals("01204"))) {
                                isSave = true;
                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
            if (!isSave) {
                saveExposeData(getPayload());
            }
        }
    }

}
