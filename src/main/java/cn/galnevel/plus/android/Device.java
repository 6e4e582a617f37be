/*
 * Eager singleton that reports device and operating-system details as freshly built value objects
 * filled with fixed strings.
 */
package cn.galnevel.plus.android;

public class Device {
	private static Device ourInstance = new Device();

	public static Device getInstance() {
		return ourInstance;
	}

	private Device() {
	}

	/**
	 * 获取设备ID等相关信息
	 */
	public DeviceInfo getDeviceInfo() {
		// Each call builds a new object, so callers may change its fields without affecting later
		// calls.
		DeviceInfo info = new DeviceInfo();
		info.imei = "1 A";
		info.imsi = "22 B";
		info.model = "333 C";
		info.uuid = "4444 D";
		return info;
	}

	/**
	 * 获取操作系统相关信息
	 */
	public OSInfo getOSInfo() {
		OSInfo osinfo = new OSInfo();
		osinfo.name="Android";
		osinfo.version="4.4.4";
		osinfo.lang="zh";
		osinfo.vendor="Google";
		osinfo.network="WiFi";

		return osinfo;
	}

	/**
	 * Inner, non-static class, so each instance keeps a reference to the Device that created it.
	 */
	public class DeviceInfo {
		protected String imei;
		protected String imsi;
		protected String model;
		protected String uuid;
	}

	public class OSInfo {
		protected String name;
		protected String version;
		protected String lang;
		protected String vendor;
		protected String network;
	}


}
