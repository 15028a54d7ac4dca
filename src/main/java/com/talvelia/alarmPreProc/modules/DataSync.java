/*
 * A timer task that, each time it fires, replaces the filter rule list and both device maps with
 * what the database currently holds. Each collection is cleared and refilled while holding its own
 * lock: rules first, then the name-keyed map, then the id-keyed map. Code that synchronizes on one
 * of them therefore never sees it half-filled.
 */
package com.talvelia.alarmPreProc.modules;

import com.talvelia.alarmPreProc.db.DBServ;
import com.talvelia.alarmPreProc.info.DeviceInfo;
import com.talvelia.alarmPreProc.info.FilterRule;

import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.log4j.Logger;

// 此任务周期性从数据库读取filter rule表和device表，以更新本地资源
public class DataSync extends TimerTask {
	// 包含过滤规则的缓存队列，此线程负责更新其内容
	private Vector<FilterRule> filterRuleVector;
	// 包含MRPC设备信息的缓存，此线程负责更新其内容
	private Map<String, DeviceInfo> deviceMap;
	// 以设备ID为键的设备信息缓存，此线程负责更新其内容
	private Map<Integer, DeviceInfo> deviceIdMap;
	// 数据库操作类
	private DBServ db;
	// 日志记录器
	private Logger logger;

	public DataSync(Logger logger, DBServ db,
			Vector<FilterRule> filterRuleVector,
			Map<String, DeviceInfo> deviceMap,
			Map<Integer, DeviceInfo> deviceIdMap) {
		this.logger = logger;
		this.db = db;
		this.filterRuleVector = filterRuleVector;
		this.deviceMap = deviceMap;
		this.deviceIdMap = deviceIdMap;
	}

	// 从数据库内更新filter rules内容
	private void filterRuleSync() {
		synchronized (filterRuleVector) {
			// Clearing first drops rows that are gone from the database. If the query adds
			// nothing, the list stays empty until the next run.
			filterRuleVector.clear();
			db.getCurrentFilterRules(filterRuleVector);
			logger.debug("ALARMINTERFACE: data sync thread, current filter rule number: "
					+ filterRuleVector.size());
		}
	}

	// 从数据库定时更新待控管设备列表
	private void deviceInfoSync() {
		synchronized (deviceMap) {
			deviceMap.clear();
			db.getCurrentDevices(deviceMap);
			logger.debug("ALARMINTERFACE: data sync thread, current device number: "
					+ deviceMap.size());
		}

		// Each map is locked separately, so the two maps are refreshed one after the other, not
		// together as one step.
		synchronized (deviceIdMap) {
			deviceIdMap.clear();
			db.getCurrentDevicesUsingDeviceId(deviceIdMap);
			logger.debug("ALARMINTERFACE: data sync thread, current device number(deviceIdMap): "
					+ deviceIdMap.size());
		}
	}

	// 定时触发同步FilterRule和Device
	@Override
	public void run() {
		this.filterRuleSync();
		this.deviceInfoSync();
	}
}
