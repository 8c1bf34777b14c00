/*
 * Holds the client settings that arrive from the server as JSON, in one shared instance reached
 * through getInstance. parseJson copies each recognised key into a private field through a private
 * setter, so it is the only writer of these fields. A key missing from the JSON leaves its field
 * as it was, so repeated calls layer new values over old ones. Only getUpdateInterval and
 * getPreloadInterval expose values, and both substitute 600 when the stored value is zero.
 */
package com.dorrarex.SDK;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields hold Java defaults (0, false, null) until parseJson sets them; Serializable lets the
 * whole object, including the parsed flag, be written out as one.
 */
class RemoteConfig implements Serializable{
    private int preloadMaxNum;
    private String model;
    private String osVer;
    private int updateInterval;
    private String resolution;
    private int preloadInterval;
    private int trackingNetworkStatus;
    private int network;
    private int preloadRetryTimes;
    private boolean ifRequestParamsValidated;
    private int loadvideoRetryTimes;
    private int updateNetworkStatus;
    private int preloadSwitch;
    private String bundleId;
    private int preloadMaxSize;
    private int loadvideoInterval;
    private String platform;
    private String status;
    private String imei;
    private String androidId;
    private String clientConfigVer;
    private int clientExceptionReport;
    private int clientReqRetryTimes;
    private String message;
    private int preloadTimeout;
    private int clientReqTimeout;
    private int trackingRetryTimes;
    private String requestId;
    private int trackingInterval;
    private String sdkVer;
    private int preloadNetworkStatus;
    private int loadvideoNetworkStatus;
    private int clientSleep;
    private String appId;
    /**
     * Set true when parseJson reaches its end and false when a JSONException stops it; a null
     * argument returns before touching it.
     */
    private boolean parsed;

    /**
     * The setters do no range or sanity checks, so values are stored exactly as read from the
     * JSON.
     */
    private void setPreloadMaxNum(int preloadMaxNum) {
        this.preloadMaxNum = preloadMaxNum;
    }


    private void setModel(String model) {
        this.model = model;
    }


    private void setOsVer(String osVer) {
        this.osVer = osVer;
    }


    private void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
    }
    public int getUpdateInterval(){
        // Zero doubles as "not received": a missing key or an explicit 0 from the server both give
        // 600 (60*10), while any other value, even a negative one, is returned unchanged. For
        // example, a stored 30 returns 30 and a stored 0 returns 600.
        if(updateInterval==0){//没有获取到的话，使用默认值
            return 60*10;
        }
        return updateInterval;
    }


    private void setResolution(String resolution) {
        this.resolution = resolution;
    }


    private void setPreloadInterval(int preloadInterval) {
        this.preloadInterval = preloadInterval;
    }
    public int getPreloadInterval(){
        // Same defaulting as getUpdateInterval: a stored 0 reads as 600, and any other value
        // passes through.
        if(preloadInterval==0){//没有获取到的话，使用默认值
            return 60*10;
        }
        return preloadInterval;
    }

    private void setTrackingNetworkStatus(int trackingNetworkStatus) {
        this.trackingNetworkStatus = trackingNetworkStatus;
    }


    private void setNetwork(int network) {
        this.network = network;
    }


    private void setPreloadRetryTimes(int preloadRetryTimes) {
        this.preloadRetryTimes = preloadRetryTimes;
    }


    private void setIfRequestParamsValidated(boolean ifRequestParamsValidated) {
        this.ifRequestParamsValidated = ifRequestParamsValidated;
    }


    private void setLoadvideoRetryTimes(int loadvideoRetryTimes) {
        this.loadvideoRetryTimes = loadvideoRetryTimes;
    }


    private void setUpdateNetworkStatus(int updateNetworkStatus) {
        this.updateNetworkStatus = updateNetworkStatus;
    }


    private void setPreloadSwitch(int preloadSwitch) {
        this.preloadSwitch = preloadSwitch;
    }


    private void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }


    private void setPreloadMaxSize(int preloadMaxSize) {
        this.preloadMaxSize = preloadMaxSize;
    }


    private void setLoadvideoInterval(int loadvideoInterval) {
        this.loadvideoInterval = loadvideoInterval;
    }


    private void setPlatform(String platform) {
        this.platform = platform;
    }


    private void setStatus(String status) {
        this.status = status;
    }


    private void setImei(String imei) {
        this.imei = imei;
    }


    private void setAndroidId(String androidId) {
        this.androidId = androidId;
    }


    private void setClientConfigVer(String clientConfigVer) {
        this.clientConfigVer = clientConfigVer;
    }


    private void setClientExceptionReport(int clientExceptionReport) {
        this.clientExceptionReport = clientExceptionReport;
    }


    private void setClientReqRetryTimes(int clientReqRetryTimes) {
        this.clientReqRetryTimes = clientReqRetryTimes;
    }


    private void setMessage(String message) {
        this.message = message;
    }


    private void setPreloadTimeout(int preloadTimeout) {
        this.preloadTimeout = preloadTimeout;
    }


    private void setClientReqTimeout(int clientReqTimeout) {
        this.clientReqTimeout = clientReqTimeout;
    }


    private void setTrackingRetryTimes(int trackingRetryTimes) {
        this.trackingRetryTimes = trackingRetryTimes;
    }


    private void setRequestId(String requestId) {
        this.requestId = requestId;
    }


    private void setTrackingInterval(int trackingInterval) {
        this.trackingInterval = trackingInterval;
    }


    private void setSdkVer(String sdkVer) {
        this.sdkVer = sdkVer;
    }


    private void setPreloadNetworkStatus(int preloadNetworkStatus) {
        this.preloadNetworkStatus = preloadNetworkStatus;
    }


    private void setLoadvideoNetworkStatus(int loadvideoNetworkStatus) {
        this.loadvideoNetworkStatus = loadvideoNetworkStatus;
    }


    private void setClientSleep(int clientSleep) {
        this.clientSleep = clientSleep;
    }


    private void setAppId(String appId) {
        this.appId = appId;
    }

    //单例模式
    private static final RemoteConfig instance = new RemoteConfig();

    /**
     * Returns true only after every present key has been read without error. Keys are handled one
     * at a time in a fixed order, each guarded by has() before its typed getter, so absent keys
     * are skipped rather than causing a failure.
     */
    public boolean parseJson(JSONObject jso){
        try {
            // A null object returns false and leaves both the fields and parsed untouched.
            if(jso==null){
                return false;
            }
            // getInt and getString throw JSONException when the value cannot be read as that type,
            // for example "preloadMaxNum":"many"; control then jumps to the catch with the earlier
            // keys already applied and the later ones never read.
            if(jso.has("preloadMaxNum")){
                setPreloadMaxNum(jso.getInt("preloadMaxNum"));
            }
            if(jso.has("model")){
                setModel(jso.getString("model"));
            }
            if(jso.has("osVer")){
                setOsVer(jso.getString("osVer"));
            }
            if(jso.has("updateInterval")){
                setUpdateInterval(jso.getInt("updateInterval"));
            }
            if(jso.has("resolution")){
                setResolution(jso.getString("resolution"));
            }
            if(jso.has("preloadInterval")){
                setPreloadInterval(jso.getInt("preloadInterval"));
            }
            if(jso.has("trackingNetworkStatus")){
                setTrackingNetworkStatus(jso.getInt("trackingNetworkStatus"));
            }
            if(jso.has("network")){
                setNetwork(jso.getInt("network"));
            }
            if(jso.has("preloadRetryTimes")){
                setPreloadRetryTimes(jso.getInt("preloadRetryTimes"));
            }
            // Read with getBoolean, so the value must be a JSON boolean or a string such as
            // "true"; a number like 1 throws.
            if(jso.has("ifRequestParamsValidated")){
                setIfRequestParamsValidated(jso.getBoolean("ifRequestParamsValidated"));
            }
            if(jso.has("loadvideoRetryTimes")){
                setLoadvideoRetryTimes(jso.getInt("loadvideoRetryTimes"));
            }
            if(jso.has("updateNetworkStatus")){
                setUpdateNetworkStatus(jso.getInt("updateNetworkStatus"));
            }
            if(jso.has("preloadSwitch")){
                setPreloadSwitch(jso.getInt("preloadSwitch"));
            }
            // The JSON key ends in capitals (bundleID) while the field is bundleId, and the same
            // holds for androidID, requestID and appID, so it is these key strings, not the field
            // names, that must match the server's JSON.
            if(jso.has("bundleID")){
                setBundleId(jso.getString("bundleID"));
            }
            if(jso.has("preloadMaxSize")){
                setPreloadMaxSize(jso.getInt("preloadMaxSize"));
            }
            if(jso.has("loadvideoInterval")){
                setLoadvideoInterval(jso.getInt("loadvideoInterval"));
            }
            if(jso.has("platform")){
                setPlatform(jso.getString("platform"));
            }
            if(jso.has("status")){
                setStatus(jso.getString("status"));
            }
            if(jso.has("imei")){
                setImei(jso.getString("imei"));
            }
            if(jso.has("androidID")){
                setAndroidId(jso.getString("androidID"));
            }
            if(jso.has("clientConfigVer")){
                setClientConfigVer(jso.getString("clientConfigVer"));
            }
            if(jso.has("clientExceptionReport")){
                setClientExceptionReport(jso.getInt("clientExceptionReport"));
            }
            if(jso.has("clientReqRetryTimes")){
                setClientReqRetryTimes(jso.getInt("clientReqRetryTimes"));
            }
            if(jso.has("message")){
                setMessage(jso.getString("message"));
            }
            if(jso.has("preloadTimeout")){
                setPreloadTimeout(jso.getInt("preloadTimeout"));
            }
            if(jso.has("clientReqTimeout")){
                setClientReqTimeout(jso.getInt("clientReqTimeout"));
            }
            if(jso.has("trackingRetryTimes")){
                setTrackingRetryTimes(jso.getInt("trackingRetryTimes"));
            }
            if(jso.has("requestID")){
                setRequestId(jso.getString("requestID"));
            }
            if(jso.has("trackingInterval")){
                setTrackingInterval(jso.getInt("trackingInterval"));
            }
            if(jso.has("sdkVer")){
                setSdkVer(jso.getString("sdkVer"));
            }
            if(jso.has("preloadNetworkStatus")){
                setPreloadNetworkStatus(jso.getInt("preloadNetworkStatus"));
            }
            if(jso.has("loadvideoNetworkStatus")){
                setLoadvideoNetworkStatus(jso.getInt("loadvideoNetworkStatus"));
            }
            if(jso.has("clientSleep")){
                setClientSleep(jso.getInt("clientSleep"));
            }
            if(jso.has("appID")){
                setAppId(jso.getString("appID"));
            }

            // Reached only when every present key was read, so an object containing none of the
            // known keys, such as {}, still returns true.
            parsed=true;
        } catch (JSONException e) {
            parsed=false;
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns the same eagerly created object on every call, so each caller sees the values from
     * the most recent parseJson.
     */
    public static RemoteConfig getInstance(){
        return instance;
    }

}
