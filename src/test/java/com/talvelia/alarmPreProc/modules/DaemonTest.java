/*
 * Starts a Daemon inside its own thread group and checks that it brings up all five workers, each
 * under its own thread name. It then feeds AlarmPostHandler an alarm whose device id is not a
 * number. That worker is expected to die, and the ErrorHandler passed to the Daemon must log the
 * death, the exception message and the stack frame.
 */
package com.talvelia.alarmPreProc.modules;

import static com.talvelia.alarmPreProc.TestSupport.await;
import static org.junit.Assert.assertTrue;

import com.talvelia.alarmPreProc.Exception.ErrorHandler;
import com.talvelia.alarmPreProc.TestSupport;
import com.talvelia.alarmPreProc.info.AlarmInfo;
import com.talvelia.alarmPreProc.info.DeviceInfo;
import com.talvelia.alarmPreProc.info.FilterRule;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.activemq.broker.BrokerService;
import org.apache.log4j.Logger;
import org.junit.Test;

public class DaemonTest {

	@Test
	public void startsEveryWorkerInItsGroupAndLogsAWorkerThatDies() throws Exception {
		BrokerService broker = TestSupport.startBroker();
		StringWriter log = new StringWriter();
		Logger logger = TestSupport.logger("DaemonTest", log);
		Vector<AlarmInfo> filteredAlarmVector = new Vector<AlarmInfo>();
		// Threads inherit their creator's group, so every worker the Daemon starts shows up when
		// this group is enumerated.
		ThreadGroup group = new ThreadGroup("watchdog");
		Thread daemon = new Thread(group, new Daemon(logger, "user", "pwd", TestSupport.brokerUrl(broker), "ALARM",
				new Vector<AlarmInfo>(), TestSupport.connectDb(logger), new Vector<FilterRule>(),
				Collections.synchronizedMap(new HashMap<String, DeviceInfo>()),
				Collections.synchronizedMap(new HashMap<Integer, DeviceInfo>()),
				new Vector<AlarmInfo>(), filteredAlarmVector, new ErrorHandler(logger)), "Daemon");
		daemon.setDaemon(true);
		daemon.start();

		assertTrue(await(10, () -> names(group).containsAll(Arrays.asList(
				"AlarmReceiver", "DataSync-Timer", "FilterRuleMatch", "AlarmLoader", "AlarmPostHandler"))));

		// a device id that is no number ends AlarmPostHandler with an uncaught exception
		filteredAlarmVector.add(TestSupport.alarm("p", "bad", "deviceID:x", "", "port", "x", "a"));
		assertTrue(await(10, () -> !names(group).contains("AlarmPostHandler")));
		assertTrue(await(5, () -> log.toString().contains("thread AlarmPostHandler died")));
		assertTrue(log.toString().contains("For input string: \"x\""));
		// Checks that the stack trace, not just the message, reaches the log.
		assertTrue(log.toString().contains("AlarmPostHandler.alarmPostHandle"));
		broker.stop();
	}

	private static List<String> names(ThreadGroup group) {
		// enumerate quietly drops threads that do not fit the array, and the count can grow
		// between the two calls, so the array gets ten spare slots.
		Thread[] threads = new Thread[group.activeCount() + 10];
		List<String> names = new ArrayList<String>();
		for (int i = 0, n = group.enumerate(threads); i < n; i++)
			names.add(threads[i].getName());
		return names;
	}
}
