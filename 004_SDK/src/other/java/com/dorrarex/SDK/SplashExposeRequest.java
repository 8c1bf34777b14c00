/*
 * Builds the JSON body for a splash impression. It starts from the config's base JSON and adds a
 * request object with a request id, the UDID and, when a splash ad is set, its campaign, creative
 * and play count. The body is also serialized, with a request type, into the handler's payload.
 */
package com.dorrarex.SDK;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashExposeRequest extends BaseRequest {


    private volatile SplashAd splashAd;
    private String requestId;
    private String preloadRequestId;

    public SplashExposeRequest(SplashAd splashAd,String preloadRequestId,String requestId) {
        this.splashAd = splashAd;
        this.requestId = requestId;
        this.preloadRequestId = preloadRequestId;
    }


    @Override
    public JSONObject buildBody(NetworkConfig config, ResponseHandler rh) {

        JSONObject json = config.getBaseJson();
        JSONObject request = new JSONObject();
        try {

            // Without a given request id, one is made from the current date.
            if (requestId != null) {
                request.putOpt("requestID", requestId);
            } else {
                request.putOpt("requestID", DisplayUtils.formatRequestId(new Date()));
            }
            request.putOpt("UDID", config.getUdid());
            if (splashAd != null) {
                JSONObject plugin = new JSONObject();
                plugin.put("campaignID", splashAd.getCampaignID());
                plugin.put("creativeID", splashAd.getCreativeID());
                plugin.put("playCount", splashAd.getPlayCount());

                // The preload id is added only when present, so the field is absent rather than
                // null.
                if (preloadRequestId != null) {
                    plugin.put("preloadRequestID", preloadRequestId);
                }
                request.put("splasherAd", plugin);
            }

        } catch (Exception ex) {

            // On failure the handler is told with a null error, and the body is still built from
            // whatever the request object holds.
            if (rh != null) {
                rh.onFailure(null);
            }
            ex.printStackTrace();
        }

        try {
            json.putOpt("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // the stored copy carries the request type, the sent body does not
        JSONObject payload = json;
        // payload names the same object as json, so requestType goes into the body itself, and
        // only the string taken next keeps it.
        try {
            payload.put("requestType", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((SplashImpressionTask.ExposeCallback) rh).setPayload(payload.toString());
        // The handler must be an ExposeCallback for the cast above; its payload string was taken
        // before this removal.
        json.remove("requestType");

        return json;
    }

}
