/*
 * Runs as a thread that drains directLoadVector into the database in batches. Each pass writes a
 * control file and then a data file under ./sqlldr, holding the vector's lock while it writes the
 * alarms and clears the vector. It checks that both files are non-empty, then calls db.loadAlarms
 * with both names and, if that succeeds, db.callAlarmLoaderProc. The control file is deleted after
 * every attempt; the data file is renamed to an _ERROR.txt name when loading, the procedure or an
 * exception fails, and is left in place otherwise. Device details come from deviceMap or
 * deviceIdMap, and alarms with no matching device are dropped.
 */
package com.talvelia.alarmPreProc.modules;

import com.talvelia.alarmPreProc.db.DBServ;
import com.talvelia.alarmPreProc.info.AlarmInfo;
import com.talvelia.alarmPreProc.info.DeviceInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class AlarmLoader implements Runnable{

	private Vector<AlarmInfo> directLoadVector;
	private Map<String, DeviceInfo> deviceMap;
	private Map<Integer, DeviceInfo> deviceIdMap;
	private DBServ db;
	private Logger logger;

	public AlarmLoader(Vector<AlarmInfo> directLoadVector,
		Map<String, DeviceInfo> deviceMap,
		Map<Integer, DeviceInfo> deviceIdMap,
		DBServ db, Logger logger){
		this.directLoadVector = directLoadVector;
		this.deviceMap = deviceMap;
		this.deviceIdMap = deviceIdMap;
		this.db = db;
		this.logger = logger;
	}

	@Override
	public void run(){
		directLoadAlarm();
	}

	/**
	 * Loops for the life of the thread; last holds the time the previous load attempt ended and
	 * starts at thread start.
	 */
	private void directLoadAlarm(){
		// Thread main function, load alarms into database

		long now;
		long last = (new Date()).getTime();

		boolean runFlag = true;
		while(runFlag){
			now = (new Date()).getTime();

			// Waits until 1000 alarms are queued, or at least one is queued and 5000 ms have
			// passed since last. E.g. 3 queued 4000 ms after last: sleep; 3 queued at 5000 ms:
			// load; 1000 queued at 200 ms: load. last does not move while the vector is empty, so
			// after an idle spell the first arriving alarm is loaded on the next pass.
			if(directLoadVector.size() < 1000 && (now - last < 5000 || directLoadVector.size() <= 0)){
				try{
					Thread.sleep(10);
				}catch(InterruptedException e){
					logger.error("ALARMINTERFACE: --------alarm loader error log start--------");
					logger.error("ALARMINTERFACE: error message: " + e.getMessage());
					if(e.getMessage() == null){
						logger.error("ALARMINTERFACE: getMessage is null, error toString: " + e.toString());
					}
					StackTraceElement[] ste = e.getStackTrace();
					StringBuffer sb = new StringBuffer();
					for(int i = 0;i!=ste.length;i++){
						sb.append(ste[i].toString()+"\n");
					}
					logger.error("ALARMINTERFACE: error stacktrace: " + sb.toString());
					logger.error("ALARMINTERFACE: -------- alarm loader error log end --------");
				}
				// An interrupt is only logged; the loop keeps polling.
				continue;
			}

			// Both names carry the current second; they can differ if the clock ticks between the
			// calls, which does no harm because the control file records whatever data file name
			// it is given.
			String ctrlFileName = setFileName(true);
			String dataFileName = setFileName(false);
			// The control file is made first because it names the data file, and createDataFile
			// deletes it on failure. These early continues leave last unchanged, so if alarms are
			// still queued the next pass tries again at once.
			if(false == createCtrlFile(ctrlFileName, dataFileName)) continue;
			if(false == createDataFile(ctrlFileName, dataFileName)) continue;
			// Begin to call sqlldr to load data
			if(false == checkFile(dataFileName) || false == checkFile(ctrlFileName)){
				// There maybe something wrong (usually means no data), delete
				logger.error("ALARMINTERFACE: --------alarm loader error log start--------");
				logger.error("ALARMINTERFACE: file check return false, there maybe an error, abort data loading.");
				logger.error("ALARMINTERFACE: -------- alarm loader error log end --------");

				// The data file is empty when no queued alarm had device info; those alarms were
				// already cleared from the vector, so the batch is dropped.
				cleanFile(ctrlFileName, true);
				cleanFile(dataFileName, true);

				last = (new Date()).getTime();
				continue;
			}

			try{
				logger.debug("ALARMINTERFACE: --------alarm loader start sqlldr--------");
				// A failed load deletes the control file but keeps the data file under its
				// _ERROR.txt name.
				if(false == db.loadAlarms(ctrlFileName, dataFileName)){
					logger.error("ALARMINTERFACE: --------alarm loader error log start--------");
					logger.error("ALARMINTERFACE: execute sqlldr return failed");
					logger.error("ALARMINTERFACE: -------- alarm loader error log end --------");

					// Sqlldr executing failed, delete old files (may have bad records)
					cleanFile(ctrlFileName, true);
					// Keep the bad data file, renamed as an error file
					cleanFile(dataFileName, false);

					last = (new Date()).getTime();
					continue;
				}
				logger.debug("ALARMINTERFACE: --------alarm loader end sqlldr, start call proc--------");
				// The procedure runs only after a successful load; if it fails the data file is
				// renamed to its _ERROR.txt name as well.
				if(false == db.callAlarmLoaderProc()){
					logger.error("ALARMINTERFACE: --------alarm loader error log start--------");
					logger.error("ALARMINTERFACE: execute P_ALARM_LOADER return error, see db log for details.");
					logger.error("ALARMINTERFACE: -------- alarm loader error log end --------");

					// Call proc failed, delete old files
					cleanFile(ctrlFileName, true);
					cleanFile(dataFileName, false);
				}
				logger.debug("ALARMINTERFACE: --------alarm loader end call proc--------");
				// Reached whether or not the procedure succeeded; cleanFile ignores a file that is
				// already gone, so the second delete after a failure does nothing.
				cleanFile(ctrlFileName, true);

			}catch(Exception e){
				logger.error("ALARMINTERFACE: --------alarm loader error log start--------");
				logger.error("ALARMINTERFACE: error message: " + e.getMessage());
				if(e.getMessage() == null){
					logger.error("ALARMINTERFACE: getMessage is null, error toString: " + e.toString());
				}
				StackTraceElement[] ste = e.getStackTrace();
				StringBuffer sb = new StringBuffer();
				for(int i = 0;i!=ste.length;i++){
					sb.append(ste[i].toString()+"\n");
				}
				logger.error("ALARMINTERFACE: error stacktrace: " + sb.toString());
				logger.error("ALARMINTERFACE: -------- alarm loader error log end --------");

				// Common things goes here, something went wrong, delete files
				cleanFile(ctrlFileName, true);
				cleanFile(dataFileName, false);
			}
			// Set after every attempt, so the next small batch waits another 5000 ms.
			last = (new Date()).getTime();
		}
	}

	/**
	 * Returns a name relative to the working directory, e.g.
	 * ./sqlldr/directInputCtrl_<yyyyMMddHHmmss>.ctl or
	 * ./sqlldr/directInputData_<yyyyMMddHHmmss>.txt. The ./sqlldr directory must already exist, or
	 * createNewFile throws IOException, which the callers turn into a false result.
	 */
	private String setFileName(boolean ctrlFile){
		// Set the name of files
		// if ctrlFile == true, return a name of ctrl file
		// else return the data file name
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		StringBuffer  FileName = new StringBuffer();
		if(ctrlFile){
			FileName.append("./sqlldr/directInputCtrl_").append(df.format(new Date())).append(".ctl");
		}else{
			FileName.append("./sqlldr/directInputData_").append(df.format(new Date())).append(".txt");
		}

		return FileName.toString();
	}

	private boolean createDataFile(String ctrlFileName, String dataFileName){
		// Write data into a data file, which will be loaded by sqlldr
		// return true if success
		// if failed, return false

		File f = new File(dataFileName);
		BufferedWriter bw = null;
		try{
			// A file of the same name left by an earlier pass in the same second is reused, and
			// FileWriter truncates it.
			if(!f.exists() && !f.createNewFile()){
				// Something goes wrong, return
				logger.error("ALARMINTERFACE: --------alarm loader error log start--------");
				logger.error("ALARMINTERFACE: Create data file failed. File name: " + dataFileName);
				logger.error("ALARMINTERFACE: Delete ctrl file: " + ctrlFileName);
				logger.error("ALARMINTERFACE: -------- alarm loader error log end --------");

				File ctrl = new File(ctrlFileName);
				if(ctrl.exists()){
					ctrl.delete();
				}
				return false;
			}
			bw = new BufferedWriter(new FileWriter(f));

			// Vector's own methods lock on the vector, so producers adding through it wait here
			// until the write and clear finish; no alarm can arrive between the last write and the
			// clear and be lost.
			synchronized(directLoadVector){
				logger.info("ALARMINTERFACE: directLoadVector size is " + directLoadVector.size());

				// Write data into file, according to format define in ctrl
				for(AlarmInfo ai : directLoadVector){
					StringBuffer sb = new StringBuffer();
					DeviceInfo di = null;
					// A name like "deviceID:42" is looked up by id 42. A missing colon or a
					// non-numeric id finds no device.
					if(ai.getDeviceName().startsWith("deviceID")){
						try{
							di = deviceIdMap.get(Integer.parseInt(ai.getDeviceName().split("\\:")[1]));
						}catch(NumberFormatException | ArrayIndexOutOfBoundsException e){
						}
					}else{
						di = deviceMap.get(ai.toHashKey());
					}
					// A skipped alarm is still removed by the clear below, so after this log entry
					// it is gone.
					if(di == null){
						// Cannot find device info
						logger.info("ALARMINTERFACE: --------alarm loader info log start--------");
						logger.info("ALARMINTERFACE: cannot find device info for alarm <" + ai.toAlarmMsg() + ">");
						logger.info("ALARMINTERFACE: -------- alarm loader info log end --------");
						continue;
					}

					// Field order must match the column list written by createCtrlFile: 21 fields,
					// with a separator after each but the last.
					sb	.append(ai.getIdentifier()).append("#|#")
						.append(di.getPlatformName()).append("#|#")
						.append(di.getPlatformId()).append("#|#")
						.append(di.getDeviceName()).append("#|#")
						.append(di.getDeviceId()).append("#|#")
						.append(di.getDeviceType()).append("#|#")
						.append(ai.getDeviceEnterprise()).append("#|#")
						.append(ai.getIpAddress()).append("#|#")
						.append(di.getRoomName()).append("#|#")
						.append(di.getRoomId()).append("#|#")
						.append(ai.getObjectName()).append("#|#")
						.append(ai.getObjectType()).append("#|#");

					// Only alarms from this probe fill the sample_id column. Others, and an alarm
					// with no probe name, get a single space.
					if("TALVELIA Probe".equals(ai.getProbeName())){
						// getAppendix fills sample_id here and also the appendix column at the
						// end.
						sb.append(ai.getAppendix()).append("#|#");
					}else{
						sb.append(" #|#");
					}

					// alarmTime is written twice, for alarm_begin and alarm_last, and must be in
					// the yyyy-mm-dd hh24:mi:ss form the control file declares.
					sb	.append(ai.getAlarmType()).append("#|#")
						.append(ai.getSeverity()).append("#|#")
						.append(ai.getAlarmAbstract()).append("#|#")
						.append(ai.getAlarmTime()).append("#|#")
						.append(ai.getAlarmTime()).append("#|#")
						.append(ai.getCause()).append("#|#")
						.append(ai.getAdvisory()).append("#|#")
						.append(ai.getAppendix());

					bw.write(sb.toString());
					bw.newLine();
				}

				directLoadVector.clear();
			}

			bw.flush();
			bw.close();
			return true;
		}catch(Exception e){
			logger.error("ALARMINTERFACE: --------alarm loader error log start--------");
			logger.error("ALARMINTERFACE: error message: " + e.getMessage());
			if(e.getMessage() == null){
				logger.error("ALARMINTERFACE: getMessage is null, error toString: " + e.toString());
			}
			StackTraceElement[] ste = e.getStackTrace();
			StringBuffer sb = new StringBuffer();
			for(int i = 0;i!=ste.length;i++){
				sb.append(ste[i].toString()+"\n");
			}
			logger.error("ALARMINTERFACE: error stacktrace: " + sb.toString());

			if(bw != null){
				try{
					bw.close();
				}catch(Exception e1){
				}
			}

			// On any failure the whole queued batch is logged line by line, cleared and both files
			// deleted, so nothing from it is retried.
			synchronized(directLoadVector){
				logger.error("ALARMINTERFACE: Following data have been discarded. Start from next line...");
				for(AlarmInfo ai : directLoadVector){
					logger.error("idtfr: " + ai.getIdentifier()
										+	"||devnm: " + ai.getDeviceName()
										+	"||devtp: " + ai.getDeviceType()
										+	"||time: " + ai.getAlarmTime()
										+	"||pltfm: " + ai.getPlatform()
										+	"||abstrt: " + ai.getAlarmAbstract());
				}
				logger.error("ALARMINTERFACE: End of line...");
				directLoadVector.clear();
			}

			logger.error("ALARMINTERFACE: -------- alarm loader error log end --------");

			if(f.exists()){
				f.delete();
			}

			File ctrl = new File(ctrlFileName);
			if(ctrl.exists()){
				ctrl.delete();
			}
			return false;
		}
	}

	/**
	 * Writes a fixed control file that appends into the temporary current-alarm table; only the
	 * infile line changes between passes. On any exception it deletes the partly written file and
	 * returns false.
	 */
	private boolean createCtrlFile(String ctrlFileName, String dataFileName){
		// Write ctrl info into a file, which will be taken as a ctrl file by sqlldr

		File f = new File(ctrlFileName);
		try{
			if(!f.exists() && !f.createNewFile()){
				// Something goes wrong, return
				logger.error("ALARMINTERFACE: --------alarm loader error log start--------");
				logger.error("ALARMINTERFACE: Create ctrl file failed. File name: " + ctrlFileName);
				logger.error("ALARMINTERFACE: -------- alarm loader error log end --------");

				return false;
			}
			BufferedWriter bw = new BufferedWriter(new FileWriter(f));

			bw.write("load data");
			bw.newLine();
			bw.write("CHARACTERSET ZHS16GBK");
			bw.newLine();
			bw.write("infile '" + dataFileName + "'");
			bw.newLine();
			bw.write("append into table monitor2012.T_CURRENT_ALARM_TMP");
			bw.newLine();
			// This terminator must match the separator createDataFile puts between fields.
			bw.write("fields terminated by X'237C23'");
			bw.newLine();
			// Missing fields at the end of a record load as null rather than rejecting the record.
			bw.write("trailing nullcols");
			bw.newLine();
			// Column order here is the order in which createDataFile writes the fields.
			bw.write("(identifier,platform,platform_id,device_name,device_id,device_type,device_enterprise,ip,room_name,room_id,object_name,object_type,sample_id,alarm_type,severity,abstract,alarm_begin date \"yyyy-mm-dd hh24:mi:ss\",alarm_last date \"yyyy-mm-dd hh24:mi:ss\",cause,advisory,appendix)");
			bw.flush();
			bw.close();

			return true;
		}catch(Exception e){
			logger.error("ALARMINTERFACE: --------alarm loader error log start--------");
			logger.error("ALARMINTERFACE: error message: " + e.getMessage());
			if(e.getMessage() == null){
				logger.error("ALARMINTERFACE: getMessage is null, error toString: " + e.toString());
			}
			StackTraceElement[] ste = e.getStackTrace();
			StringBuffer sb = new StringBuffer();
			for(int i = 0;i!=ste.length;i++){
				sb.append(ste[i].toString()+"\n");
			}
			logger.error("ALARMINTERFACE: error stacktrace: " + sb.toString());
			logger.error("ALARMINTERFACE: -------- alarm loader error log end --------");

			if(f.exists()){
				f.delete();
			}

			return false;
		}
	}

	private void cleanFile(String fileName, boolean delFlag){
		// Delete file fileName if delFlag is true
		// Otherwise rename the file as .XXX_ERROR.txt

		File f = new File(fileName);
		if(delFlag){
			if(f.exists()) f.delete();
			return;
		}

		if(f.exists()){
			// E.g. ./sqlldr/directInputData_<stamp>.txt splits on dots into "",
			// "/sqlldr/directInputData_<stamp>" and "txt"; element 1 gives
			// ./sqlldr/directInputData_<stamp>_ERROR.txt in the same directory.
			f.renameTo(new File("." + fileName.split("\\.")[1] + "_ERROR.txt"));
		}
	}

	/**
	 * A missing file and a zero-length file both count as failure.
	 */
	private boolean checkFile(String fileName){
		// Set file flag to be false if
		// file cannot be found or
		// length are 0
		// leave true flag otherwise

		File f = new File(fileName);
		if(f.exists()){
			if(f.length() > 0) return true;
			else return false;
		}else{
			return false;
		}
	}

}
