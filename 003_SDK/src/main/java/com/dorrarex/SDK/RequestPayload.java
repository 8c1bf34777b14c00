/*
 * Holds a JSON body, a string key and a response callback for one request; the body can be
 * replaced by parsing a new string, and the callback can be swapped after construction.
 */
package com.dorrarex.SDK;

import org.json.JSONException;
import org.json.JSONObject;

class RequestPayload {
    private JSONObject json;
    private String key;
    private ResponseCallback listener;

    public RequestPayload(JSONObject jsonObject, String key, ResponseCallback listener){
        this.json = jsonObject;
        this.key = key;
        this.listener = listener;
    }

    public String toJsonString(){ return json.toString(); }

    public String getKey(){ return key; }

    /**
     * Parses s into a new JSONObject; on malformed input JSONException is thrown and the previous
     * body is kept.
     */
    public void setJsonString(String s) throws JSONException { json = new JSONObject(s); }

    public void setListener(ResponseCallback listener){
        this.listener = listener;
    }

    public ResponseCallback getListener(){ return listener; }
}
