/*
 * Runs DataSync, AlarmLoader and AlarmPostHandler against the database from alarmPreProc.cfg. The
 * rows are written once per class through a plain JDBC connection and read back through the same
 * connection. Before every test, DataSync runs on the test thread to fill fresh rule and device
 * collections from those rows, so loaders and handlers see known devices. The bulk-load test needs
 * a stub sqlldr program on PATH and a sqlldr directory in the working directory. All inserted IDs
 * are in the 9000 range and all keys start with "kw-" or "test-", so cleanup removes only rows
 * created here.
 */
package com.talvelia.alarmPreProc.modules;

import static com.talvelia.alarmPreProc.TestSupport.alarm;
import static com.talvelia.alarmPreProc.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvelia.alarmPreProc.TestSupport;
import com.talvelia.alarmPreProc.db.DBServ;
import com.talvelia.alarmPreProc.info.AlarmInfo;
import com.talvelia.alarmPreProc.info.DeviceInfo;
import com.talvelia.alarmPreProc.info.FilterRule;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sync, bulk-load and post-handling against the database of alarmPreProc.cfg, with stubs/ on
 * PATH for sqlldr.
 */
public class DatabaseJobsTest {
	/**
	 * IS_DEL 1 marks a deleted device; DataSync is expected to skip such rows.
	 */
	private static final String DEVICE = "INSERT INTO T_DEVICE (DEVICE_ID, DEVICE_NAME, DEVICE_TYPE, PLATFORM_ID, ROOM_ID, IP, IS_DEL) VALUES (?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Column list shared by both rule tables; the table name is put in front of it at each use.
	 */
	private static final String RULE = " (ROOM_ID, PLATFORM_ID, DEVICE_TYPE, DEVICE_ID, OBJECT_TYPE, KEYWORD) VALUES (?, ?, ?, ?, ?, ?)";

	private static Logger logger = Logger.getLogger("DatabaseJobsTest");
	/**
	 * A separate JDBC connection, so setup and checks do not go through the code under test.
	 */
	private static Connection sql;
	private static DBServ db;

	private Vector<FilterRule> rules = new Vector<FilterRule>();
	private Map<String, DeviceInfo> deviceMap = Collections.synchronizedMap(new HashMap<String, DeviceInfo>());
	private Map<Integer, DeviceInfo> deviceIdMap = Collections.synchronizedMap(new HashMap<Integer, DeviceInfo>());

	@BeforeClass
	public static void insertRows() throws Exception {
		Properties conf = TestSupport.config();
		sql = DriverManager.getConnection(conf.getProperty("dbURL"), conf.getProperty("dbUsername"), conf.getProperty("dbPassword"));
		db = TestSupport.connectDb(logger);
		// Removes leftovers first, so a run that stopped before cleanup does not collide with rows
		// that already exist.
		removeRows();
		exec("INSERT INTO T_ROOM (ROOMID, NAME) VALUES (?, ?)", 9001, "机房甲");
		exec("INSERT INTO T_PLATFORM (PLATFORMID, NAME) VALUES (?, ?)", 9002, "PLAT-T");
		// Device 9010 is the normal case, 9011 is deleted and 9012 has no IP; all three are on
		// platform 9002 in room 9001.
		exec(DEVICE, 9010, "dev-a", 3, 9002, 9001, "10.9.0.1", 0);
		exec(DEVICE, 9011, "dev-deleted", 3, 9002, 9001, "10.9.0.2", 1);
		exec(DEVICE, 9012, "dev-no-ip", 4, 9002, 9001, null, 0);
		// The rule table row names room 9001 and device 9010; the object table row names platform
		// 9002 and object type "port".
		exec("INSERT INTO T_HANDLER_RULE" + RULE, 9001, 0, 0, "9010", null, "kw-rule");
		exec("INSERT INTO T_HANDLER_OBJECT" + RULE, 0, 9002, 0, null, "port", "kw-object");
	}

	@AfterClass
	public static void removeRows() throws Exception {
		exec("DELETE FROM T_CURRENT_ALARM WHERE identifier LIKE ?", "test-%");
		exec("DELETE FROM T_DEVICE WHERE DEVICE_ID BETWEEN ? AND ?", 9010, 9012);
		exec("DELETE FROM T_ROOM WHERE ROOMID = ?", 9001);
		exec("DELETE FROM T_PLATFORM WHERE PLATFORMID = ?", 9002);
		exec("DELETE FROM T_HANDLER_RULE WHERE KEYWORD LIKE ?", "kw-%");
		exec("DELETE FROM T_HANDLER_OBJECT WHERE KEYWORD LIKE ?", "kw-%");
	}

	@Before
	public void sync() {
		// run() is called directly, so syncing finishes before each test body starts.
		new DataSync(logger, db, rules, deviceMap, deviceIdMap).run();
	}

	@Test
	public void syncLoadsRulesAndDevices() {
		FilterRule fromRuleTable = rule("kw-rule");
		assertEquals(9001, fromRuleTable.getRoomId());
		assertEquals("9010", fromRuleTable.getDeviceId());
		FilterRule fromObjectTable = rule("kw-object");
		assertEquals(9002, fromObjectTable.getPlatformId());
		assertEquals("port", fromObjectTable.getObjectType());

		// Devices are keyed by IP and platform name, and the room name comes from T_ROOM.
		DeviceInfo byIp = deviceMap.get("10.9.0.1||PLAT-T");
		assertEquals(9010, byIp.getDeviceId());
		assertEquals("机房甲", byIp.getRoomName());
		// Neither the deleted device nor the one without an IP may appear among the IP-keyed
		// devices.
		for (DeviceInfo di : deviceMap.values())
			assertTrue(di.getDeviceId() < 9011 || di.getDeviceId() > 9012);

		// The ID map also leaves out the deleted device but keeps the one without an IP, together
		// with its room.
		assertNull(deviceIdMap.get(9011));
		assertNull(deviceIdMap.get(9012).getIp());
		assertEquals(9001, deviceIdMap.get(9012).getRoomId());

		// a later run replaces the rules instead of adding to them
		int ruleCount = rules.size();
		sync();
		assertEquals(ruleCount, rules.size());
	}

	@Test
	public void bulkLoadWritesKnownAlarmsThroughSqlldr() throws Exception {
		// AlarmLoader is expected to write its files under ./sqlldr, so the directory must exist.
		new File("sqlldr").mkdirs();
		Vector<AlarmInfo> directLoadVector = new Vector<AlarmInfo>();
		// Expected results: test-bl-1 matched by IP, test-bl-2 by device ID 9012, test-bl-3
		// dropped as unknown, test-bl-4 dropped for a bad ID, and test-bl-5 loaded despite a null
		// probe name.
		directLoadVector.add(alarm("Other", "test-bl-1", "dev-a", "10.9.0.1", "port", "端口中断 link down", "app-1"));
		directLoadVector.add(alarm("TALVELIA Probe", "test-bl-2", "deviceID:9012", "", "port", "by id", "app-2"));
		directLoadVector.add(alarm("Other", "test-bl-3", "dev-x", "10.9.9.9", "port", "unknown device", "app-3"));
		// neither a device id that is no number nor an alarm without probe name costs the batch
		directLoadVector.add(alarm("Other", "test-bl-4", "deviceID:x", "", "port", "bad device id", "app-4"));
		AlarmInfo noProbe = alarm("", "test-bl-5", "dev-a", "10.9.0.1", "port", "no probe", "app-5");
		noProbe.setProbeName(null);
		directLoadVector.add(noProbe);
		TestSupport.start(new AlarmLoader(directLoadVector, deviceMap, deviceIdMap, db, logger), "AlarmLoader");

		// Only test-bl-2 is awaited; the checks that follow assume the whole batch arrives
		// together.
		assertTrue(await(30, () -> value("identifier", "test-bl-2") != null));
		assertEquals("PLAT-T", value("platform", "test-bl-1"));
		assertEquals("9002", value("platform_id", "test-bl-1"));
		assertEquals("9010", value("device_id", "test-bl-1"));
		assertEquals("机房甲", value("room_name", "test-bl-1"));
		assertEquals("9001", value("room_id", "test-bl-1"));
		assertEquals("端口中断 link down", value("abstract", "test-bl-1"));
		// A sample_id of one space is expected for alarms not from "TALVELIA Probe", and for one
		// with no probe name; for test-bl-2 it holds the appendix.
		assertEquals(" ", value("sample_id", "test-bl-1"));
		assertEquals("2026-12-17 10:00:00", value("alarm_begin", "test-bl-1"));
		assertEquals("9012", value("device_id", "test-bl-2"));
		assertEquals("app-2", value("sample_id", "test-bl-2"));
		assertNull(value("identifier", "test-bl-3"));
		assertNull(value("identifier", "test-bl-4"));
		assertEquals(" ", value("sample_id", "test-bl-5"));
	}

	@Test
	public void postHandlerCallsTheHandlerProcedure() throws Exception {
		Vector<AlarmInfo> filteredAlarmVector = new Vector<AlarmInfo>();
		filteredAlarmVector.add(alarm("TALVELIA Probe", "test-ph-1", "dev-a", "10.9.0.1", "port", "kw-rule", "smp-1"));
		filteredAlarmVector.add(alarm("Other", "test-ph-2", "deviceID:9012", "", "port", "kw-rule", "smp-2"));
		AlarmInfo noProbe = alarm("", "test-ph-3", "dev-a", "10.9.0.1", "port", "kw-rule", "smp-3");
		noProbe.setProbeName(null);
		filteredAlarmVector.add(noProbe);
		TestSupport.start(new AlarmPostHandler(filteredAlarmVector, deviceMap, deviceIdMap, db, logger), "AlarmPostHandler");

		// test-ph-3 is queued last, so waiting for it should cover the two before it.
		assertTrue(await(10, () -> value("identifier", "test-ph-3") != null));
		assertEquals("smp-1", value("sample_id", "test-ph-1"));
		assertEquals("9002", value("platform_id", "test-ph-1"));
		assertEquals("9001", value("room_id", "test-ph-1"));
		// For a non-"TALVELIA Probe" alarm, sample_id stays empty and the appendix keeps the text;
		// the device type 4 comes from device 9012 found by ID.
		assertEquals("", value("sample_id", "test-ph-2"));
		assertEquals("smp-2", value("appendix", "test-ph-2"));
		assertEquals("4", value("device_type", "test-ph-2"));
	}

	private FilterRule rule(String keyword) {
		for (FilterRule fr : rules)
			if (keyword.equals(fr.getKeywords()))
				return fr;
		throw new AssertionError("no rule " + keyword);
	}

	private static String value(String column, String identifier) throws Exception {
		// A column name cannot be bound as a parameter, so it is spliced into the SQL text, while
		// the identifier is bound.
		PreparedStatement ps = sql.prepareStatement("SELECT " + column + " FROM T_CURRENT_ALARM WHERE identifier = ?");
		ps.setString(1, identifier);
		ResultSet rs = ps.executeQuery();
		// Null means the alarm has no row, which is how dropped alarms are detected.
		String value = rs.next() ? rs.getString(1) : null;
		ps.close();
		return value;
	}

	private static void exec(String statement, Object... values) throws Exception {
		PreparedStatement ps = sql.prepareStatement(statement);
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		ps.executeUpdate();
		ps.close();
	}
}
