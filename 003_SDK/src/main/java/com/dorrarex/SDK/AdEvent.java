/*
 * Immutable record of one ad event, holding its campaign and creative ids, event id, time, type,
 * action result and play id. The package-private constructor sets every field once, and getters
 * expose them. Its string form is a map of those fields under wire-style key names, or the default
 * object string when either id is zero.
 */
package com.dorrarex.SDK;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告事件类.
 */
public class AdEvent {

    private final long campaignId;
    private final long creativeId;
    private final String eventId;
    private final long eventTime;
    private final int  eventType;
    private final boolean actionResult;
    private final String playId;

    /**
     * Package-private, so only code in this package creates events. No argument is checked, so
     * eventId and playId may be null.
     */
    AdEvent(final long campaignId, final long creativeId, final String eventId, final long eventTime, final int eventType, final boolean actionResult, final String playId) {
        this.campaignId = campaignId;
        this.creativeId = creativeId;
        this.eventId = eventId;
        this.eventTime = eventTime;
        this.eventType = eventType;
        this.actionResult = actionResult;
        this.playId = playId;
    }

    public long getCampaignId() {
        return this.campaignId;
    }

    public long getCreativeId() {
        return this.creativeId;
    }

    public String getEventId() {
        return this.eventId;
    }

    public long getEventTime() {
        return this.eventTime;
    }

    public int getEventType() {
        return this.eventType;
    }

    public boolean getActionResult() {
        return this.actionResult;
    }

    public String getPlayId() {
        return this.playId;
    }

    @Override
    public String toString() {
        // Both ids must be non-zero to get the map form; campaign 5 with creative 0 falls back to
        // Object.toString. HashMap gives no fixed key order in the output.
        if (this.campaignId != 0 && this.creativeId != 0) {
            Map<String, Object> map = new HashMap<>();
            map.put("campaignID", this.campaignId);
            map.put("creativeID", this.creativeId);
            map.put("eventID", this.eventId);
            map.put("eventTime", this.eventTime);
            map.put("eventType", this.eventType);
            map.put("actionResult", this.actionResult);
            // This key is the lowercase "playid", unlike the ID-suffixed keys above.
            map.put("playid", this.playId);
            return map.toString();
        }

        return super.toString();
    }
}
