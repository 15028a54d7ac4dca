/*
 * Holds one filter rule's room, platform, device, device type, object type and keywords as plain
 * fields with accessors and no checks.
 */
package com.talvelia.alarmPreProc.info;

/*
 * Data type, which saves the filter rule
 */
public class FilterRule {
	
	private int roomId;
	
	private int platformId;
	
	/**
	 * Kept as a String while DeviceInfo stores its device id as an int, so comparing the two needs
	 * a conversion.
	 */
	private String deviceId;
	
	private int deviceType;
	
	private String objectType;
	
	private String keywords;

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}

	public int getRoomId() {
		return this.roomId;
	}

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

	public int getPlatformId() {
		return this.platformId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getDeviceType() {
		return this.deviceType;
	}

	public void setObjectType(String objectType){
		this.objectType = objectType;
	}

	public String getObjectType() {
		return this.objectType;
	}
	
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getKeywords() {
		return this.keywords;
	}
}
