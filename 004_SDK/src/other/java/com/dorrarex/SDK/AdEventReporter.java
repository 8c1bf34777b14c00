/*
 * Turns ad lifecycle events into stored report records and drives the matching view changes.
 * reportEvent handles splash events with codes of 200 plus the event code. dispatchEvent handles
 * video events on the view's Handler with codes of 100 plus the event code. reportEventWithStats
 * sends the four Call events from a new thread, with zero campaign and creative ids. The fields
 * carry state between calls: the session id from a splash Play is reused by every later record,
 * video ones included, and the video flags persist from one video Play to the next.
 */
package com.dorrarex.SDK;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

public class AdEventReporter {

    /**
     * Set only by a splash Play in reportEvent. reportEvent's later events and every dispatchEvent
     * record reuse it, so it stays null until the first splash Play.
     */
    private String sessionId;
    /**
     * Splash click flag. A Play resets it, and an Action sets it only after its own record is
     * built.
     */
    private boolean clicked;
    /**
     * Video flags, reset by each video Play and read into each video record; finished is also
     * passed to the view on Close.
     */
    private boolean actionPerformed = false;
    /**
     * On a video Play it takes the total duration given, and keeps it for the records of the
     * events that follow.
     */
    private float playbackPosition = 0.0f;

    private boolean muted = false;
    private boolean finished = false;

    /**
     * Does nothing when the view has no splash ad. Play and Action are exclusive branches, while
     * Close, Skip and Finished are separate checks; since each compares against a single event,
     * one call still builds at most one record.
     */
    protected void reportEvent(final AdEventType event, final Dorrarex view,String type) {
        LogUtils.debug("Dorrarex", "adEventReport: " + event);
        SplashAd adItem = view.getSplashAd();
        if (null != adItem) {
            if (event == AdEventType.AD_EVENT_TYPE_Play) {
                // A new session begins here, so Play must come before the other splash events for
                // their records to share an id.
                sessionId = DisplayUtils.generateSessionId();
                clicked = false;
                view.setSplashClicked(clicked);
                // The tracker is reset before it starts, so the new session's playback is measured
                // from a clean state.
                PlaybackTracker.getInstance().reset();
                PlaybackTracker.getInstance().start(view.getContext());
                long timestamp = System.currentTimeMillis();
                EventRecord record = new EventRecord(adItem.getCampaignID(), adItem.getCreativeID(), sessionId, timestamp, 200 + event.getCode(), clicked, type);
                ReportSender rs = ReportSender.getInstance(Dorrarex.sharedInstance().getContext());
                rs.insert(record, new ReportCallback() {
                    public void onSuccess(Object result) {
                        LogUtils.debug("EventReport", result.toString());                    }

                    public void onFailure(Error error) {
                        LogUtils.debug("EventReport", error.getMessage());
                    }
                });

            } else if (event == AdEventType.AD_EVENT_TYPE_Action) {

                view.onSplashAction();
                long timestamp = System.currentTimeMillis();
                // Built while clicked still holds its earlier value, so the first Action of a
                // session is recorded with false and any later one with true.
                EventRecord record = new EventRecord(adItem.getCampaignID(), adItem.getCreativeID(), sessionId, timestamp, 200 + event.getCode(), clicked, type);
                ReportSender rs = ReportSender.getInstance(Dorrarex.sharedInstance().getContext());
                rs.insert(record, new ReportCallback() {
                    public void onSuccess(Object result) {
                        LogUtils.debug("EventReport", result.toString());                    }

                    public void onFailure(Error error) {
                        LogUtils.debug("EventReport", error.getMessage());

                    }
                });
                clicked = true;
                view.setSplashClicked(clicked);
            }

            // Close, Skip and Finished reuse the session's id and the current click flag without
            // changing either.
            if(event == AdEventType.AD_EVENT_TYPE_Close){
                long timestamp = System.currentTimeMillis();
                EventRecord record = new EventRecord(adItem.getCampaignID(), adItem.getCreativeID(), sessionId, timestamp, 200 + event.getCode(), clicked, type);
                ReportSender rs = ReportSender.getInstance(Dorrarex.sharedInstance().getContext());
                // The view is told the splash closed once the Close record is stored, or its
                // insert failed.
                rs.insert(record, new ReportCallback() {
                    public void onSuccess(Object result) {
                        view.onSplashClosed();
                    }

                    public void onFailure(Error error) {
                        LogUtils.debug("EventReport", error.getMessage());
                        view.onSplashClosed();

                    }
                });
            }
            if(event == AdEventType.AD_EVENT_TYPE_Skip){
                long timestamp = System.currentTimeMillis();
                EventRecord record = new EventRecord(adItem.getCampaignID(), adItem.getCreativeID(), sessionId, timestamp, 200 + event.getCode(), clicked, type);
                ReportSender rs = ReportSender.getInstance(Dorrarex.sharedInstance().getContext());
                rs.insert(record, new ReportCallback() {
                    public void onSuccess(Object result) {

                    }

                    public void onFailure(Error error) {
                        LogUtils.debug("EventReport", error.getMessage());

                    }
                });

            }
            if (event == AdEventType.AD_EVENT_TYPE_Finished){
                long timestamp = System.currentTimeMillis();
                EventRecord record = new EventRecord(adItem.getCampaignID(), adItem.getCreativeID(), sessionId, timestamp, 200 + event.getCode(), clicked, type);
                ReportSender rs = ReportSender.getInstance(Dorrarex.sharedInstance().getContext());
                rs.insert(record, new ReportCallback() {
                    public void onSuccess(Object result) {
                    }

                    public void onFailure(Error error) {
                        LogUtils.debug("EventReport", error.getMessage());

                    }
                });
            }
        }
    }

    /**
     * Only the four Call events produce a record; for any other event the thread starts and ends
     * without work. The method returns at once, before the record is stored.
     */
    protected void reportEventWithStats(final Dorrarex view, final AdEventType event,
                                        final float playbackPosition,
                                        final float lastPlaybackPosition, final boolean isMuted, final boolean isFullyWatched) {

        LogUtils.info("Dorrarex", "adEventReport: %s", event.toString());

        // The record is built on a new thread, with a session id of its own, so the shared
        // sessionId of the splash and video records is left alone.
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (event == AdEventType.AD_EVENT_TYPE_CallShow || event == AdEventType.AD_EVENT_TYPE_CallPlay ||
                        event == AdEventType.AD_EVENT_TYPE_CallHasPreloadSuccess ||
                        event == AdEventType.AD_EVENT_TYPE_CallHasPreloadFail) {
                    String sessionId = DisplayUtils.generateSessionId();
                    long timestamp = System.currentTimeMillis();
                    long campaignID = 0;
                    long creativeID = 0;
                    // The app id here is the literal text "null", whereas dispatchEvent passes the
                    // request's app id.
                    AdEventRecord record = new AdEventRecord(campaignID, creativeID, sessionId, timestamp, 100 + event.getCode(), lastPlaybackPosition, playbackPosition, isMuted, isFullyWatched, "null");
                    ReportSender rs = ReportSender.getInstance(Dorrarex.sharedInstance().getContext());

                    rs.insert(record, new ReportCallback() {
                        public void onSuccess(Object result) {

                        }

                        public void onFailure(Error error) {

                        }
                    });
                }
            }
        };

        thread.start();
    }

    /**
     * Everything runs in a Runnable posted to the view's Handler, so the state updates, the record
     * and the Close handling happen in posting order on that Handler's thread, after this method
     * returns.
     */
    public void dispatchEvent(final Dorrarex view, final AdEventType event, final float totalDuration) {

        LogUtils.info("Dorrarex", "adEventReport: %s", event.toString());

        view.getHandler().post(new Runnable() {
            @Override
            public void run() {
                float mTotalDuration = totalDuration;
                if (event == AdEventType.AD_EVENT_TYPE_Play) {
                    // Example: a Play with 15.0 stores 15.0 in playbackPosition and in the view's
                    // duration, and sends 0 as the second value. A later Finished with 15.0 then
                    // sends 15.0 for both values.
                    playbackPosition = mTotalDuration;
                    mTotalDuration = 0f;
                    actionPerformed = false;
                    muted = false;
                    if (null != view) {
                        view.resetPlayState();
                        view.setVideoDuration(playbackPosition);
                        view.setActionPerformed(actionPerformed);
                        view.setMuted(muted);
                    }
                    finished = false;

                } else if (event == AdEventType.AD_EVENT_TYPE_Action) {


                    // The action time is stored first because the URL built below reads it back
                    // from the play session.
                    view.getPlaySession().setActionTime(System.currentTimeMillis());
                    actionPerformed = true;
                    view.setActionPerformed(actionPerformed);

                    //trigger ad click event
                    if (view.getCurrentAd()!=null) {
                        // Each registered video listener gets its own map holding the current ad's
                        // key under "ADID".
                        for (final DorrarexVideoADListener listener : view.getVideoListeners()) {
                            HashMap info = new HashMap();
                            info.put("ADID", view.getCurrentAd().getKey());
                            listener.dorraRexVideoADAction(info);
                        }
                    }

                    // Stays null when the ad's action URL is empty, and that null is what the
                    // chosen branch receives.
                    String tempActionURL = null;
                    if (view.getCurrentAd() != null) {
                        if (!TextUtils.isEmpty(view.getCurrentAd().getActionURL())) {
                            tempActionURL = DisplayUtils.fillActionUrl(view.getCurrentAd().getActionURL(), view.getPlaySession().getRequestInfo().getAppId(), view.getPlaySession().getActionTime(),
                                    view.getPlaySession().getRequestInfo().getUdid(), view.getPlaySession().getStartTime(), view.getPlaySession().getRequestInfo().getScreenWidth() + "",
                                    view.getPlaySession().getRequestInfo().getScreenHeight() + "");
                        }
                        // Type 0 opens the URL through DisplayUtils, 1 hands it with the ad key to
                        // the view, and 2 opens a market with the ad's market name; any other type
                        // opens nothing.
                        switch (view.getCurrentAd().getActionType()){
                            case 0:
                                DisplayUtils.openUrl((Context) view.getContext(), tempActionURL);
                                break;
                            case 1:
                                view.openActionUrl(tempActionURL, view.getCurrentAd().getKey());
                                break;
                            case 2:
                                DisplayUtils.openMarket(view.getContext(), tempActionURL, view.getCurrentAd().getMarketName());
                                break;
                        }
                    }

                } else if (event == AdEventType.AD_EVENT_TYPE_Mute) {
                    muted = true;
                    view.setMuted(muted);
                } else if (event == AdEventType.AD_EVENT_TYPE_UnMute) {
                    muted = false;
                    view.setMuted(muted);
                } else if (event == AdEventType.AD_EVENT_TYPE_Finished) {
                    // Only remembered here; it is reported to the view when Close arrives.
                    finished = true;
                }
                long timestamp = System.currentTimeMillis();
                // Every event, including those with no branch above, gets a record when a current
                // ad exists. Without one, nothing is stored, but Close is still handled.
                if (null != view.getCurrentAd()) {
                    AdEventRecord record = new AdEventRecord(view.getCurrentAd().getCampaignID(), view.getCurrentAd().getCreativeID(), sessionId, timestamp, 100 + event.getCode(), playbackPosition, mTotalDuration, muted, actionPerformed, view.getPlaySession().getRequestInfo().getAppId());
                    ReportSender rs = ReportSender.getInstance(Dorrarex.sharedInstance().getContext());
                    rs.insert(record, new ReportCallback() {
                        public void onSuccess(Object result) {
                        }

                        public void onFailure(Error error) {

                        }
                    });
                }

                // Close is handled after its record is queued. The close time is set, the video
                // closed, and the view told whether Finished was seen since the last Play and
                // whether an action happened.
                if (event == AdEventType.AD_EVENT_TYPE_Close) {
                    view.setCloseTime(System.currentTimeMillis());
                    view.closeVideo();
                    view.notifyVideoFinished(finished, actionPerformed);

                }
            }
        });
    }
}
