/*
 * Holds one exposure record's values (strings, JSON objects, a Number and some int, long and
 * boolean fields) behind getters and setters with no checks or conversion. Many setters are
 * synchronized on the record. This orders them against each other but not against the getters or
 * the unsynchronized setters, such as setStatus, setEnabled, setReason, setType, setTrackingId and
 * setExtra. startTime is a public field with a getter and no setter, so callers assign it
 * directly.
 */
package com.dorrarex.SDK;

import org.json.JSONObject;

public class ExposeRecord {

    private String reason;

    private String trackingId;

    /**
     * Stays 0 until a caller assigns it; getStartTime reads this same field.
     */
    public long startTime;

    private String title;

    private JSONObject extras;

    private String url;

    private JSONObject payload;

    private String sourceId;

    private String type;

    private String extra;

    private Number value;

    private int priority;

    /**
     * Starts at -1, so getStatus returns -1 for a record whose status was never set.
     */
    private int status = -1;

    private String adId;

    private String channel;

    private String sessionId;

    private String coverUrl;

    private String actionUrl;

    private String deviceId;

    private boolean enabled = false;

    public synchronized void setAdId(String id){
        this.adId = id;
    }

    public String getTitle(){
        return this.title;
    }

    public synchronized void setTitle(String title){
        this.title = title;
    }

    public JSONObject getExtras(){
        return this.extras;
    }

    /**
     * Stores the caller's JSONObject reference, so later changes the caller makes to that object
     * show through getExtras. setPayload behaves the same way.
     */
    public synchronized void setExtras(JSONObject extras){
        this.extras = extras;
    }

    public long getStartTime(){
        return this.startTime;
    }

    public String getUrl(){
        return this.url;
    }

    public synchronized void setUrl(String url){
        this.url = url;
    }

    public String getCoverUrl(){
        return this.coverUrl;
    }

    public synchronized void setCoverUrl(String coverUrl){
        this.coverUrl = coverUrl;
    }

    public JSONObject getPayload(){
        return this.payload;
    }

    public synchronized void setPayload(JSONObject payload){
        this.payload = payload;
    }

    public synchronized void setPriority(int priority){
        this.priority = priority;
    }

    public Number getValue(){
        return this.value;
    }

    public synchronized void setValue(Number value){
        this.value = value;
    }

    public String getDeviceId(){
        return this.deviceId;
    }

    public synchronized void setDeviceId(String deviceId){
        this.deviceId = deviceId;
    }

    public String getSessionId(){
        return this.sessionId;
    }

    public synchronized void setSessionId(String sessionId){
        this.sessionId = sessionId;
    }

    public String getChannel(){
        return this.channel;
    }

    public synchronized void setChannel(String channel){
        this.channel = channel;
    }

    public String getSourceId(){
        return this.sourceId;
    }

    public synchronized void setSourceId(String sourceId){
        this.sourceId = sourceId;
    }

    public String getActionUrl(){
        return this.actionUrl;
    }

    public synchronized void setActionUrl(String actionUrl){
        this.actionUrl = actionUrl;
    }

    public void setEnabled(boolean enabled){
        this.enabled  = enabled;
    }

    public int getStatus(){
        return this.status;
    }

    public void setStatus(int status){
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
