/*
 * Holds the client configuration sent by the server in one process-wide instance, returned by
 * getInstance. Defaults come from field initializers and the constructor. loadFromJson then
 * overwrites only the fields whose keys are present. The getters return the stored values, except
 * that zero update and preload intervals are replaced by fixed defaults. Most setters are private,
 * and only a few settings, such as showClose, playInterval, clientSleep, osaWaitTime and the
 * tracking flags, can also be set directly.
 */
package com.dorrarex.SDK;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfig implements Serializable {

    /**
     * Created when the class is initialized. Being static, it is not part of serialized state. The
     * constructor is public, so other instances can exist alongside this one.
     */
    private static final SdkConfig instance = new SdkConfig();
    /**
     * Becomes true only after loadFromJson reads every present key without a JSONException, and
     * false when one is thrown.
     */
    private boolean configLoaded;
    /**
     * Used until the server sends showClose.
     */
    private int showClose = 5;
    /**
     * Used until the server sends playInterval.
     */
    private int playInterval = 30;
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
    private int clientReqTimeout;
    private int trackingRetryTimes;
    private String requestId;
    private int trackingInterval;
    private String sdkVer;
    private int preloadNetworkStatus;
    private int loadvideoNetworkStatus;
    private int clientSleep;
    private String appId;
    private float osaWaitTime;
    private boolean enableTracking;
    private boolean enableApmTracking;

    public boolean getEnableTracking() {
        return enableTracking;
    }

    public void setEnableTracking(boolean enableTracking) {
        this.enableTracking = enableTracking;
    }

    public void setEnableApmTracking(boolean enableApmTracking) {
        this.enableApmTracking = enableApmTracking;
    }

    public float getOsaWaitTime() {
        return osaWaitTime;
    }

    public void setOsaWaitTime(float osaWaitTime) {
        this.osaWaitTime = osaWaitTime;
    }

    public float getOsaMaxWaitTime() {
        return osaMaxWaitTime;
    }

    /**
     * Assigned only in the constructor, so it stays 5; osaWaitTime, by contrast, can be replaced
     * by the server or by setOsaWaitTime.
     */
    private float osaMaxWaitTime;

    public int getShowClose() {
        return showClose;
    }

    public void setShowClose(int showClose) {
        this.showClose = showClose;
    }

    public int getPlayInterval() {
        return playInterval;
    }

    public void setPlayInterval(int playInterval) {
        this.playInterval = playInterval;
    }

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

    /**
     * A stored 0, from either no updateInterval key or an explicit 0, gives 1800 (30 * 60). Any
     * other value, including a negative one, is returned unchanged.
     */
    public int getUpdateInterval() {
        if (this.updateInterval == 0)
            return 30 * 60;
        return this.updateInterval;
    }

    private void setResolution(String resolution) {
        this.resolution = resolution;
    }

    private void setPreloadInterval(int preloadInterval) {
        this.preloadInterval = preloadInterval;
    }

    /**
     * Same rule with 600 (10 * 60): preloadInterval 0 gives 600, and 300 gives 300.
     */
    public int getPreloadInterval() {
        if (this.preloadInterval == 0)
            return 10 * 60;
        return this.preloadInterval;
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

    /**
     * No fallback here: without a preloadRetryTimes key this stays 0, unlike the interval getters.
     */
    public int getPreloadRetryTimes() {
        return preloadRetryTimes;
    }

    private void setIfRequestParamsValidated(boolean ifRequestParamsValidated) {
        this.ifRequestParamsValidated = ifRequestParamsValidated;
    }

    private void setLoadvideoRetryTimes(int loadvideoRetryTimes) {
        this.loadvideoRetryTimes = loadvideoRetryTimes;
    }

    public int getLoadvideoRetryTimes() {
        return this.loadvideoRetryTimes;
    }

    private void setUpdateNetworkStatus(int updateNetworkStatus) {
        this.updateNetworkStatus = updateNetworkStatus;
    }

    public int getUpdateNetworkStatus() {
        return this.updateNetworkStatus;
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

    public int getClientReqRetryTimes() {
        return this.clientReqRetryTimes;
    }

    private void setMessage(String message) {
        this.message = message;
    }

    private void setClientReqTimeout(int clientReqTimeout) {
        this.clientReqTimeout = clientReqTimeout;
    }

    public int getClientReqTimeout() {
        return this.clientReqTimeout;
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

    public int getPreloadNetworkStatus() {
        return this.preloadNetworkStatus;
    }

    private void setLoadvideoNetworkStatus(int loadvideoNetworkStatus) {
        this.loadvideoNetworkStatus = loadvideoNetworkStatus;
    }

    public void setClientSleep(int clientSleep) {
        this.clientSleep = clientSleep;
    }

    public int getClientSleep() {
        return clientSleep;
    }

    private void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Sets clientSleep and both OSA wait times. The showClose and playInterval defaults come from
     * their field initializers, which run before this body.
     */
    public SdkConfig() {
        this.clientSleep = 0;
        this.osaWaitTime = 2;
        this.osaMaxWaitTime = 5;
    }

    /**
     * Applies keys in a fixed order, each only if present, so a partial object updates just those
     * fields and leaves every other value, including earlier server values, as it was. Returns
     * false for null input or a JSONException, and true otherwise.
     */
    public boolean loadFromJson(JSONObject jsonObject)  {
        try {
            // A null object returns before configLoaded is touched, so the flag from a previous
            // load is kept.
            if (jsonObject == null)
                return false;

            // Key names are case-sensitive, and some differ from the field names, such as
            // bundleID, androidID, requestID, appID and enableAPMTracking.
            if(jsonObject.has("preloadMaxNum"))
                setPreloadMaxNum(jsonObject.getInt("preloadMaxNum"));

            if(jsonObject.has("model"))
                setModel(jsonObject.getString("model"));

            if(jsonObject.has("osVer"))
                setOsVer(jsonObject.getString("osVer"));

            if(jsonObject.has("updateInterval"))
                setUpdateInterval(jsonObject.getInt("updateInterval"));

            if(jsonObject.has("resolution"))
                setResolution(jsonObject.getString("resolution"));

            if(jsonObject.has("preloadInterval"))
                setPreloadInterval(jsonObject.getInt("preloadInterval"));

            if(jsonObject.has("trackingNetworkStatus"))
                setTrackingNetworkStatus(jsonObject.getInt("trackingNetworkStatus"));

            if(jsonObject.has("network"))
                setNetwork(jsonObject.getInt("network"));

            if(jsonObject.has("preloadRetryTimes"))
                setPreloadRetryTimes(jsonObject.getInt("preloadRetryTimes"));

            if(jsonObject.has("ifRequestParamsValidated"))
                setIfRequestParamsValidated(jsonObject.getBoolean("ifRequestParamsValidated"));

            if(jsonObject.has("loadvideoRetryTimes"))
                setLoadvideoRetryTimes(jsonObject.getInt("loadvideoRetryTimes"));

            if(jsonObject.has("updateNetworkStatus"))
                setUpdateNetworkStatus(jsonObject.getInt("updateNetworkStatus"));

            if(jsonObject.has("preloadSwitch"))
                setPreloadSwitch(jsonObject.getInt("preloadSwitch"));

            if(jsonObject.has("bundleID"))
                setBundleId(jsonObject.getString("bundleID"));

            if(jsonObject.has("preloadMaxSize"))
                setPreloadMaxSize(jsonObject.getInt("preloadMaxSize"));

            if(jsonObject.has("loadvideoInterval"))
                setLoadvideoInterval(jsonObject.getInt("loadvideoInterval"));

            if(jsonObject.has("platform"))
                setPlatform(jsonObject.getString("platform"));

            if(jsonObject.has("status"))
                setStatus(jsonObject.getString("status"));

            if(jsonObject.has("imei"))
                setImei(jsonObject.getString("imei"));

            if(jsonObject.has("androidID"))
                setAndroidId(jsonObject.getString("androidID"));

            if(jsonObject.has("clientConfigVer"))
                setClientConfigVer(jsonObject.getString("clientConfigVer"));

            if(jsonObject.has("clientExceptionReport"))
                setClientExceptionReport(jsonObject.getInt("clientExceptionReport"));

            if(jsonObject.has("clientReqRetryTimes"))
                setClientReqRetryTimes(jsonObject.getInt("clientReqRetryTimes"));

            if(jsonObject.has("message"))
                setMessage(jsonObject.getString("message"));

            if(jsonObject.has("clientReqTimeout"))
                setClientReqTimeout(jsonObject.getInt("clientReqTimeout"));

            if(jsonObject.has("trackingRetryTimes"))
                setTrackingRetryTimes(jsonObject.getInt("trackingRetryTimes"));

            if(jsonObject.has("requestID"))
                setRequestId(jsonObject.getString("requestID"));

            if(jsonObject.has("trackingInterval"))
                setTrackingInterval(jsonObject.getInt("trackingInterval"));

            if(jsonObject.has("sdkVer"))
                setSdkVer(jsonObject.getString("sdkVer"));

            if(jsonObject.has("preloadNetworkStatus"))
                setPreloadNetworkStatus(jsonObject.getInt("preloadNetworkStatus"));

            if(jsonObject.has("loadvideoNetworkStatus"))
                setLoadvideoNetworkStatus(jsonObject.getInt("loadvideoNetworkStatus"));

            if(jsonObject.has("clientSleep"))
                setClientSleep(jsonObject.getInt("clientSleep"));

            if(jsonObject.has("appID"))
                setAppId(jsonObject.getString("appID"));

            // showClose and playInterval replace their defaults of 5 and 30 only when the server
            // sends them.
            if(jsonObject.has("showClose"))
                setShowClose(jsonObject.getInt("showClose"));

            if(jsonObject.has("playInterval"))
                setPlayInterval(jsonObject.getInt("playInterval"));

            // The value is read as a number, so a fractional value such as 2.5 is kept.
            if(jsonObject.has("osaWaitTime"))
                setOsaWaitTime((float) jsonObject.getDouble("osaWaitTime"));

            if(jsonObject.has("enableTracking"))
                setEnableTracking(jsonObject.getBoolean("enableTracking"));

            if(jsonObject.has("enableAPMTracking"))
                setEnableApmTracking(jsonObject.getBoolean("enableAPMTracking"));



            this.configLoaded  = true;
        }
        catch (JSONException e) {
            // Loading is not all-or-nothing. A wrongly typed value, such as "clientSleep":"x",
            // throws only after every key before it in this order has been applied, and those
            // values stay even though the method returns false.
            this.configLoaded  = false;
            e.printStackTrace();
            return false;

        }
        return true;
    }

    /**
     * Every caller shares this one mutable instance, so a loadFromJson through any holder is seen
     * by all of them.
     */
    public static SdkConfig getInstance() {
        return instance;
    }
}
