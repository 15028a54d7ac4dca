/*
 * Starts the alarm preprocessor: reads settings from alarmPreProc.cfg, connects to the database,
 * then starts worker threads that all share the same alarm vectors, rule vector and device maps,
 * plus a timer that runs DataSync every UPDATE_PERIOD ms. AlarmReceiver gets the incoming-alarm
 * vector, FilterRuleMatch gets that vector with the rules, maps and both output vectors, and
 * AlarmLoader and AlarmPostHandler each get one output vector. The main thread then polls every 10
 * seconds and replaces the Daemon thread whenever it has died. Any exception reaching main is
 * logged, and the finally block disconnects the database and exits the process.
 */
package com.talvelia.alarmPreProc;

import com.talvelia.alarmPreProc.Exception.ErrorHandler;
import com.talvelia.alarmPreProc.db.DBServ;
import com.talvelia.alarmPreProc.info.AlarmInfo;
import com.talvelia.alarmPreProc.info.DeviceInfo;
import com.talvelia.alarmPreProc.info.FilterRule;
import com.talvelia.alarmPreProc.modules.AlarmLoader;
import com.talvelia.alarmPreProc.modules.AlarmPostHandler;
import com.talvelia.alarmPreProc.modules.AlarmReceiver;
import com.talvelia.alarmPreProc.modules.Daemon;
import com.talvelia.alarmPreProc.modules.DataSync;
import com.talvelia.alarmPreProc.modules.FilterRuleMatch;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Main {

	private static Logger logger;
	/**
	 * Static so the finally block can reach the connection after a failure; it stays null if an
	 * exception occurs before the DBServ is built, which the finally block checks.
	 */
	private static DBServ db;

	// ms cycles for DataSync reloading data
	public static final int UPDATE_PERIOD = 60000;

	public static void main(String[] args){

		// Main function
		logger = Logger.getLogger("Alarm Preprocess Log");
		PropertyConfigurator.configure("log4j.properties");

		try{
			// Parameter prepare
			Properties conf = new Properties();
    		// The path is relative to the working directory; a missing file throws into the catch
    		// block, and the finally block then ends the process.
    		FileInputStream fis = new FileInputStream("alarmPreProc.cfg");
	    	conf.load(fis);
	    	fis.close();

	    	// AMQ Configuration
	    	String amqUrl = conf.getProperty("amqURL");
			String amqUsername = conf.getProperty("amqUsername");
			String amqPassword = conf.getProperty("amqPassword");
			String amqQueueName = conf.getProperty("amqQueueName");

			// DB config
			String dbUrl = conf.getProperty("dbURL");
			String dbUsername = conf.getProperty("dbUsername");
			String dbPassword = conf.getProperty("dbPassword");

			// Threads Data
			Vector<AlarmInfo> alarmVector = new Vector<AlarmInfo>();
			Vector<FilterRule> filterRuleVector = new Vector<FilterRule>();
			// The maps are wrapped so each single get or put is synchronized across worker and
			// timer threads; Vector already synchronizes each of its methods on itself, so code
			// that iterates one must lock it, as AlarmLoader does.
			Map<String, DeviceInfo> deviceMap = Collections.synchronizedMap(new HashMap<String, DeviceInfo>());
			Map<Integer, DeviceInfo> deviceIdMap = Collections.synchronizedMap(new HashMap<Integer, DeviceInfo>());
			Vector<AlarmInfo> directLoadVector = new Vector<AlarmInfo>();
			Vector<AlarmInfo> filteredAlarmVector = new Vector<AlarmInfo>();

			// Error handler, handle all exceptions thrown by subthreads
			ErrorHandler eh = new ErrorHandler(logger);

			logger.info("ALARMINTERFACE: Load Config Success, begin to connect DB...");

			// DB Prepare
			db = new DBServ(dbUrl, dbUsername, dbPassword, logger);
			// Connected before any worker starts, because AlarmLoader, AlarmPostHandler, DataSync
			// and Daemon are all handed this db.
			db.DBConn();

			logger.info("ALARMINTERFACE: DB connected, start sub modules...");

			// Start data receiving thread
			Thread rcv = new Thread(new AlarmReceiver(amqUsername, amqPassword, amqUrl, amqQueueName, logger, alarmVector));
			rcv.setName("AlarmReceiver");
			rcv.setUncaughtExceptionHandler(eh);
			rcv.start();

			logger.info("ALARMINTERFACE: AlarmReceiver started...");

			// Start data load thread
			Timer tmr = new Timer("DataSync-Timer");
			// Delay 0 runs the first load at once on the timer thread, then repeats about every 60
			// seconds from the previous run's start. Nothing here waits for that first run, so
			// FilterRuleMatch may begin while the rule vector and maps are still empty.
			tmr.schedule(new DataSync(logger, db, filterRuleVector, deviceMap, deviceIdMap), 0, UPDATE_PERIOD);

			logger.info("ALARMINTERFACE: DataSync-Timer started...");

			// Start data match process thread
			Thread fm = new Thread(new FilterRuleMatch(
				alarmVector,
				directLoadVector,
				filteredAlarmVector,
				filterRuleVector,
				deviceMap,
				deviceIdMap,
				logger));
			fm.setName("FilterRuleMatch");
			fm.setUncaughtExceptionHandler(eh);
			fm.start();

			logger.info("ALARMINTERFACE: FilterRuleMatch started...");

			// Start data database load thread
			Thread al = new Thread(new AlarmLoader(directLoadVector, deviceMap, deviceIdMap, db, logger));
			al.setName("AlarmLoader");
			al.setUncaughtExceptionHandler(eh);
			al.start();

			logger.info("ALARMINTERFACE: AlarmLoader started...");

			// Start alarm action thread
			Thread aph = new Thread(new AlarmPostHandler(filteredAlarmVector, deviceMap, deviceIdMap, db, logger));
			aph.setName("AlarmPostHandler");
			aph.setUncaughtExceptionHandler(eh);
			aph.start();

			logger.info("ALARMINTERFACE: AlarmPostHandler started...");

			// Start the daemon thread, event listener
			Thread daemon = new Thread(new Daemon(logger,
				amqUsername,
				amqPassword,
				amqUrl,
				amqQueueName,
				alarmVector,
				db,
				filterRuleVector,
				deviceMap,
				deviceIdMap,
				directLoadVector,
				filteredAlarmVector,
				eh));
			daemon.setName("Daemon");
			daemon.setUncaughtExceptionHandler(eh);
			daemon.start();

			logger.info("ALARMINTERFACE: Daemon started...");

			// Main logic

			while(true){
				if(Thread.activeCount() <=0 ) {
					// Clean job goes here
					db.DBDisc();
					System.exit(0);
				}

				// A terminated Thread cannot be restarted, so a new one is built around a new
				// Daemon with the same shared containers and handler; continue skips the sleep so
				// the replacement is checked straight away on the next pass.
				if(daemon.isAlive() == false){
					// Wake up daemon thread if necessary; a terminated thread cannot be started again
					logger.error("ALARMINTERFACE: --------main function error log start--------");
					logger.error("ALARMINTERFACE: Daemon thread gone. Restart!!!");
					daemon = new Thread(new Daemon(logger,
						amqUsername,
						amqPassword,
						amqUrl,
						amqQueueName,
						alarmVector,
						db,
						filterRuleVector,
						deviceMap,
						deviceIdMap,
						directLoadVector,
						filteredAlarmVector,
						eh));
					daemon.setName("Daemon");
					daemon.setUncaughtExceptionHandler(eh);
					daemon.start();
					logger.error("ALARMINTERFACE: -------- main function error log end --------");
					continue;
				}

				// An interrupt here throws InterruptedException, which reaches the catch block and
				// then the exit in finally.
				Thread.sleep(10000);	// Check every 10 seconds
			}

		}catch(Exception e){
			logger.error("ALARMINTERFACE: --------main function error log start--------");
			logger.error("ALARMINTERFACE: error message: " + e.getMessage());
			if(e.getMessage() == null){
				logger.error("ALARMINTERFACE: getMessage is null, error toString: " + e.toString());
			}
			// Each frame goes on its own line so the whole trace lands in one log entry.
			StackTraceElement[] ste = e.getStackTrace();
			StringBuffer sb = new StringBuffer();
			for(int i = 0;i!=ste.length;i++){
				sb.append(ste[i].toString()+"\n");
			}
			logger.error("ALARMINTERFACE: error stacktrace: " + sb.toString());
			logger.error("ALARMINTERFACE: -------- main function error log end --------");
		}finally{
			// This runs after any exception above. System.exit ends every thread, including the
			// non-daemon workers and the DataSync timer, even when the disconnect fails.
			try{
				if(db != null)
					db.DBDisc();
			}catch(Exception e){
				logger.error("ALARMINTERFACE: DB disconnect failed: " + e.toString());
			}
			System.exit(0);
		}
	}

}
