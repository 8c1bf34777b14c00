package com.dorrarex.SDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a JSON payload with its endpoint and callback. The endpoint is fixed; the payload and callback
 * can be replaced.
 */
class AdRequest {
    public AdRequest(final JSONObject data, final String endpoint, ResultCallback callback) {
        this.payload = data;
        this.endpoint = endpoint;
        this.callback = callback;
    }

    private JSONObject payload;
    private final String endpoint;
    private ResultCallback callback;

    /**
     * 获取payload的json字符串
     */
    public String toJsonString(){
        return payload.toString();
    }

    /**
     * 请求ID
     */
    public String getEndpoint(){
        return this.endpoint;
    }

    public void loadPayload(final String jsonString) throws JSONException {
        // On a JSONException the previous payload is kept, because the assignment never happens.
        payload = new JSONObject(jsonString);
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public ResultCallback getCallback() {
        return this.callback;
    }

    public JSONObject getPayload(){
        return this.payload;
    }
}
