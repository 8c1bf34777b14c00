/*
 * Builds the click-splash body: common params plus a "request" object with the given or a new
 * requestID and the session key as UDID. When both ids are positive it also adds the splash ad's
 * campaign, creative, play count and play id. The full params, with requestType 3 added, are
 * stored on the callback as its action URL. requestType is then removed, so only that stored copy
 * carries it.
 */
package com.dorrarex.SDK;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the post parameters of the click splash api request.
 */
class ClickSplashRequest extends BaseRequestBody {
    SplashAd splashAd;
    String playId;
    String requestId;
    public ClickSplashRequest(SplashAd splashAd,String playId,String requestId) {
        super();
        this.splashAd=splashAd;
        this.playId=playId;
        this.requestId=requestId;

    }

    @Override
    public JSONObject buildBody(ApiClient apiClient,ResponseCallback callback) {
        JSONObject params = apiClient.buildCommonParams();
        JSONObject request = new JSONObject();
        try {
            if(requestId!=null) {
                request.putOpt("requestID", requestId);
            }else{
                request.putOpt("requestID", CryptoUtils.createRequestId(new Date()));
            }
            request.putOpt("UDID", apiClient.getSessionKey());

            // A missing ad, or a campaign or creative id of 0 or below, leaves out splasherAd
            // entirely.
            if(splashAd!=null&&splashAd.getCampaignId()>0&&splashAd.getCreativeId()>0) {
                JSONObject splasherAd = new JSONObject();
                splasherAd.put("campaignID", splashAd.getCampaignId());
                splasherAd.put("creativeID", splashAd.getCreativeId());
                splasherAd.put("playcount",splashAd.getPlayCount());
                splasherAd.put("playid",playId);
                request.put("splasherAd", splasherAd);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            params.putOpt("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            params.put("requestType",3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((SplashActionManager.SplashActionCallback)callback).setActionUrl(params.toString());
        // Removed after the callback copy was taken, so the sent body lacks requestType. The
        // callback argument must be a SplashActionCallback or the cast above throws.
        params.remove("requestType");
        return params;
    }
}
