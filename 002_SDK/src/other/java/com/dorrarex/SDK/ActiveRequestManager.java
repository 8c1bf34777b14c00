/*
 * Sends the active request and turns its outcome into session, header and config state.
 * requestActive posts on a worker thread through the base class. The callback copies response
 * headers into settings, stores the returned uDID as the session key, applies config and then
 * posts a message to a main-looper Handler. That handler runs the post-activation steps on success
 * and retries up to three times for status 1202 or 1204 on failure. In both cases it marks the SDK
 * initialized the first time it runs.
 */
package com.dorrarex.SDK;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送Active请求，并根据响应更新会话和配置。
 */
class ActiveRequestManager extends BaseRequestManager {
    /**
     * The base constructor calls initialize before this class's field initialisers run, so the
     * handler is created before retryCount is assigned its 0.
     */
    ActiveRequestManager(Dorrarex dorrarex) {
        super(dorrarex);
    }



    /**
     * Counts retries over the manager's whole life. Nothing here resets it, so after three retries
     * a later 1202 or 1204 is not retried.
     */
    private int retryCount = 0;

    @Override
    public void initialize(Context context) {
        this.handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                // Looks the model up by ordinal, so message.what must equal the ordinal. The
                // messages here set it from getCode, so the two have to agree.
                ApiModel type = ApiModel.values()[message.what];
                Logger.d("Dorrarex", "DorrarexAPIModel :" + type);
                // arg1 is 1 from sendActiveMessage and 0 from sendResultMessage.
                boolean success = message.arg1 > 0;
                switch (type) {
                    case DORRAREX_API_MODEL_ACTIVE:
                        if (success) {
                            dorrarex.handleActiveSuccess();
                            dorrarex.getSettings().put("firstLaunch", "true");
                            dorrarex.getSettings().put("appid", dorrarex.getAppId());
                            new SdkInitTask(Dorrarex.sharedInstance()).start();
                            dorrarex.runAfterActive();
                            dorrarex.completeActive();
                            PreloadManager.getInstance().preload(true, false);
                            // 更新全局连接超时参数
                            ApiClient.connectTimeout = ConfigManager.getInstance().getTimeout() * 1000;
                            ApiClient.readTimeout = ConfigManager.getInstance().getTimeout() * 1000;
                            ApiClient.maxRetries=ConfigManager.getInstance().getMaxRetries();
                        } else {
                            dorrarex.setActive(false);
                            JSONObject json = (JSONObject) message.obj;
                            if (ConnectivityUtils.isConnected(dorrarex.getContext()) && json != null) {
                                // Defaults to 1 when the body has no status, and 1 never triggers
                                // a retry.
                                int status = 1;
                                try {
                                    if (json.has("status")) {
                                        status = Integer.parseInt(json.getString("status"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // 服务端返回1202/1204时最多重试3次
                                if ((status == 1202 || status==1204)&& retryCount < 3) {
                                    retryCount++;
                                    requestActive();
                                }
                            }
                        }
                        // Runs after both branches, so initialization is signalled on the first
                        // result even when activation failed.
                        if (!dorrarex.isInitialized()) {
                            dorrarex.setInitialized(true);
                            dorrarex.notifyInitialized();
                        }
                        break;
                    default:
                        Logger.d("Dorrarex", "Default : unknow API Model");
                        break;
                }

            }
        };
    }

    @Override
    public ResponseCallback getCallback() {
        return new ResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onResponse(ResponseData networkResult, JSONObject response) {
                Map<String, List<String>> map = null;
                // Header sync: keys cached from the previous response but absent now are removed
                // from settings. Then every "x-clad-" header is stored with its value list
                // converted by the list's toString rather than as a single value.
                if (networkResult!=null&&networkResult.getHeaders() != null) {
                    map = networkResult.getHeaders();
                    Map<String, List<String>> oldmap = Dorrarex.sharedInstance().getHeaderCache().getHeaders();
                    if (oldmap != null && oldmap.size() > 0) {
                        for (Map.Entry<String, List<String>> entry : oldmap.entrySet()) {
                            if (!map.containsKey(entry.getKey())) {
                                dorrarex.getSettings().remove(entry.getKey());
                            }
                        }
                    }
                    for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                        if(entry!=null&&entry.getKey()!=null&&entry.getValue()!=null&&entry.getKey().startsWith("x-clad-")) {
                            dorrarex.getSettings().putHeader(entry.getKey(), entry.getValue().toString());
                        }
                    }
                    dorrarex.getHeaderCache().setHeaders(map);
                }
                ConfigUtils.update(response);
                boolean needNewConfig = false;
                // Without a uDID field no message is posted, so the handler does not run and this
                // response brings neither initialization nor a retry.
                if (response.has("uDID")) {
                    try {
                        String udid = response.getString("uDID");
                        // A false result from put ends processing with no message. Otherwise the
                        // uDID becomes the ApiClient session key that later request bodies send as
                        // UDID.
                        if (!dorrarex.getSettings().put("uDID", udid)) {
                            return;
                        } else {
                            apiClient.setSessionKey(udid);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // applyConfig's result picks the message. False sends the failure message
                    // carrying the response. True caches the response as "config" in the cache
                    // directory and sends the success message.
                    needNewConfig = ConfigManager.getInstance().applyConfig(response);
                    if (!needNewConfig) {
                        sendResultMessage(response);
                    } else {
                        String configPath = CryptoUtils.getCacheDir(context);
                        if (configPath != null) {
                            CryptoUtils.writeJson(configPath + "/config", response);
                        }
                        sendActiveMessage();
                    }
                }
            }

            @Override
            public void onError(Error error) {
                JSONObject jsonObject = null;
                // A null or empty error message, or one that is not JSON, leaves the object null,
                // so the handler skips the retry check.
                if (error == null || TextUtils.isEmpty(error.getMessage())) {
                } else {
                    String err = ErrorCode.API_ERROR_CODE_ACTIVE.toString();
                    Logger.e("Dorrarex", err, error.getMessage());
                    try {
                        jsonObject = new JSONObject(error.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                sendResultMessage(jsonObject);
            }

        };
    }

    private void sendActiveMessage() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_ACTIVE.getCode();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    private void sendResultMessage(JSONObject response) {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_ACTIVE.getCode();
        msg.arg1 = 0;
        msg.obj = response;
        handler.sendMessage(msg);
    }


    protected void requestActive() {
        ActiveRequest request = new ActiveRequest();
        post("active", request);
    }
}
