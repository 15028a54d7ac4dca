/*
 * Checks how FilterRuleMatch routes each alarm from alarmVector. An alarm that matches a filter
 * rule for a known device goes to filteredAlarmVector; every other alarm goes to directLoadVector.
 * The test builds devices and rules in memory, starts the worker on its own thread and waits until
 * all eight alarms are routed. It then compares the identifiers in each output vector, in queue
 * order.
 */
package com.talvelia.alarmPreProc.modules;

import static com.talvelia.alarmPreProc.TestSupport.alarm;
import static com.talvelia.alarmPreProc.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvelia.alarmPreProc.TestSupport;
import com.talvelia.alarmPreProc.info.AlarmInfo;
import com.talvelia.alarmPreProc.info.DeviceInfo;
import com.talvelia.alarmPreProc.info.FilterRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.junit.Test;

public class FilterRuleMatchTest {
	private Map<String, DeviceInfo> deviceMap = Collections.synchronizedMap(new HashMap<String, DeviceInfo>());
	private Map<Integer, DeviceInfo> deviceIdMap = Collections.synchronizedMap(new HashMap<Integer, DeviceInfo>());
	private Vector<FilterRule> rules = new Vector<FilterRule>();

	@Test
	public void acceptedAlarmsAreFilteredAndTheRestLoadedDirectly() throws Exception {
		// Devices 5 and 7 are in room 1 on platform 2; device 6 (type 9, platform 8) has no IP and
		// can be found only by ID.
		device(5, 3, 2, 1, "10.0.0.5");
		device(7, 3, 2, 1, "10.0.0.7");
		device(6, 9, 8, 7, null);
		// Rules: room 1 with device IDs "4,5" and keyword "link"; platform 8 and type 9 with
		// device "6", object types "port,board" and keyword "null"; and all zeros with keyword
		// "zzz".
		rule(1, 0, 0, "4,5", null, "link");
		rule(0, 8, 9, "6", "port,board", "null");
		rule(0, 0, 0, null, "", "zzz");

		Vector<AlarmInfo> alarmVector = new Vector<AlarmInfo>();
		Vector<AlarmInfo> directLoadVector = new Vector<AlarmInfo>();
		Vector<AlarmInfo> filteredAlarmVector = new Vector<AlarmInfo>();
		// room, device-id list and keyword substring
		alarmVector.add(alarm("p", "listed", "dev", "10.0.0.5", "fan", "port link down", "a"));
		alarmVector.add(alarm("p", "no-keyword", "dev", "10.0.0.5", "fan", "cpu high", "a"));
		alarmVector.add(alarm("p", "not-listed", "dev", "10.0.0.7", "fan", "port link down", "a"));
		// device looked up by id, single device id, object-type list
		alarmVector.add(alarm("p", "by-id", "deviceID:6", "", "board", "x", "a"));
		alarmVector.add(alarm("p", "by-id-other-object", "deviceID:6", "", "fan", "x", "a"));
		alarmVector.add(alarm("p", "by-unknown-id", "deviceID:66", "", "board", "zzz", "a"));
		// the rule of wildcards still needs a known device
		alarmVector.add(alarm("p", "wildcards", "dev", "10.0.0.5", "fan", "zzz", "a"));
		alarmVector.add(alarm("p", "unknown-device", "dev", "10.0.0.99", "board", "zzz link", "a"));

		TestSupport.start(new FilterRuleMatch(alarmVector, directLoadVector, filteredAlarmVector,
				rules, deviceMap, deviceIdMap, Logger.getLogger("FilterRuleMatchTest")), "FilterRuleMatch");

		// Waits until all eight alarms are routed, whichever way each one goes.
		assertTrue(await(10, () -> directLoadVector.size() + filteredAlarmVector.size() == 8));
		assertEquals(Arrays.asList("listed", "by-id", "wildcards"), identifiers(filteredAlarmVector));
		assertEquals(Arrays.asList("no-keyword", "not-listed", "by-id-other-object", "by-unknown-id", "unknown-device"),
				identifiers(directLoadVector));
	}

	private void device(int id, int type, int platformId, int roomId, String ip) {
		DeviceInfo di = new DeviceInfo();
		di.setDeviceId(id);
		di.setDeviceType(type);
		di.setPlatformId(platformId);
		di.setRoomId(roomId);
		di.setIp(ip);
		// The platform name makes toHashKey give "ip||PLAT-T", the same key TestSupport.alarm
		// produces.
		di.setPlatformName("PLAT-T");
		// Without an IP, a device is known only by ID, as device 9012 is after DataSync.
		if (ip != null)
			deviceMap.put(di.toHashKey(), di);
		deviceIdMap.put(id, di);
	}

	private void rule(int roomId, int platformId, int deviceType, String deviceId, String objectType, String keywords) {
		FilterRule fr = new FilterRule();
		fr.setRoomId(roomId);
		fr.setPlatformId(platformId);
		fr.setDeviceType(deviceType);
		fr.setDeviceId(deviceId);
		fr.setObjectType(objectType);
		fr.setKeywords(keywords);
		rules.add(fr);
	}

	private static List<String> identifiers(Vector<AlarmInfo> alarms) {
		List<String> ids = new ArrayList<String>();
		for (AlarmInfo ai : alarms)
			ids.add(ai.getIdentifier());
		return ids;
	}
}
