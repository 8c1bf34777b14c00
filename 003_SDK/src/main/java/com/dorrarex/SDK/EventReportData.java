/*
 * Holds one ad playback event as an immutable, serializable record: campaign and creative ids,
 * event id and type, time, video length, duration, mute state, action result and play id. Only the
 * play id and event id have getters. toString turns every field into a keyed map so the whole
 * event can be logged or reported as one string.
 */
package com.dorrarex.SDK;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

class EventReportData implements Serializable {
    private final long campaignId, creativeId;
    private final String eventId, playId;
    private final long eventTime;
    private final int eventType;
    private final float eventVideoLength;
    private final float duration;
    private final boolean isMute;
    private final boolean actionResult;

    EventReportData(long campaignId, long creativeId, String eventId, long eventTime, int eventType, float eventVideoLength, float duration, boolean isMute, boolean actionResult, String playId) {
        this.campaignId = campaignId;
        this.creativeId = creativeId;
        this.eventId = eventId;
        this.eventTime = eventTime;
        this.eventType = eventType;
        this.eventVideoLength = eventVideoLength;
        this.duration = duration;
        this.isMute = isMute;
        this.actionResult = actionResult;
        this.playId = playId;
    }

    public String getPlayId() {
        return playId;
    }

    public String getEventId() {
        return eventId;
    }

    @Override
    public String toString() {
        // A zero campaign or creative id skips the map and falls back to Object's
        // class-name-and-hash text, so an incomplete record is not printed as if it held real
        // data.
        if(campaignId == 0 || creativeId ==0){
            return super.toString();
        }
        // HashMap keeps no fixed key order, so the field order in the text can vary between runs.
        // The play id key is written in lowercase, unlike the other id keys.
        Map<String, Object>data  = new HashMap<>();
        data.put("campaignID", campaignId);
        data.put("creativeID", creativeId);
        data.put("eventID", eventId);
        data.put("eventTime", eventTime);
        data.put("eventType", eventType);
        data.put("eventVideoLength", eventVideoLength);
        data.put("duration", duration);
        data.put("isMute", isMute);
        data.put("actionResult", actionResult);
        data.put("playid", playId);
        return data.toString();
    }
}
