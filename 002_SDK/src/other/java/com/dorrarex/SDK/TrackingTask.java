/*
 * Hands a tracking URL or a fallback URL to the response callback. process itself sends nothing
 * and always returns null.
 */
package com.dorrarex.SDK;

import android.text.TextUtils;

import org.json.JSONObject;

public class TrackingTask extends BaseRequestBody {
    String trackingUrl;
    String fallbackUrl;

    TrackingTask(String trackingUrl) {
        this.trackingUrl = trackingUrl;
    }

    TrackingTask(String trackingUrl, String fallbackUrl) {
        this.trackingUrl = trackingUrl;
        this.fallbackUrl = fallbackUrl;
    }

    @Override
    public JSONObject process(ApiClient client, ResponseCallback callback) {
        if (trackingUrl == null || callback == null) {
            return null;
        }
        // When fallbackUrl is non-empty, any other callback is cast to
        // ReportTarget.ReportTargetCallback, so it must be that type or a ClassCastException
        // follows. A null trackingUrl or callback skips both branches.
        if (callback instanceof DefaultTracker.DefaultTrackerCallback) {
            ((DefaultTracker.DefaultTrackerCallback)callback).setTrackingUrl(trackingUrl);
        } else if (!TextUtils.isEmpty(fallbackUrl)) {
            ((ReportTarget.ReportTargetCallback)callback).setUrl(fallbackUrl);
        }
        return null;
    }

}
