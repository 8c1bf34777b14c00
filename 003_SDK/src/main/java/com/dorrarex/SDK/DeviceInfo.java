/*
 * Mutable holder of device and app values that the host can set to override detected ones;
 * ApiClient reads each getter and falls back to its own lookup when the getter returns null.
 * Setters are synchronized on the instance, while getters read fields without locking.
 */
package com.dorrarex.SDK;

import org.json.JSONObject;

/**
 * A field left unset keeps its null default, which tells ApiClient to detect that value itself.
 */
public class DeviceInfo {
	private String platform;
	private String osVersion;
	private String imei;
	/**
	 * Kept as a JSONObject, so ApiClient puts it into the request as a nested object rather than
	 * as text.
	 */
	private JSONObject cellInfo;
	private String imsi;
	private String mac;
	private String udid;
	private String androidId;
	private String model;
	private String resolution;
	/**
	 * Stored by setPriority; no getter here returns it, so ApiClient never sends it.
	 */
	private int priority;
	/**
	 * A Number rather than a String; ApiClient puts it into the request as-is, and null means the
	 * network type is detected instead.
	 */
	private Number network;
	private String operator;
	private String appName;
	private String bundleId;
	private String appVersion;
	private String appId;

	public String getPlatform() {
		return platform;
	}

	public synchronized void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public synchronized void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getImei() {
		return imei;
	}

	public synchronized void setImei(String imei) {
		this.imei = imei;
	}

	public JSONObject getCellInfo() {
		return cellInfo;
	}

	public synchronized void setCellInfo(JSONObject cellInfo) {
		this.cellInfo = cellInfo;
	}

	public String getImsi() {
		return imsi;
	}

	public synchronized void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getMac() {
		return mac;
	}

	public synchronized void setMac(String mac) {
		this.mac = mac;
	}

	public String getUdid() {
		return udid;
	}

	public synchronized void setUdid(String udid) {
		this.udid = udid;
	}

	public String getAndroidId() {
		return androidId;
	}

	public synchronized void setAndroidId(String androidId) {
		this.androidId = androidId;
	}

	public String getModel() {
		return model;
	}

	public synchronized void setModel(String model) {
		this.model = model;
	}

	public String getResolution() {
		return resolution;
	}

	public synchronized void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public synchronized void setPriority(int priority) {
		this.priority = priority;
	}

	public Number getNetwork() {
		return network;
	}

	public synchronized void setNetwork(Number network) {
		this.network = network;
	}

	public String getOperator() {
		return operator;
	}

	public synchronized void setOperator(String operator) {
		this.operator = operator;
	}

	public String getAppName() {
		return appName;
	}

	public synchronized void setAppName(String appName) {
		this.appName = appName;
	}

	public String getBundleId() {
		return bundleId;
	}

	public synchronized void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public synchronized void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppId() {
		return appId;
	}

	public synchronized void setAppId(String appId) {
		this.appId = appId;
	}
}
