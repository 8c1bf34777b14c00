/*
 * Gives the whole process one DeviceInfo: the manager is created by the lazy holder idiom, and
 * DeviceInfo is created on the first getDeviceInfo call under the lock, with the same instance
 * returned afterwards.
 */
package com.dorrarex.SDK;

public class DeviceInfoManager {

	private DeviceInfo deviceInfo = null;

	private DeviceInfoManager() {
	}

	public final static DeviceInfoManager getInstance() {
		return InstanceHolder.instance;
	}

	public synchronized DeviceInfo getDeviceInfo() {
		if (deviceInfo == null) {
			deviceInfo = new DeviceInfo();
		}
		return deviceInfo;
	}

	private static class InstanceHolder {
		private final static DeviceInfoManager instance = new DeviceInfoManager();
	}

}
