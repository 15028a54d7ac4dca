/*
 * Holds one alarm as seventeen string fields and converts it to and from a single delimited text
 * message. toAlarmMsg writes the fields in a fixed order between [START] and [END] markers,
 * separated by ||. toAlarmInfo reads them back by position from that same layout, so the order in
 * the two methods must be changed together. toHashKey builds a lookup key from the IP address and
 * platform only. The fields are plain mutable state, and the setters do no validation.
 */
package com.talvelia.alarmPreProc.info;

import com.talvelia.alarmPreProc.Exception.AlarmInfoException;

public class AlarmInfo {
	
	/**
	 * The [START] marker, the seventeen data fields and the [END] marker; a message that splits
	 * into any other count is rejected.
	 */
	private static final int ALARM_MSG_FIELD_NUM = 19;
	
	/**
	 * Every field starts as null, so calling toAlarmMsg on a fresh object writes null in each
	 * position.
	 */
	private String probeName = null;
	private String identifier = null;
	private String platform = null;
	private String deviceName = null;
	private String deviceType = null;
	private String deviceEnterprise = null;
	private String ipAddress = null;
	private String roomName = null;
	private String objectName = null;
	private String objectType = null;
	private String alarmType = null;
	private String severity = null;
	private String alarmAbstract = null;
	private String alarmTime = null;
	private String cause = null;
	private String advisory = null;
	private String appendix = null;
	
	public AlarmInfo(){
		
	}
		
	//alarmProbeName
	public void setProbeName(String probeName){
		this.probeName = probeName;
	}
	
	public String getProbeName(){
		return this.probeName;
	}
	
	
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier(){
		return this.identifier;
	}
	
	//platform
	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getPlatform(){
		return this.platform;
	}
	
	//deviceName
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName(){
		return this.deviceName;
	}
	


	//deviceType
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceType(){
		return this.deviceType;
	}
	
	//deviceEnterprise
	public void setDeviceEnterprise(String deviceEnterprise) {
		this.deviceEnterprise = deviceEnterprise;
	}
	
	
	public String getDeviceEnterprise(){
		return this.deviceEnterprise;
	}
	//ipAddress
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	
	public String getIpAddress(){
		return this.ipAddress;
	}
	
	//roomName
	public void setRoomName(String roomName){
		this.roomName = roomName;
	}

	
	public String getRoomName(){
		return this.roomName;
	}
	
	
	//objectName
	public void setObjectName(String objectName){
		this.objectName = objectName;
	}

	
	public String getObjectName(){
		return this.objectName;
	}
	
	
	//objectType
	public void setObjectType(String objectType){
		this.objectType = objectType;
	}

	
	public String getObjectType(){
		return this.objectType;
	}
	
	
	//alarmType
	public void setAlarmType(String alarmType){
		this.alarmType = alarmType;
	}

	
	public String getAlarmType(){
		return this.alarmType;
	}
	
	//severity
	public void setSeverity(String severity){
		this.severity = severity;
	}

	
	public String getSeverity(){
		return this.severity;
	}
	
	//alarmAbstract
	public void setAlarmAbstract(String alarmAbstract){
		this.alarmAbstract = alarmAbstract;
	}

	
	public String getAlarmAbstract(){
		return this.alarmAbstract;
	}
	
	
    
	//alarmTime
	public void setAlarmTime(String alarmTime){
		this.alarmTime = alarmTime;
	}

	
	public String getAlarmTime(){
		return this.alarmTime;
	}
	
	//cause
	public void setCause(String cause){
		this.cause = cause;
	}
	
	public String getCause(){
		return this.cause;
	}
	
	//advisory
	public void setAdvisory(String advisory){
		this.advisory = advisory;
	}
	
	public String getAdvisory(){
		return this.advisory;
	}
	
	//appendix
	public void setAppendix(String appendix){
		this.appendix = appendix;
	}
	
	public String getAppendix(){
		return this.appendix;
	}
	
	
	
	/**
	 * StringBuffer appends a null field as the text null, so an unset alarm yields
	 * [START]||null||...||null||[END]. A value that contains || adds extra pieces, and toAlarmInfo
	 * then rejects the message on field count.
	 */
	public String toAlarmMsg() {
		StringBuffer sb = new StringBuffer();
		sb.append("[START]")
		  .append("||").append(getProbeName())
		  .append("||").append(getIdentifier())
		  .append("||").append(getPlatform())
		  .append("||").append(getDeviceName())
		  .append("||").append(getDeviceType())
		  .append("||").append(getDeviceEnterprise())
		  .append("||").append(getIpAddress())
		  .append("||").append(getRoomName())
		  .append("||").append(getObjectName())
		  .append("||").append(getObjectType())
		  .append("||").append(getAlarmType())
		  .append("||").append(getSeverity())
		  .append("||").append(getAlarmAbstract())
		  .append("||").append(getAlarmTime())
		  .append("||").append(getCause())
		  .append("||").append(getAdvisory())
		  .append("||").append(getAppendix())
		.append("||").append("[END]");
		return sb.toString();
	}

	/**
	 * Overwrites this object's fields in place from a message in the toAlarmMsg layout. It checks
	 * emptiness, field count and both markers before any setter runs, so a rejected message leaves
	 * the object unchanged.
	 */
	public void toAlarmInfo(String alarmMsg) throws AlarmInfoException {
		if(alarmMsg == null || alarmMsg.equals("")) {
			throw new AlarmInfoException("Input AlarmMsg is null.");
		}
		
		//split(regex) "||" must change to "\\|\\|"
		String alarmSplit[] = alarmMsg.split("\\|\\|");
		// For example, [START]||a||[END] splits into 3 pieces and is rejected here.
		if(alarmSplit.length != ALARM_MSG_FIELD_NUM) {
			throw new AlarmInfoException("Input AlarmMsg format is not right, fields number mismatch. Receive " + alarmSplit.length + " fields");
		}
		
		if(!alarmSplit[0].equals("[START]")){
			throw new AlarmInfoException("Input AlarmMsg format is not right, doesn't start with [START].");
		}
		
		// Index 18 is the last position, after the 17 data fields.
		if(!alarmSplit[ALARM_MSG_FIELD_NUM - 1].equals("[END]")){
			throw new AlarmInfoException("Input AlarmMsg format is not right, doesn't end with [END].");
		}
		
		setProbeName(alarmSplit[1]);
		setIdentifier(alarmSplit[2]);
		setPlatform(alarmSplit[3]);
		setDeviceName(alarmSplit[4]);
		setDeviceType(alarmSplit[5]);
		// The literal text null, which toAlarmMsg writes for an unset value, becomes an empty
		// string only for deviceEnterprise, cause, advisory and appendix; every other field keeps
		// null as text.
		if(alarmSplit[6].equals("null")) {
        	setDeviceEnterprise("");
        }
        else {
        	setDeviceEnterprise(alarmSplit[6]);
        }
		setIpAddress(alarmSplit[7]);
		setRoomName(alarmSplit[8]);
		setObjectName(alarmSplit[9]);
		setObjectType(alarmSplit[10]);
		setAlarmType(alarmSplit[11]);
		setSeverity(alarmSplit[12]);
		setAlarmAbstract(alarmSplit[13]);
		setAlarmTime(alarmSplit[14]);
		if(alarmSplit[15].equals("null")) {
        	setCause("");
        }
        else {
        	setCause(alarmSplit[15]);
        }
		
		
		if(alarmSplit[16].equals("null")) {
        	setAdvisory("");
        }
        else {
        	setAdvisory(alarmSplit[16]);
        }
		
		if(alarmSplit[17].equals("null")) {
        	setAppendix("");
        }
        else {
        	setAppendix(alarmSplit[17]);
        }
		
	}
	
	
	/**
	 * Two alarms share a key when their IP address and platform match, whatever the other fields
	 * hold; unset values appear as null, so an empty object gives null||null.
	 */
	public String toHashKey() {
		StringBuffer sb = new StringBuffer();
		sb.append(getIpAddress())
		  .append("||").append(getPlatform());
		return sb.toString();
	}
	


}
