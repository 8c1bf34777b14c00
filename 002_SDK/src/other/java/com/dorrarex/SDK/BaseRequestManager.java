/*
 * Base for API request managers. The constructor takes the context and ApiClient from Dorrarex,
 * then calls the subclass's initialize. post and get start one thread per request, which fetches
 * the subclass callback, builds the body and drops non-active POSTs without a UDID. It then builds
 * a signed URL and hands everything to ApiClient with the class's RequestTag value.
 */
package com.dorrarex.SDK;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每个API请求manager的基类
 */
abstract class BaseRequestManager implements ApiRequest {
    protected Dorrarex dorrarex;
    ApiClient apiClient;
    Context context;
    protected Handler handler;

    BaseRequestManager (Dorrarex dorrarex) {
        this.dorrarex = dorrarex;
        context = dorrarex.getContext();
        apiClient = dorrarex.getApiClient();
        // Runs before the subclass constructor body, so initialize cannot rely on subclass fields.
        initialize(context);
    }

    private void sendRequest (final String api, final String method, final BaseRequestBody request) {
        final String tag = getRequestTag();
        new Thread() {
            @Override
            public void run () {
                super.run();
                // Read on the worker thread when it runs, so a subclass must set its callback
                // before calling post or get.
                ResponseCallback callback = getCallback();
                JSONObject body = request.buildBody(apiClient, callback);
                if (method.equals("POST")
                        && !api.equals("active")) {
                    if (body != null) {
                        // A UDID that is empty or the text "null" drops the request silently: no
                        // URL is built and the callback is never called.
                        if (TextUtils.isEmpty(body.optJSONObject("request").optString("UDID"))
                                ||body.optJSONObject("request").optString("UDID").equals("null")) {
                            return;
                        }
                    }
                }
                String url = buildUrl(body, method, api, apiClient.getBaseUrl(), apiClient.getAppKey(),
                        apiClient.getSecretKey());
                if (method.equalsIgnoreCase("POST")) {
                    apiClient.post(body, url, api, callback, BaseRequestManager.this,tag);
                } else {
                    apiClient.get(body, url, api, callback, BaseRequestManager.this,tag);
                }
            }
        }.start();
    }

    private String getRequestTag () {
        Class router = getClass();
        if (router.isAnnotationPresent(RequestTag.class)) {
            RequestTag annotation = (RequestTag) router
                    .getAnnotation(RequestTag.class);
            return annotation.value();
        }

        // Classes without the RequestTag annotation use the tag "0".
        return "0";
    }

    /**
     * Does nothing for an empty api name or a null body.
     */
    protected void post (String api, final BaseRequestBody requestBody) {
        if (TextUtils.isEmpty(api))
            return;
        if (requestBody != null) {
            sendRequest(api, "POST", requestBody);
        }
    }

    protected void get (final String api, final BaseRequestBody request) {
        if (request != null) {
            sendRequest(api, "GET", request);
        }
    }

    @Override
    public String buildUrl (JSONObject body, String method, String api, String baseUrl, String appKey, String secretKey) {
        String _url = null;
        switch (method) {
            case "POST":
                String base64edStr = null;
                String _path = "";
                if (body != null) {
                    // With a null body, base64edStr stays null and the signed string contains the
                    // text "null".
                    base64edStr = CryptoUtils.base64(body.toString());
                }
                // An api that starts with http is used as the full address; otherwise it is
                // appended to baseUrl. Example: base B, api "active" and key K give B +
                // "active/K".
                if (api.startsWith("http")) {
                    _path = api + "/" + appKey;
                } else {
                    _path = baseUrl + api + "/" + appKey;
                }
                Long ts = System.currentTimeMillis();
                // Signature: MD5 of the Base64 of method, path, Base64 body, secret key and
                // timestamp joined together. The same timestamp is put in the query.
                String str_md5 = CryptoUtils.md5(
                        CryptoUtils.base64("POST" + _path + base64edStr +
                                secretKey + ts));
                String url = _path + "?timestamp=" + ts + "&sign=" + str_md5;
                _url = url;
                break;
            case "GET":
                _url = api;
                if (body != null) {
                    HashMap<String, Object> params = null;
                    try {
                        params = (HashMap<String, Object>) CryptoUtils.jsonToMap(body.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Values are appended as they are, without URL encoding. Example: {a:1,b:2}
                    // gives api + "?a=1&b=2&" before trimming, in HashMap order.
                    StringBuilder url_get = new StringBuilder(api);
                    url_get.append("?");
                    if (params == null) {
                    } else {
                        for (Map.Entry<String, Object> entry : params.entrySet()) {
                            url_get.append(entry.getKey()).append("=")
                                    .append(entry.getValue().toString());
                            url_get.append("&");
                        }
                    }
                    // Drops the last character: the trailing "&", or the lone "?" when there were
                    // no parameters.
                    _url = url_get.toString().substring(0,
                            url_get.toString().length() - 1);
                }
                break;
            default:
                _url = api;
                break;
        }
        return _url;
    }
}
