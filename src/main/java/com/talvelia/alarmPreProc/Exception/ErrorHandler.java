/*
 * Writes one block of error lines for a thread that died of an uncaught exception: a start marker,
 * the thread name, the message, the full stack trace and an end marker, all through the logger
 * given at construction.
 */
package com.talvelia.alarmPreProc.Exception;

import org.apache.log4j.Logger;

/**
 * Logs an exception that ended a worker thread. The Daemon then starts a new worker.
 */
public class ErrorHandler implements Thread.UncaughtExceptionHandler {
	private Logger logger;

	public ErrorHandler(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logger.error("ALARMINTERFACE: --------uncaught exception error log start--------");
		logger.error("ALARMINTERFACE: thread " + t.getName() + " died of an uncaught exception");
		logger.error("ALARMINTERFACE: error message: " + e.getMessage());
		// Some exceptions carry no message, so toString at least logs the exception class.
		if (e.getMessage() == null)
			logger.error("ALARMINTERFACE: getMessage is null, error toString: "
					+ e.toString());
		StackTraceElement[] ste = e.getStackTrace();
		StringBuffer sb = new StringBuffer();
		// Each frame goes on its own line, so the whole trace lands in a single log entry.
		for (int i = 0; i < ste.length; i++) {
			sb.append(ste[i].toString() + "\n");
		}
		logger.error("ALARMINTERFACE: error stacktrace: " + sb.toString());
		logger.error("ALARMINTERFACE: -------- uncaught exception error log end --------");
	}
}
