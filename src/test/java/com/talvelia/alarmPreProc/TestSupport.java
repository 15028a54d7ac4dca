/*
 * Helpers shared by the module tests. They read alarmPreProc.cfg from the working directory to
 * reach the real database, start a throwaway ActiveMQ broker, build alarms in the same
 * "||"-separated form the receiver parses, and poll until a worker thread has produced its result.
 * Tests usually start a broker or connect the database first, then start a worker with start, and
 * finally use await to check on shared vectors or tables.
 */
package com.talvelia.alarmPreProc;

import com.talvelia.alarmPreProc.db.DBServ;
import com.talvelia.alarmPreProc.info.AlarmInfo;

import java.io.FileInputStream;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/**
 * Shared set-up of the tests: the database of alarmPreProc.cfg, an embedded broker, a logger
 * whose output can be read, and waiting for a worker thread.
 */
public class TestSupport {

	/**
	 * A condition that await polls; it may throw, and the exception ends the wait.
	 */
	public interface Check {
		boolean done() throws Exception;
	}

	/** An alarm of platform PLAT-T parsed from its message form, as AlarmReceiver makes it. */
	public static AlarmInfo alarm(String probe, String identifier, String deviceName, String ip,
			String objectType, String alarmAbstract, String appendix) throws Exception {
		AlarmInfo ai = new AlarmInfo();
		// Only the given fields vary; platform PLAT-T, device type 3, interface eth0, the event
		// time and the "null" fields stay fixed, so every alarm built here has the hash key ip +
		// "||PLAT-T".
		ai.toAlarmInfo("[START]||" + probe + "||" + identifier + "||PLAT-T||" + deviceName
				+ "||3||null||" + ip + "||room||eth0||" + objectType + "||linkDown||2||"
				+ alarmAbstract + "||2026-12-17 10:00:00||null||null||" + appendix + "||[END]");
		return ai;
	}

	public static Properties config() throws Exception {
		Properties conf = new Properties();
		// The path is relative, so tests must run from the directory that holds the configuration
		// file.
		FileInputStream fis = new FileInputStream("alarmPreProc.cfg");
		conf.load(fis);
		fis.close();
		return conf;
	}

	public static DBServ connectDb(Logger logger) throws Exception {
		Properties conf = config();
		DBServ db = new DBServ(conf.getProperty("dbURL"), conf.getProperty("dbUsername"),
				conf.getProperty("dbPassword"), logger);
		// DBConn is called here so callers get a DBServ they can hand straight to a worker.
		db.DBConn();
		return db;
	}

	public static BrokerService startBroker(BrokerPlugin... plugins) throws Exception {
		BrokerService broker = new BrokerService();
		// Without persistence and JMX, each broker leaves no files behind and needs no management
		// port.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setPlugins(plugins);
		// Port 0 lets the OS pick a free port, so brokerUrl must be used to learn the real
		// address.
		broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		broker.waitUntilStarted();
		return broker;
	}

	public static String brokerUrl(BrokerService broker) throws Exception {
		return broker.getTransportConnectors().get(0).getPublishableConnectString();
	}

	public static Logger logger(String name, StringWriter out) {
		Logger logger = Logger.getLogger(name);
		// The layout writes only the message and a newline, so tests can search the StringWriter
		// for plain log text.
		logger.addAppender(new WriterAppender(new PatternLayout("%m%n"), out));
		return logger;
	}

	public static Thread start(Runnable worker, String name) {
		Thread t = new Thread(worker, name);
		// Daemon threads let the JVM exit even when a worker loops forever.
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Waits up to the given seconds; returns whether the check came true. */
	public static boolean await(int seconds, Check check) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (check.done())
				return true;
			Thread.sleep(100);
		}
		// One last check after the deadline, so a condition that comes true during the final 100
		// ms sleep still counts; with 10 seconds the check runs about 100 times.
		return check.done();
	}
}
