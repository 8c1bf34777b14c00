/*
 * Passes a tracking URL to the inherited get along with a TrackingTask, and supplies
 * DefaultTrackerCallback as its callback. When a request fails, that callback stores the URL and
 * the failure time through DbManager.
 */
package com.dorrarex.SDK;

import android.content.Context;

import com.dorrarex.SDK.orm.SaveDefaultTrackDataItem;

import org.json.JSONObject;

public class DefaultTracker extends BaseRequestManager {

    DefaultTracker (Dorrarex dorrarex) {
        super(dorrarex);
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public ResponseCallback createCallback() {
        return new DefaultTrackerCallback();
    }

    protected void track (String url) {
        get(url, new TrackingTask(url));
    }

    public static class DefaultTrackerCallback implements ResponseCallback {

        private String trackingUrl;

        public void setTrackingUrl(String url) {
            this.trackingUrl = url;
        }

        @Override
        public void onResponse (JSONObject response) {

        }

        @Override
        public void onError (Error error) {
            // The time is stored as milliseconds since the epoch written as a decimal string.
            // trackingUrl stays null unless TrackingTask.process set it first.
            SaveDefaultTrackDataItem item = new SaveDefaultTrackDataItem();
            item.setTime("" + System.currentTimeMillis());
            item.setTrackingURL(trackingUrl);
            // Both callbacks of the save are empty, so nothing reports whether the row was
            // written.
            DbManager.getInstance(Dorrarex.sharedInstance().getContext()).insert(item, new DbCallback() {
                @Override
                public void onResult(Object response) {}

                @Override
                public void onError(Error error) {}
            });
        }
    }
}
