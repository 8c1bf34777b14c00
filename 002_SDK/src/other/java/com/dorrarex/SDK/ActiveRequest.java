/*
 * Builds the active request body: the ApiClient's common parameters plus a nested "request" object
 * holding only a new requestID made from the current time. The callback argument is not used.
 */
package com.dorrarex.SDK;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the post parameters of the active api request.
 */
class ActiveRequest extends BaseRequestBody {

    @Override
    public JSONObject buildBody(ApiClient apiClient,ResponseCallback callback) {
        JSONObject params = apiClient.buildCommonParams();
        JSONObject request = new JSONObject();
        try {
            request.putOpt("requestID", CryptoUtils.createRequestId(new Date()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            params.putOpt("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return params;
    }
}
