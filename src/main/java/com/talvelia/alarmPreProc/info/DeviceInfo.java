/*
 * Holds one device's ids, names, type and ip through plain accessors, and derives a string key
 * from its ip and platform name.
 */
package com.talvelia.alarmPreProc.info;

/*
 * Data type, which saves device info data
 */
public class DeviceInfo {

	private int deviceId;

	private String deviceName;

	private int deviceType;

	private int platformId;

	private int roomId;

	private String ip;

	private String roomName;

	private String platformName;

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public int getDeviceId() {
		return this.deviceId;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return this.deviceName;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getDeviceType() {
		return this.deviceType;
	}

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

	public int getPlatformId() {
		return this.platformId;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}

	public int getRoomId() {
		return this.roomId;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getIp() {
		return this.ip;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public String getRoomName() {
		return this.roomName;
	}

	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}

	public String getPlatformName() {
		return this.platformName;
	}

	/**
	 * Joins ip and platform name with "||", e.g. ip "ipA" and platform "platB" give "ipA||platB";
	 * a null field appears as the text "null". AlarmLoader looks devices up in deviceMap with an
	 * alarm's own toHashKey, so the two must build keys alike.
	 */
	public String toHashKey() {
		// Transform ip and platform name into hash key
		StringBuffer sb = new StringBuffer();
		sb.append(this.getIp()).append("||").append(this.getPlatformName());
		return sb.toString();
	}
}
