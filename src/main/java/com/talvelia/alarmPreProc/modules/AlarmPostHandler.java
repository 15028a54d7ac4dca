/*
 * Takes alarms off a shared queue one at a time, finds the matching device record, and passes both
 * to the database handler, forever on its own thread. Names of the form "deviceID:<n>" are looked
 * up by the integer n in the id-keyed map. All other alarms are looked up in the other map by the
 * key their toHashKey() gives. When the queue is empty the loop sleeps 10 ms and polls again.
 */
package com.talvelia.alarmPreProc.modules;

import com.talvelia.alarmPreProc.db.DBServ;
import com.talvelia.alarmPreProc.info.AlarmInfo;
import com.talvelia.alarmPreProc.info.DeviceInfo;

import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class AlarmPostHandler implements Runnable {
	// 过滤后的告警缓存队列
	private Vector<AlarmInfo> filteredAlarmVector;
	// 包含应用在MRPC里的设备告警匹配键的设备信息列表
	private Map<String, DeviceInfo> deviceMap;
    // 包含应用在deviceID的设备告警匹配键的设备信息列表
	private Map<Integer, DeviceInfo> deviceIdMap;
	// 数据库操作类
	private DBServ db;
	// 日志记录器
	private Logger logger;

	// 构造函数
	public AlarmPostHandler(Vector<AlarmInfo> filteredAlarmVector,
			Map<String, DeviceInfo> deviceMap,
			Map<Integer, DeviceInfo> deviceIdMap, DBServ db, Logger logger) {
		this.filteredAlarmVector = filteredAlarmVector;
		this.deviceMap = deviceMap;
		this.deviceIdMap = deviceIdMap;
		this.db = db;
		this.logger = logger;
	}

	@Override
	public void run() {
		this.alarmPostHandle();
	}

	// 从过滤后的告警队列中读取告警数据，并调用相关存储过程处理告警
	private void alarmPostHandle() {
		boolean runFlag = true;
		while (runFlag) {
			AlarmInfo ai;
			if (!filteredAlarmVector.isEmpty()) {
				// 从过滤后的告警队列中读取一条告警数据
				synchronized (filteredAlarmVector) {
					// Index 0 is the oldest entry, so alarms are handled first in, first out.
					ai = filteredAlarmVector.remove(0);
				}
				// 调用相关存储过程处理此告警
				logger.debug("ALARMINTERFACE: --------alarm post handler start call proc--------");
				if (ai.getDeviceName().startsWith("deviceID")) {
					// For "deviceID:42" the split gives ["deviceID", "42"] and the key 42. A name
					// without a colon, or with a non-numeric part, throws here, and nothing in
					// this loop catches it. A key missing from the map passes null as the device.
					db.filterAlarmHandle(ai, deviceIdMap.get(Integer
							.parseInt(ai.getDeviceName().split("\\:")[1])));
				} else {
					db.filterAlarmHandle(ai, deviceMap.get(ai.toHashKey()));
				}
				logger.debug("ALARMINTERFACE: -------- alarm post handler end call proc --------");
			} else {
				// 为减少cpu负载，当过滤后的告警队列为空时，歇息10毫秒
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					logger.error("ALARMINTERFACE: --------alarm post handler error log start--------");
					logger.error("ALARMINTERFACE: error message: "
							+ e.getMessage());
					if (e.getMessage() == null)
						logger.error("ALARMINTERFACE: getMessage is null, error toString: "
								+ e.toString());
					// 异常堆栈写往日志
					StackTraceElement[] ste = e.getStackTrace();
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < ste.length; i++) {
						sb.append(ste[i].toString() + "\n");
					}
					logger.error("ALARMINTERFACE: error stacktrace: "
							+ sb.toString());
					logger.error("ALARMINTERFACE: -------- alarm post handler error log end --------");
				}
			}
		}
	}
}
