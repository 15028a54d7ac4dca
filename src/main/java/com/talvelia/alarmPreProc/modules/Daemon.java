/*
 * Keeps the alarm pipeline's worker threads alive by scanning the names of threads in its own
 * thread group and starting any that are missing. The workers are linked only through the shared
 * collections passed to this constructor: AlarmReceiver fills alarmVector, FilterRuleMatch moves
 * alarms from it into directLoadVector or filteredAlarmVector, AlarmLoader and AlarmPostHandler
 * drain those two, and the DataSync timer refreshes the rule list and device maps they consult.
 * Each restarted worker gets the same collection instances, so it carries on with whatever its
 * predecessor left queued.
 */
package com.talvelia.alarmPreProc.modules;

import com.talvelia.alarmPreProc.Exception.ErrorHandler;
import com.talvelia.alarmPreProc.Main;
import com.talvelia.alarmPreProc.db.DBServ;
import com.talvelia.alarmPreProc.info.AlarmInfo;
import com.talvelia.alarmPreProc.info.DeviceInfo;
import com.talvelia.alarmPreProc.info.FilterRule;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Watchdog. Every DAEMON_CHECK_CYCLE it starts a fresh instance of any worker whose thread name is
 * missing from this thread's group. Worker names set below must match the strings checked here
 * exactly.
 */
public class Daemon implements Runnable {
	// 看门狗守护线程检查周期（毫秒）
	private static final int DAEMON_CHECK_CYCLE = 30000;
	// 数据库操作类
	private DBServ db;
	// 日志记录器
	private Logger logger;
	// JMS配置信息
	private String amqUser;
	private String amqPassword;
	private String amqUrl;
	private String amqQueueName;
	// 原始告警缓存队列
	private Vector<AlarmInfo> alarmVector;
	// 过滤规则列表
	private Vector<FilterRule> filterRuleVector;
	// MRPC内设备列表，作为原始告警入库的筛选条件
	private Map<String, DeviceInfo> deviceMap;
	// 以设备ID为键的设备列表，作为原始告警入库的筛选条件
	private Map<Integer, DeviceInfo> deviceIdMap;
	// 直接入库的告警缓存队列
	private Vector<AlarmInfo> directLoadVector;
	// 过滤后的告警缓存队列，从此队列中获取的告警需通过AlarmPostHandler调用相关存储过程后入库
	private Vector<AlarmInfo> filteredAlarmVector;
	// 自定义未捕获异常处理
	private ErrorHandler eh;

	/**
	 * Only stores references; the Vectors and maps are shared by reference with every worker
	 * started later, so all restarts operate on one common set of queues and lookup tables.
	 */
	public Daemon(Logger logger, String amqUser, String amqPassword,
			String amqUrl, String amqQueueName, Vector<AlarmInfo> alarmVector,
			DBServ db, Vector<FilterRule> filterRuleVector,
			Map<String, DeviceInfo> deviceMap,
			Map<Integer, DeviceInfo> deviceIdMap,
			Vector<AlarmInfo> directLoadVector,
			Vector<AlarmInfo> filteredAlarmVector, ErrorHandler eh) {
		this.logger = logger;
		this.amqUser = amqUser;
		this.amqPassword = amqPassword;
		this.amqUrl = amqUrl;
		this.amqQueueName = amqQueueName;
		this.alarmVector = alarmVector;
		this.db = db;
		this.filterRuleVector = filterRuleVector;
		this.deviceMap = deviceMap;
		this.deviceIdMap = deviceIdMap;
		this.directLoadVector = directLoadVector;
		this.filteredAlarmVector = filteredAlarmVector;
		this.eh = eh;
	}

	@Override
	public void run() {
		try {
			// The count includes the current thread, so this loop only ends by an exception.
			while (Thread.activeCount() > 0) {
				// The group is read again on every pass, so each round of name checks works from a
				// fresh snapshot.
				ThreadGroup tg = Thread.currentThread().getThreadGroup();
				// activeCount() is an estimate. Slots not filled by enumerate() stay null, which
				// is why the null case is ignored below. A thread started between the two calls
				// can be missed.
				Thread[] threadList = new Thread[tg.activeCount()];
				tg.enumerate(threadList);// 获得当前线程组成员
				// The name list is built once per pass, so a worker started during this pass is
				// only seen on the next one; if all five names are missing, as when no worker has
				// run yet, all five are started in a single pass.
				ArrayList<String> threadName = new ArrayList<String>();
				for (Thread t : threadList) {
					try {
						// An unfilled slot is null, so getName throws NullPointerException and
						// that slot is skipped.
						threadName.add(t.getName());
					} catch (NullPointerException e) {
					}
				}

				// Only threads in this thread's own group are seen. The workers are started from
				// here, so they inherit this group.
				if (!threadName.contains("AlarmReceiver")) {
					logger.error("ALARMINTERFACE: --------daemon thread error log start--------");
					logger.error("ALARMINTERFACE: AlarmReceiver thread gone. Restart...");
					// 启动原始告警接收线程，该线程从JMS接收告警并缓存为AlarmInfo对象
					Thread ar = new Thread(new AlarmReceiver(amqUser,
							amqPassword, amqUrl, amqQueueName, logger,
							alarmVector));
					ar.setName("AlarmReceiver");
					// An uncaught exception in the worker goes to the shared ErrorHandler; the
					// thread still ends, its name disappears, and a later pass starts a
					// replacement.
					ar.setUncaughtExceptionHandler(eh);
					ar.start();
					logger.error("ALARMINTERFACE: AlarmReceiver thread start successfully.");
					logger.error("ALARMINTERFACE: -------- daemon thread error log end --------");
				}

				if (!threadName.contains("DataSync-Timer")) {
					logger.error("ALARMINTERFACE: --------daemon thread error log start--------");
					logger.error("ALARMINTERFACE: DataSync thread gone. Restart...");
					// DataSync同步线程定期从数据库读取filter rule表和device表，以更新本地资源
					Timer timer = new Timer("DataSync-Timer");
					// A delay of 0 runs the first sync immediately and then every
					// Main.UPDATE_PERIOD milliseconds, so the rules and device maps are loaded at
					// once instead of after a full period.
					timer.schedule(
							new DataSync(logger, db, filterRuleVector,
									deviceMap, deviceIdMap), 0, Main.UPDATE_PERIOD);
					logger.error("ALARMINTERFACE: DataSync-Timer thread start successfully.");
					logger.error("ALARMINTERFACE: -------- daemon thread error log end --------");
				}

				if (!threadName.contains("FilterRuleMatch")) {
					logger.error("ALARMINTERFACE: --------daemon thread error log start--------");
					logger.error("ALARMINTERFACE: FilterRuleMatch thread gone. Restart...");
					// 启动过滤规则匹配线程，该线程从缓存告警中读取告警，根据规则进行判断后分别放入filteredAlarmVector和directLoadVector
					Thread fr = new Thread(new FilterRuleMatch(alarmVector,
							directLoadVector, filteredAlarmVector,
							filterRuleVector, deviceMap, deviceIdMap, logger));
					fr.setName("FilterRuleMatch");
					fr.setUncaughtExceptionHandler(eh);
					fr.start();
					logger.error("ALARMINTERFACE: FilterRuleMatch thread start successfully.");
					logger.error("ALARMINTERFACE: -------- daemon thread error log end --------");
				}

				if (!threadName.contains("AlarmLoader")) {
					logger.error("ALARMINTERFACE: --------daemon thread error log start--------");
					logger.error("ALARMINTERFACE: AlarmLoader thread gone. Restart...");
					// 启动数据直接入库线程，该线程读取directLoadVector，将其数据存储入库
					Thread al = new Thread(new AlarmLoader(directLoadVector,
							deviceMap, deviceIdMap, db, logger));
					al.setName("AlarmLoader");
					al.setUncaughtExceptionHandler(eh);
					al.start();
					logger.error("ALARMINTERFACE: AlarmLoader thread start successfully.");
					logger.error("ALARMINTERFACE: -------- daemon thread error log end --------");
				}

				if (!threadName.contains("AlarmPostHandler")) {
					logger.error("ALARMINTERFACE: --------daemon thread error log start--------");
					logger.error("ALARMINTERFACE: AlarmPostHandler thread gone. Restart...");
					// 启动过滤后告警后续处理
					Thread ap = new Thread(new AlarmPostHandler(
							filteredAlarmVector, deviceMap, deviceIdMap, db,
							logger));
					ap.setName("AlarmPostHandler");
					ap.setUncaughtExceptionHandler(eh);
					ap.start();
					logger.error("ALARMINTERFACE: AlarmPostHandler thread start successfully.");
					logger.error("ALARMINTERFACE: -------- daemon thread error log end --------");
				}

				// A dead worker is noticed and restarted within about 30 s.
				Thread.sleep(DAEMON_CHECK_CYCLE);
			}
		} catch (Exception e) {
			// Any exception, including an InterruptedException thrown while sleeping, leaves the
			// loop and ends run, so from then on this class restarts no worker.
			logger.error("ALARMINTERFACE: --------daemon thread error log start--------");
			logger.error("ALARMINTERFACE: error message: " + e.getMessage());
			if (e.getMessage() == null)
				logger.error("ALARMINTERFACE: getMessage is null, error toString: "
						+ e.toString());
			// 异常堆栈写往日志
			StackTraceElement[] ste = e.getStackTrace();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < ste.length; i++) {
				sb.append(ste[i].toString() + "\n");
			}
			logger.error("ALARMINTERFACE: error stacktrace: " + sb.toString());
			logger.error("ALARMINTERFACE: -------- daemon thread error log end --------");
		}
	}
}
