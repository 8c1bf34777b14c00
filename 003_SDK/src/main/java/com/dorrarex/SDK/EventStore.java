/*
 * Holds the SDK's per-process state: in-memory lists of report events and device records, a device
 * token and app key, string settings kept in a private SharedPreferences file, and a queue of
 * outgoing requests. Events can be written to a file in the app cache directory and read back
 * through SdkUtils object serialization, so saveEvents followed later by loadEvents restores the
 * list. Requests enter through enqueueRequest, which folds a request into any queued one with the
 * same endpoint, and leave through pollRequest. Preference access and lazy queue creation are
 * synchronized on the instance, while the event and record lists are plain ArrayLists created on
 * first add.
 */
package com.dorrarex.SDK;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;

public class EventStore {
    private final Context context;
    private ArrayList<EventReportData> events;
    private ArrayList<AdEvent> deviceRecords;
    private String deviceToken;
    private String appKey;
    private final SharedPreferences preferences;
    /**
     * Creates the queue on first use; because the method is synchronized, concurrent first callers
     * share one instance.
     */
    private  synchronized BlockingQueue<AdRequest> getRequestQueue(){
        if (this.requestQueue == null){
            this.requestQueue =new LinkedBlockingQueue<AdRequest>();
        }
        return this.requestQueue;
    }
    private BlockingQueue<AdRequest> requestQueue;

    public Context getContext() {
        return context;
    }

    /**
     * Keeps only the application context, and opens the preferences file once here in private
     * mode; a null activity throws IllegalArgumentException.
     */
    public EventStore(Activity context)
    {
        if(context == null)
            throw  new  IllegalArgumentException("must provide valid context");
        this.context = context.getApplicationContext();
        preferences  = context.getSharedPreferences("Dorrarex_STORE", Context.MODE_PRIVATE);
    }

    /**
     * Returns a new list holding a new AdEvent built from each record's fields, so adding to or
     * removing from the returned list does not change the stored records; the list is empty, never
     * null, when nothing has been added.
     */
    public ArrayList<AdEvent> getDeviceRecords(){
        ArrayList<AdEvent> copyResult = new ArrayList<AdEvent>();

        if(deviceRecords != null) {
                for (AdEvent res : deviceRecords) {
                    copyResult.add(new AdEvent(res.getCampaignId(), res.getCreativeId(),
                            res.getEventId(),res.getEventTime(), res.getEventType(), res.getActionResult(),
                            res.getPlayId()));
                }
        }
        return  copyResult;
    }
    public void clearDeviceRecords()
    {
        if(deviceRecords != null && deviceRecords.size() > 0) {
            deviceRecords.clear();
        }
    }
    public void addDeviceRecord(AdEvent record){
        if(deviceRecords == null)
        {
            deviceRecords = new ArrayList<>();
        }
        deviceRecords.add(record);
    }

    public void addEvent(EventReportData data){
        if(events == null)
        {
            events = new ArrayList<>();
        }
        events.add(data);
    }

    public void setDeviceId(String deviceId){
        putPreference("DeviceID", deviceId );
    }
    public String getDeviceId(){
        return getPreference("DeviceID");
    }
    public  void  setAndroidId(String androidId){
        putPreference("AndroidID",androidId);
    }

    public String getAndroidId(){
        return getPreference("AndroidID");
    }
    public void clearEvents(){
         if( events != null && events.size() > 0){
             events.clear();
         }
    }

    /**
     * Returns the stored list itself, or null before any event has been added or loaded.
     */
    public ArrayList<EventReportData> getEvents(){
        return events;
    }

    /**
     * Returns true and replaces the in-memory list only when the file holds a non-empty list; a
     * missing, unreadable or empty file leaves the current events unchanged.
     */
    public boolean loadEvents() {
        String tmpConfigDoc = SdkUtils.getCacheDirPath(getContext());
        if (tmpConfigDoc == null) {
            return false;
        }
        String configDoc = tmpConfigDoc + "/eventLists";
        File file = new File(configDoc);
        if (!file.exists()) {
            return false;
        }
        ArrayList<EventReportData> _events = (ArrayList<EventReportData>) SdkUtils.readObject(configDoc);

        if(_events != null && _events.size() > 0) {
            events = _events;
            return  true;
        }
        return false;
    }

    /**
     * SdkUtils.writeObject deletes any old file first, so saving while events is null leaves no
     * file, and the next loadEvents returns false.
     */
    public void saveEvents(){
        String tmpConfigDoc = SdkUtils.getCacheDirPath(getContext());
        if (tmpConfigDoc == null) {
            return;
        }
        SdkUtils.writeObject(tmpConfigDoc + "/eventLists",events);

        Logger.debug("Dorrarex", "saveEvents: ");
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setAppKey(String key) {
        this.appKey = key;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * Returns true when the queue already holds a request for the same endpoint. The caller then does
     * not enqueue it a second time.
     */
    private boolean mergeRequest(AdRequest  request) {
        Iterator<AdRequest> iter = getRequestQueue().iterator();
        if (iter != null) {
            while (iter.hasNext()) {
                 AdRequest item = iter.next();
                // When a request for the same endpoint already waits in the queue, that entry
                // takes the new request's JSON payload and callback, and the new object itself is
                // never queued. A payload that fails to parse is logged, but the callback is still
                // replaced and the merge still counts.
                if(item != null && item.getEndpoint().equals(request.getEndpoint())){
                    try {
                        item.loadPayload(request.toJsonString());
                    } catch (JSONException e) {
                        Logger.errorWithThrowable("Dorrarex", "mergeRequest: ", e);
                    }
                    item.setCallback(request.getCallback());
                    return  true;
                }
            }
        }
       return  false;
    }

    /**
     * A null request or a null endpoint is logged and dropped. The queue is an unbounded
     * LinkedBlockingQueue, so put does not block on capacity.
     */
    public void enqueueRequest(AdRequest request) {
        if(request == null )
        {
            Logger.debug("Dorrarex", "request is null.");
            return;
        }
        if(request.getEndpoint() == null){
            Logger.debug("Dorrarex", "url  is null.");
            return;
        }
        try {
            if(mergeRequest(request))
            {
                return;
            }
            getRequestQueue().put(request);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Non-blocking: returns null when the queue is empty.
     */
    public  AdRequest pollRequest(){
        return  getRequestQueue().poll();
    }

    public synchronized String getPreference(String key) {
        return preferences.getString(key, null);
    }

    /**
     * A null value removes the key; apply writes asynchronously, while commitPreference below
     * writes synchronously and returns whether the write succeeded.
     */
    public synchronized void putPreference(String key, String value) {
        if (value == null) {
            this.preferences.edit().remove(key).apply();
        } else {
            this.preferences.edit().putString(key, value).apply();
        }
    }

    public synchronized boolean commitPreference(String key, String value) {
        if (value == null) {
            return this.preferences.edit().remove(key).commit();
        } else {
            return this.preferences.edit().putString(key, value).commit();
        }
    }
}
