/*
 * Checked exception thrown by AlarmInfo.toAlarmInfo when an alarm message is rejected.
 */
package com.talvelia.alarmPreProc.Exception;

public class AlarmInfoException extends Exception {
	private static final long serialVersionUID = 1L;

	public AlarmInfoException(){
		
	}
	
	public AlarmInfoException(String msg){
		super(msg);
	}

}
