/*
 * Sends a GET to a tracking URL and stores the outcome as a TrackingRecord queued through
 * ReportSender. startTracking sets the stage, ad type, request id and base URL on the task, builds
 * the URL from its arguments and calls sendGet. getResponseHandler copies those fields into a
 * handler. On success or failure, the handler picks a delivery code from the stage and reads
 * campaign and creative IDs from the current video ad or the splash ad. A handler made after a
 * startTracking call carries that call's values.
 */
package com.dorrarex.SDK;

import android.content.Context;

import org.json.JSONObject;

public class TrackingTask extends BaseTask {

    /**
     * The full URL built in startTracking; it is requested and also stored in the record.
     */
    String trackingUrl;
    int stage;
    int adType;
    /**
     * Holds the requestID given to startTracking rather than a generated id, so tracking records
     * share the request's id.
     */
    String sessionId;
    /**
     * Holds the baseURL from startTracking, replaced by an empty string when that is null.
     */
    String extraInfo;
    TrackingTask(Dorrarex dorrarex) {
        super(dorrarex);
    }

    @Override
    public ResponseHandler getResponseHandler() {
        // The fields are copied when the handler is made. A later startTracking on this task does
        // not change a handler already returned.
        ResponseHandler callback = new ResponseHandler() {
            int stage = TrackingTask.this.stage;
            int adType = TrackingTask.this.adType;
            // Set in each callback before its record is built. Example: stage 1 with a successful
            // response gives 302, and stage 2 with a failed one gives 301.
            int deliverStage;
            String sessionId = TrackingTask.this.sessionId;
            String trackingUrl = TrackingTask.this.trackingUrl;
            String extraInfo = TrackingTask.this.extraInfo;

            @Override
            public void onSuccess(JSONObject response) {

                LogUtils.info("trackingiget","success"+response);
                // Stage 1 success is stored as 302, and any other stage as 300. The failure path
                // below uses 303 and 301.
                if(stage == 1){
                    deliverStage = 302;
                }else{
                    deliverStage = 300;
                }
                // Ad type 0 takes its IDs from the current video ad; every other type takes them
                // from the splash ad.
                if(adType == 0){
                    // The ad is read when the response arrives, not when tracking started. If the
                    // current ad changed in between, the record carries the new ad's IDs.
                    AdItem adItem = dorrarex.getCurrentAd();
                    TrackingRecord record = new TrackingRecord(adItem.getCampaignID(),adItem.getCreativeID(),sessionId, System.currentTimeMillis(),deliverStage,adType,trackingUrl,extraInfo);
                    ReportSender rs = ReportSender.getInstance(Dorrarex.sharedInstance().getContext());
                    rs.insert(record, new ReportCallback() {
                        public void onSuccess(Object result) {

                            LogUtils.info("trackinginsert","success"+result);
                        }

                        public void onFailure(Error error) {
                            LogUtils.error("trackinginsert","fail"+error.getMessage());
                        }
                    });
                }else{
                    SplashAd splashAd = dorrarex.getSplashAd();
                    TrackingRecord record = new TrackingRecord(splashAd.getCampaignID(),splashAd.getCreativeID(),sessionId,System.currentTimeMillis(),deliverStage,adType,trackingUrl,extraInfo);
                    ReportSender rs = ReportSender.getInstance(Dorrarex.sharedInstance().getContext());
                    rs.insert(record, new ReportCallback() {
                        public void onSuccess(Object result) {

                            LogUtils.info("trackinginsert","success"+result);
                        }

                        public void onFailure(Error error) {
                            LogUtils.error("trackinginsert","fail"+error.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onFailure(Error error) {

                // error may be null. It is only logged when present, and a failure record is
                // stored either way.
                if(error!=null){
                    LogUtils.error("trackingiget","failed"+error);
                }
                // Stage 1 failure is stored as 303 and any other stage as 301, matching the 302
                // and 300 success codes.
                if(stage == 1){
                    deliverStage = 303;
                }else{
                    deliverStage = 301;
                }
                // Splits on ad type the same way as the success path: 0 uses the current video ad,
                // and every other type uses the splash ad.
                if(adType == 0){
                    AdItem adItem = dorrarex.getCurrentAd();
                    TrackingRecord record = new TrackingRecord(adItem.getCampaignID(),adItem.getCreativeID(),sessionId,System.currentTimeMillis(),deliverStage,adType,trackingUrl,extraInfo);
                    ReportSender rs = ReportSender.getInstance(Dorrarex.sharedInstance().getContext());
                    rs.insert(record, new ReportCallback() {
                        public void onSuccess(Object result) {
                            LogUtils.info("trackinginsert","success"+result);
                        }

                        public void onFailure(Error error) {
                            LogUtils.error("trackinginsert","fail"+error.getMessage());

                        }
                    });
                }else{
                    SplashAd splashAd = dorrarex.getSplashAd();
                    TrackingRecord record = new TrackingRecord(splashAd.getCampaignID(),splashAd.getCreativeID(),sessionId,System.currentTimeMillis(),deliverStage,adType,trackingUrl,extraInfo);
                    ReportSender rs = ReportSender.getInstance(Dorrarex.sharedInstance().getContext());
                    rs.insert(record, new ReportCallback() {
                        public void onSuccess(Object result) {

                            LogUtils.info("trackinginsert","success"+result);
                        }

                        public void onFailure(Error error) {
                            LogUtils.error("trackinginsert","fail"+error.getMessage());
                        }
                    });
                }
            }
        };
        return callback;
    }

    /**
     * No preparation is needed, since all request data is set by startTracking.
     */
    @Override
    public void prepare(Context context) {

    }

    /**
     * All fields are set before sendGet, so a handler built from them carries this call's values.
     * A null baseURL is stored as an empty extraInfo.
     */
    protected void startTracking(String trackingAction, int stage,String requestID,long adPlaylistID, String baseURL,long serverPlayEventID, int adType,String adTypeString,String adItemID) {
        setStage(stage);
        this.adType = adType;
        this.sessionId = requestID;
        this.extraInfo = baseURL;
        if(this.extraInfo == null){
            this.extraInfo = "";
        }
        // The GET carries no body data; an EmptyRequest stands in for the request object sendGet
        // expects.
        BaseRequest request = new EmptyRequest();
        // The raw baseURL, which may be null, is passed here, not the empty-string extraInfo.
        // Stage and adType do not go into the URL; adTypeString does.
        trackingUrl = DisplayUtils.buildTrackingUrl(trackingAction,requestID,adPlaylistID,baseURL,serverPlayEventID,adTypeString,adItemID);
        this.sendGet(trackingUrl, request);
    }

    private void setStage(int stage){
        this.stage = stage;
    }
}
