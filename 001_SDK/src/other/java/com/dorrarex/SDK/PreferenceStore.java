/*
 * Stores string settings through a private SharedPreferences file. It also holds an instance list
 * of analytics events, which loadEvents and saveEvents move to and from an "eventLists" file in
 * the internal cache directory. A static queue of EventItem objects is shared by all instances:
 * mergeItem folds an item into a queued one with the same key, and pollItem takes items from the
 * front.
 */
package com.dorrarex.SDK;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

/**
 * Keeps device identifiers in the "Dorrarex_STORE" preferences, plus analytics events and a
 * merged event queue in memory.
 */
class PreferenceStore {

    private final SharedPreferences preferences;
    private ArrayList<AnalyticsEvent> events;
    /**
     * Static, so every PreferenceStore shares one queue; mergeItem creates it on first use.
     */
    private static ArrayList<EventItem> eventQueue;
    private String sessionId;
    private String appId;
    private final Context context;

    public Context getContext() {
        return context;
    }

    /**
     * A null context throws IllegalArgumentException; mode 0 is Context.MODE_PRIVATE.
     */
    public PreferenceStore(Context context) {
        super();
        if (context != null) {
            this.context = context;
            this.preferences = context.getSharedPreferences("Dorrarex_STORE", 0);
            return;
        }

        throw new IllegalArgumentException("must provide valid context");
    }

    public void addEvent(AnalyticsEvent event) {
        if (this.events == null) {
            this.events = new ArrayList<>();
        }

        this.events.add(event);
    }

    public void setDeviceId(String deviceId) {
        this.setPreference("DeviceID", deviceId);
    }

    public String getDeviceId() {
        return this.getPreference("DeviceID");
    }

    public void setMacAddress(String macAddress) {
        this.setPreference("mac", macAddress);
    }

    public String getMacAddress() {
        return this.getPreference("mac");
    }

    public void setAndroidId(String androidId) {
        this.setPreference("AndroidID", androidId);
    }

    public String getAndroidId() {
        return this.getPreference("AndroidID");
    }

    /**
     * events stays null until addEvent or a successful loadEvents sets it.
     */
    public void clearEvents() {
        if (this.events.size() > 0) {
            this.events.clear();
        }
    }

    public ArrayList<AnalyticsEvent> getEvents() {
        return this.events;
    }

    /**
     * Replaces events only when the file holds a non-empty list; otherwise it returns false and
     * keeps the current events.
     */
    public boolean loadEvents() {
        String cachePath = FileUtils.getCachePath(getContext());
        if (cachePath == null) {
            return false;
        }

        String filename = cachePath + "/" + "eventLists";
        File file = new File(filename);
        if (!file.exists()) {
            return false;
        }

        ArrayList<AnalyticsEvent> eventsTmp = (ArrayList<AnalyticsEvent>) FileUtils.readObject(filename);
        if (eventsTmp != null && eventsTmp.size() > 0) {
            events = eventsTmp;
            return true;
        }

        return false;
    }

    /**
     * When events is null the old file is removed, because writeObject deletes the file first and
     * then skips a null object.
     */
    public void saveEvents() {
        String cachePath = FileUtils.getCachePath(getContext());
        if (cachePath != null) {
            String filename = cachePath + "/" + "eventLists";
            FileUtils.writeObject(filename, events);
            LogUtil.debug("Dorrarex", "saveEvents: ");
        }
    }

    public void setAppId(String appId_) {
        appId = appId_;
    }

    public String getAppId() {
        return appId;
    }

    public void setSessionId(String sessionId_) {
        sessionId = sessionId_;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The first queued item with an equal key, ignoring case, takes in the new params and
     * timestamp and keeps its place, so two items keyed "play" leave one entry. A null item or key
     * is appended. The copy holds the same objects, so the merge changes the queued item.
     */
    public synchronized void mergeItem(EventItem newItem) {
        boolean found = false;
        if (PreferenceStore.eventQueue == null) {
            PreferenceStore.eventQueue = new ArrayList<>();
        }

        CopyOnWriteArrayList<EventItem> items = new CopyOnWriteArrayList(PreferenceStore.eventQueue);
        Iterator<EventItem> it = items.iterator();

        while (it.hasNext()) {
            EventItem item = it.next();
            if ((newItem != null) && (newItem.getKey() != null) && (item.getKey() != null) && (newItem.getKey().equalsIgnoreCase(item.getKey()))) {
                try {
                    item.mergeParams(newItem.getParams());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                item.setTimestamp(newItem.getTimestamp());
                found = true;
                break;
            }
        }

        if (!found) {
            PreferenceStore.eventQueue.add(newItem);
        }
    }

    /**
     * The queue must not be empty: it is null before any mergeItem, and get(0) on an empty list
     * throws IndexOutOfBoundsException.
     */
    public synchronized EventItem pollItem() {
        EventItem first = PreferenceStore.eventQueue.get(0);
        PreferenceStore.eventQueue.remove(0);
        return first;
    }

    public synchronized String getPreference(String key) {
        return this.preferences.getString(key, null);
    }

    /**
     * A null value removes the key instead of storing null; apply writes to disk asynchronously.
     */
    public synchronized void setPreference(String key, String value) {
        if (value == null) {
            this.preferences.edit().remove(key).apply();
        } else {
            this.preferences.edit().putString(key, value).apply();
        }
    }
}
