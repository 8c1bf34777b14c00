package com.dorrarex.SDK;

import org.json.JSONObject;

/**
 * Result of one request: onSuccess with the response JSON, onError with the failure.
 */
interface ResponseCallback {
    /**
     * 成功
     * @param response
     */
    void onSuccess(JSONObject response);

    /**
     * 错误
     * @param err
     */
    void onError(Error err);
}
