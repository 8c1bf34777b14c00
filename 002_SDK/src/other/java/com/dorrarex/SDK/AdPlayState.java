/*
 * Tracks the ad being played and the data tied to one play: a session id made on demand and the
 * play timestamps. playAd records the ad and saves its campaign id to settings. It then clears the
 * per-play ids, stamps the start time, starts alternate or normal playback and reports event 5
 * with the ad id.
 */
package com.dorrarex.SDK;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 广告的播放状态，保存当前播放的广告、会话ID和播放时间等数据。
 */
class AdPlayState {
    private AtomicReference<AdItem> currentAd = new AtomicReference<AdItem>();


    private String sessionId;
    private long playTime;
    private long lastPlayTime;

    private String cachedId;

    /**
     * The field shares the class's name, so in this class calls such as Dorrarex.play(config) go
     * to this instance, not to static members.
     */
    private com.dorrarex.SDK.Dorrarex Dorrarex;

    AdPlayState(com.dorrarex.SDK.Dorrarex Dorrarex) {
        this.Dorrarex = Dorrarex;
    }

    public AdItem getCurrentAd() {
        return currentAd.get();
    }

    public void setCurrentAd(AdItem adItem) {
        // Reads, then compares-and-sets. If another thread replaces the ad between the two steps,
        // this update is dropped.
        if (this.currentAd != null) {
            AdItem oldAd = this.currentAd.get();
            this.currentAd.compareAndSet(oldAd, adItem);
        }
    }

    protected void playAd(AdItem adItem, AdConfig config) {
        if (adItem == null) {
            return;
        }
        setCurrentAd(adItem);
        Dorrarex.getSettings().put("lastCampaignId", getCurrentAd().getCampaignId());
        // Clearing sessionId makes getSessionId create a new id for this play.
        cachedId = null;
        sessionId = null;
        setPlayTime(System.currentTimeMillis());
        if (Dorrarex.isAlternatePlayback()) {
            Dorrarex.playAlternate(config);
        } else {
            Dorrarex.play(config);
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("adid", getCurrentAd().getAdId());
        EventReporter.report("AdPlayManager", map, 5);


    }

    public String getSessionId() {
        if (sessionId == null) {
            sessionId = CryptoUtils.createRequestId(new Date());
        }
        return sessionId;
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }

    public long getPlayTime() {
        return playTime;
    }

    public void setLastPlayTime(long lastPlayTime) {
        this.lastPlayTime = lastPlayTime;
    }

    public long getLastPlayTime() {
        return lastPlayTime;
    }

}
