/*
 * Holds the credentials, the base URL and an optional pinned TLS context for SDK API calls, and
 * turns each call into an ApiRequest run on a two-thread pool. post and get both wrap the caller's
 * ApiCallback in an ApiRequestCallback and then call dispatch. dispatch drops a request with no
 * URL, and while the SDK sleeps it fails every action except active and config at once. Otherwise
 * it queues a POST task with maxRetries attempts or a GET task with one. initialize must run
 * first, because it sets the base URL and that step also builds the SSL context later tasks
 * receive.
 */
package com.dorrarex.SDK;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

/**
 * APIClient to support http request
 */
class ApiClient {
    /**
     * Timeouts in milliseconds, read by both task types when they configure each connection. They
     * are static, so a change affects every later request.
     */
    public static int connectTimeout = 10000;
    public static int readTimeout = 10000;
    /**
     * Attempt count for POST tasks only, because dispatch always creates GET tasks with 1.
     */
    public static int maxRetries = 3;
    private String sessionKey;
    private String secretKey;
    private String appKey;
    private Context context;
    private ExecutorService executor;

    private SSLContext sslContext;
    private String baseUrl;

    /**
     * setBaseUrl runs last and builds the SSL context from the pin certificates configured at that
     * moment.
     */
    void initialize(Context context, String sessionKey, String appKey, String secretKey) {
        this.context = context;
        this.setAppKey(appKey);
        this.setSecretKey(secretKey);

        this.setSessionKey(sessionKey);
        this.setBaseUrl("https://api.sdk-service.example/api-rest/v4/");
    }

    protected String getSessionKey() {
        return this.sessionKey;
    }

    protected void setSessionKey(String sessionKey){
        this.sessionKey = sessionKey;
    }

    protected String getSecretKey(){
        return this.secretKey;
    }

    protected void setSecretKey(String secretKey){
        this.secretKey = secretKey;
    }

    protected void setAppKey(String appKey){
        this.appKey = appKey;
    }

    public String getAppKey(){
        return this.appKey;
    }

    String getBaseUrl(){
        return this.baseUrl;
    }

    /**
     * Rebuilds sslContext on every call. It is null when no pin certificates are configured, and
     * otherwise a TLS context whose only trust manager is a PinningTrustManager. Any failure while
     * building it becomes an IllegalStateException, so a bad pin set fails here and not at request
     * time.
     */
    public void setBaseUrl(String baseUrl){
        this.baseUrl = baseUrl;

        if (Dorrarex.publicKeyPinCertificates == null) {
            sslContext = null;
        } else {
            try {
                TrustManager[] trustManagers = new TrustManager[]{new PinningTrustManager(Dorrarex.publicKeyPinCertificates)};
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagers, null);
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * build common params for initialize rquest
     *
     * @return param with context and info
     */
    public JSONObject buildCommonParams() {
        // The keys are app and device, and both values come from InfoCollector for the stored
        // context.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("app", InfoCollector.getAppInfo(context));
        param.put("device", InfoCollector.getDeviceInfo(context));
        return new JSONObject(param);
    }

    /**
     * post calls params.toString for the debug log, so params must not be null here, while get
     * makes no such call.
     */
    public void post(final JSONObject params, final String signature, final String content, final ApiCallback callback, final RequestListener listener, String failover) {
        ApiRequest request = createRequest(params, signature, content, callback, listener);

        Logger.debug("DorrarexAPI", params.toString());

        dispatch(request, SdkState.getInstance().isSleeping(), "POST", failover);
    }

    public void get(final JSONObject params, final String signature, final String content, final ApiCallback callback, final RequestListener listener, String failover) {
        ApiRequest request = createRequest(params, signature, content, callback, listener);

        dispatch(request, SdkState.getInstance().isSleeping(), "GET", failover);
    }

    private ApiRequest createRequest(JSONObject params, final String signature, final String content, final ApiCallback callback, final RequestListener listener) {
        // Maps the task outcome onto the caller's callback. A response goes to
        // onSuccessWithResponse when the callback is a ResponseDataCallback, and to onSuccess
        // otherwise. With no response, an error goes to onFailure, and no response with no error
        // gives onSuccess(null). A null callback drops the outcome.
        return new ApiRequest(params, signature, content, new ApiRequestCallback() {
            @Override
            public void onComplete(ResponseData statusCode, JSONObject response, Error error) {
                if (response != null) {
                    if (callback != null) {
                        if (callback instanceof ResponseDataCallback) {
                            ((ResponseDataCallback) callback).onSuccessWithResponse(statusCode, response);
                        } else {
                            callback.onSuccess(response);
                        }
                    }
                } else {
                    if (callback != null) {
                        if (error != null) {
                            callback.onFailure(error);
                        } else {
                            callback.onSuccess(null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Created on first use, and only dispatch calls this method. dispatch is synchronized, which
     * keeps two threads from each creating a pool.
     */
    private ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(2);
        }
        return executor;
    }

    /**
     * status is the sleeping flag read from SdkState when post or get was called. For example, a
     * log request made while sleeping gets ClientSleep through its callback and never reaches the
     * pool, while a config request is sent as usual.
     */
    private synchronized void dispatch(ApiRequest request, boolean status, String method, String failover) {
        if (request == null || request.getUrl() == null) {
            return;
        }

        boolean filter = false;

        // activation and config requests still go out while the SDK sleeps
        if (request.getAction().equals("active") || request.getAction().equals("config")) {
            filter = true;
        }
        if (status) {
            if (!filter) {
                request.getCallback().onComplete(
                        null,
                        null,
                        new Error(ErrorCode.API_ERROR_CODE_ClientSleep.getMessage()));
                Logger.warn("Dorrarex", "SDK is Sleep");
                return;
            }
        }
        if (request != null) {
            if (method.equals("POST")) {
                // POST tasks get maxRetries attempts and GET tasks get one, and both share this
                // client's sslContext and failover value.
                getExecutor().execute(RequestTaskFactory.createPostTask(request, sslContext, ApiClient.maxRetries,failover));
            } else {
                getExecutor().execute(RequestTaskFactory.createGetTask(request, sslContext, 1,failover));
            }
        }

    }
}
