/*
 * Reads alarm-filter rules and device records from an Oracle database into collections the caller
 * supplies, bulk-loads alarm files with the external sqlldr tool, and passes alarms to two stored
 * procedures. The constructor only stores the connection settings. DBConn must open the shared
 * connection before any query or procedure call, and DBDisc closes it. The query methods and both
 * procedure calls log SQL failures and return normally, leaving partial results or a false return.
 * loadAlarms instead runs sqlldr as a child process, feeds it the password and reports success by
 * its exit code.
 */
package com.talvelia.alarmPreProc.db;

import com.talvelia.alarmPreProc.info.AlarmInfo;
import com.talvelia.alarmPreProc.info.DeviceInfo;
import com.talvelia.alarmPreProc.info.FilterRule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class DBServ 
{
	/**
	 * Shared by every query and procedure call. It is null until DBConn runs, so those methods and
	 * DBDisc throw NullPointerException if called first.
	 */
	private Connection conn;
	/**
	 * JDBC URL. loadAlarms also parses the host, port and service out of the text after "@", so
	 * both uses depend on this one string.
	 */
	private String url;
	private String user;
	/**
	 * Kept after connecting because loadAlarms writes it to sqlldr's standard input.
	 */
	private String pwd;
	private Logger logger;
	
	/**
	 * UNION merges rules from both tables and drops rows that are identical in all six columns, so
	 * a rule present in both tables is read once.
	 */
	private final String QUERY_FILTER_RULE = "SELECT A.ROOM_ID, A.PLATFORM_ID, A.DEVICE_TYPE, A.DEVICE_ID, A.OBJECT_TYPE, A.KEYWORD FROM T_HANDLER_RULE A UNION SELECT B.ROOM_ID, B.PLATFORM_ID, B.DEVICE_TYPE, B.DEVICE_ID, B.OBJECT_TYPE, B.KEYWORD FROM T_HANDLER_OBJECT B";
	/**
	 * The inner joins drop devices whose room or platform id has no match. Rows also need IS_DEL =
	 * 0 and a non-null IP.
	 */
	private final String QUERY_DEVICE_INFO = "SELECT A.DEVICE_ID, A.DEVICE_NAME, A.DEVICE_TYPE, A.PLATFORM_ID, A.ROOM_ID, A.IP, B.NAME AS ROOMNAME, C.NAME AS PLATFORMNAME FROM T_DEVICE A, T_ROOM B, T_PLATFORM C WHERE A.IS_DEL = 0 AND A.IP IS NOT NULL AND A.ROOM_ID = B.ROOMID AND A.PLATFORM_ID = C.PLATFORMID";
	/**
	 * Same columns and joins as QUERY_DEVICE_INFO but without the IP condition, so devices with no
	 * IP are included.
	 */
	private final String QUERY_DEVICE_INFO_NO_IP = "SELECT A.DEVICE_ID, A.DEVICE_NAME, A.DEVICE_TYPE, A.PLATFORM_ID, A.ROOM_ID, A.IP, B.NAME AS ROOMNAME, C.NAME AS PLATFORMNAME FROM T_DEVICE A, T_ROOM B, T_PLATFORM C WHERE A.IS_DEL = 0 AND A.ROOM_ID = B.ROOMID AND A.PLATFORM_ID = C.PLATFORMID";
	
	/**
	 * Only stores settings; no connection is made until DBConn.
	 */
	public DBServ(String dbUrl, String dbUsername, String dbPassword, Logger logger)
	{
		this.url = dbUrl;
		this.user = dbUsername;
		this.pwd = dbPassword;
		this.logger = logger;
	}
	
	public void DBConn() throws SQLException
	{

		try {
			// Registers the Oracle driver class with DriverManager. A missing class is only
			// printed to standard error, and the connection attempt below still goes ahead.
			Class.forName("oracle.jdbc.OracleDriver");
		} catch (ClassNotFoundException e) {
			System.err.print("ClassNotFoundException: ");
			System.err.print(e.getMessage());

		}
		
		/* 创建连接 */
		conn = DriverManager.getConnection(url, user, pwd);
	}
	
	/**
	 * Statements opened by the other methods are closed in their own finally blocks, so only the
	 * connection remains to close here.
	 */
	public void DBDisc() throws SQLException
	{
		conn.close();
	}
	
	/**
	 * Appends one FilterRule per result row to the caller's vector without clearing it first, so
	 * two calls on the same vector duplicate the rules. On SQLException the rows read before the
	 * failure stay in the vector, and the error is logged rather than thrown.
	 */
	public void getCurrentFilterRules(Vector<FilterRule> filterVector)
	{
		Statement stmt = null;
		ResultSet rs = null;
		
		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(QUERY_FILTER_RULE);
			
			while (rs.next()) 
			{
				FilterRule fr = new FilterRule();
				
				// Columns are read by position, so this order must match the SELECT list of
				// QUERY_FILTER_RULE. getInt returns 0 for a NULL id or type.
				fr.setRoomId(rs.getInt(1));
				fr.setPlatformId(rs.getInt(2));
				fr.setDeviceType(rs.getInt(3));
				
				fr.setDeviceId(rs.getString(4));
				fr.setObjectType(rs.getString(5));
				fr.setKeywords(rs.getString(6));
				
				filterVector.add(fr);				
			}
		}
		catch (SQLException e) 
		{
			logger.error("ALARMINTERFACE: --------getCurrentFilterRules error log start--------");
			logger.error("ALARMINTERFACE: error occured when try to get filter rule");
			logger.error("ALARMINTERFACE: error message: " + e.getMessage());

			if (e.getMessage() == null)
				logger.error("ALARMINTERFACE: getMessage is null, error toString: "	+ e.toString());

			// Joins the whole stack trace into one string so it is logged as a single entry.
			StackTraceElement[] ste = e.getStackTrace();
			StringBuffer sb = new StringBuffer();
			
			for (int i = 0; i < ste.length; i++) {
				sb.append(ste[i].toString() + "\n");
			}

			logger.error("ALARMINTERFACE: error stacktrace: " + sb.toString());
			logger.error("ALARMINTERFACE: -------- getCurrentFilterRules error log end --------");
		}
		finally
		{
			try
			{
				// The result set is closed before its statement. Either may still be null if
				// createStatement or executeQuery failed.
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			}
			catch (SQLException e) 
			{
				logger.error("ALARMINTERFACE: --------getCurrentFilterRules error log start--------");
				logger.error("ALARMINTERFACE: error occured when try to get filter rule");
				logger.error("ALARMINTERFACE: error message: " + e.getMessage());

				if (e.getMessage() == null)
					logger.error("ALARMINTERFACE: getMessage is null, error toString: "	+ e.toString());

				StackTraceElement[] ste = e.getStackTrace();
				StringBuffer sb = new StringBuffer();
				
				for (int i = 0; i < ste.length; i++) 
				{
					sb.append(ste[i].toString() + "\n");
				}

				logger.error("ALARMINTERFACE: error stacktrace: " + sb.toString());
				logger.error("ALARMINTERFACE: -------- getCurrentFilterRules error log end --------");
			}
		}	
	}
	
	/**
	 * Fills the caller's map with active devices that have an IP, keyed by DeviceInfo.toHashKey().
	 * A later row with the same key replaces the earlier one, and entries already in the map stay
	 * unless overwritten.
	 */
	public void getCurrentDevices(Map<String, DeviceInfo> map)
	{
		Statement stmt = null;
		ResultSet rs = null;
		
		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(QUERY_DEVICE_INFO);
			
			while (rs.next()) 
			{
				DeviceInfo di = new DeviceInfo();
				
				// Positions 1 to 8 follow the SELECT list of QUERY_DEVICE_INFO. Positions 7 and 8
				// are the room and platform names from the joins.
				di.setDeviceId(rs.getInt(1));
				di.setDeviceName(rs.getString(2));
				
				di.setDeviceType(rs.getInt(3));
				di.setPlatformId(rs.getInt(4));
				di.setRoomId(rs.getInt(5));
				
				di.setIp(rs.getString(6));
				
				di.setRoomName(rs.getString(7));
				di.setPlatformName(rs.getString(8));
				
				map.put(di.toHashKey(), di);		
			}
		}
		catch (SQLException e) 
		{
			logger.error("ALARMINTERFACE: --------getCurrentDevices error log start--------");
			logger.error("ALARMINTERFACE: error occured when try to get filter rule");
			logger.error("ALARMINTERFACE: error message: " + e.getMessage());

			if (e.getMessage() == null)
				logger.error("ALARMINTERFACE: getMessage is null, error toString: "	+ e.toString());

			StackTraceElement[] ste = e.getStackTrace();
			StringBuffer sb = new StringBuffer();
			
			for (int i = 0; i < ste.length; i++) {
				sb.append(ste[i].toString() + "\n");
			}

			logger.error("ALARMINTERFACE: error stacktrace: " + sb.toString());
			logger.error("ALARMINTERFACE: -------- getCurrentDevices error log end --------");
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			}
			catch (SQLException e) 
			{
				logger.error("ALARMINTERFACE: --------getCurrentDevices error log start--------");
				logger.error("ALARMINTERFACE: error occured when try to get filter rule");
				logger.error("ALARMINTERFACE: error message: " + e.getMessage());

				if (e.getMessage() == null)
					logger.error("ALARMINTERFACE: getMessage is null, error toString: "	+ e.toString());

				StackTraceElement[] ste = e.getStackTrace();
				StringBuffer sb = new StringBuffer();
				
				for (int i = 0; i < ste.length; i++) 
				{
					sb.append(ste[i].toString() + "\n");
				}

				logger.error("ALARMINTERFACE: error stacktrace: " + sb.toString());
				logger.error("ALARMINTERFACE: -------- getCurrentDevices error log end --------");
			}
		}	
	}
	
	
	/**
	 * Works like getCurrentDevices but includes devices without an IP and keys them by numeric
	 * device id. If two rows share an id, only the last one remains in the map.
	 */
	public void getCurrentDevicesUsingDeviceId(Map<Integer, DeviceInfo> map)
	{
		Statement stmt = null;
		ResultSet rs = null;
		
		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(QUERY_DEVICE_INFO_NO_IP);
			
			while (rs.next()) 
			{
				DeviceInfo di = new DeviceInfo();
				
				di.setDeviceId(rs.getInt(1));
				di.setDeviceName(rs.getString(2));
				
				di.setDeviceType(rs.getInt(3));
				di.setPlatformId(rs.getInt(4));
				di.setRoomId(rs.getInt(5));
				
				// The IP may be null here, because QUERY_DEVICE_INFO_NO_IP does not filter on it.
				di.setIp(rs.getString(6));
				
				di.setRoomName(rs.getString(7));
				di.setPlatformName(rs.getString(8));
				
				map.put(di.getDeviceId(), di);		
			}
		}
		catch (SQLException e) 
		{
			logger.error("ALARMINTERFACE: --------getCurrentDevicesUsingDeviceId error log start--------");
			logger.error("ALARMINTERFACE: error occured when try to get filter rule");
			logger.error("ALARMINTERFACE: error message: " + e.getMessage());

			if (e.getMessage() == null)
				logger.error("ALARMINTERFACE: getMessage is null, error toString: "	+ e.toString());

			StackTraceElement[] ste = e.getStackTrace();
			StringBuffer sb = new StringBuffer();
			
			for (int i = 0; i < ste.length; i++) {
				sb.append(ste[i].toString() + "\n");
			}

			logger.error("ALARMINTERFACE: error stacktrace: " + sb.toString());
			logger.error("ALARMINTERFACE: -------- getCurrentDevicesUsingDeviceId error log end --------");
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			}
			catch (SQLException e) 
			{
				logger.error("ALARMINTERFACE: --------getCurrentDevicesUsingDeviceId error log start--------");
				logger.error("ALARMINTERFACE: error occured when try to get filter rule");
				logger.error("ALARMINTERFACE: error message: " + e.getMessage());

				if (e.getMessage() == null)
					logger.error("ALARMINTERFACE: getMessage is null, error toString: "	+ e.toString());

				StackTraceElement[] ste = e.getStackTrace();
				StringBuffer sb = new StringBuffer();
				
				for (int i = 0; i < ste.length; i++) 
				{
					sb.append(ste[i].toString() + "\n");
				}

				logger.error("ALARMINTERFACE: error stacktrace: " + sb.toString());
				logger.error("ALARMINTERFACE: -------- getCurrentDevicesUsingDeviceId error log end --------");
			}
		}	
	}
	
	
	/**
	 * Runs sqlldr on the given control file and returns true only when the process exits with 0.
	 * An IOException from starting the process or writing the password propagates to the caller.
	 */
	public boolean loadAlarms(String ctrlFileName, String dataFileName) throws IOException
	{
		// For a URL such as jdbc:oracle:thin:@dbhost:1521:orcl, the part after "@" splits into
		// dbhost, 1521 and orcl. A URL with no "@", or with fewer than three colon-separated
		// fields after it, throws ArrayIndexOutOfBoundsException.
		String[] connIdentifier = url.split("@")[1].split(":");
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		
		// Builds "user@dbhost:1521/orcl control=... direct=true
		// log=./sqlldr/sqlldrLog_yyyyMMddHHmmss.log". The log name only has second precision, so
		// two loads started in the same second share one log file.
		String sqlldrCmd = "sqlldr " + user + "@" + connIdentifier[0] + ":" + connIdentifier[1] + "/" + connIdentifier[2] 
				+ " control=" + ctrlFileName + " direct=true log=./sqlldr/sqlldrLog_" + df.format(new Date()) + ".log silent=feedback";
		// exec splits this string on whitespace, so the user, host and file names must not
		// contain spaces.
		Process p = Runtime.getRuntime().exec(sqlldrCmd);
		// sqlldr prompts for the password left out of the command line, where other users could
		// read it.
		OutputStream os = p.getOutputStream();
		// The newline answers the password prompt. Closing the stream afterwards tells sqlldr that
		// no more input follows.
		os.write((pwd + "\n").getBytes());
		os.close();
		
		// doWaitFor blocks until sqlldr exits and returns its exit code, or -1 if an unexpected
		// exception ends the wait.
		int exitVal = doWaitFor(p);	
		p.destroy();
		p = null;
		
		
		// Any nonzero code counts as a failed load, including doWaitFor's -1; only 0 means
		// success.
		if (exitVal != 0) 
		{
			return false;
		}
		return true;
	}
	
	
	/**
	 * Polls the process until it exits, discarding what it writes to standard output and standard
	 * error so a full pipe cannot block it. Returns the exit code, or -1 if an exception other
	 * than IllegalThreadStateException breaks the loop.
	 */
	private int doWaitFor(Process p)
    {
          int exitValue = -1;

          InputStream in = null;
          InputStream err = null;
          
          try
          {
                in = p.getInputStream();
                err = p.getErrorStream();
                
                boolean finished = false;

                // Drain the process output until it has exited
                while (!finished)
                {
                      try
                      {
                            // available() counts only the bytes readable without blocking. Each
                            // pass therefore reads what is already buffered and moves on instead
                            // of waiting for more output.
                            while (in.available() > 0)
                            {
                            	in.read();
                            }

                            while (err.available() > 0)
                            {
                            	err.read();
                            }

                            // exitValue throws IllegalThreadStateException while the process is
                            // still running. The empty catch below then repeats the loop, so this
                            // polls without sleeping until the process exits.
                            exitValue = p.exitValue();
                            finished = true;
                      } catch (IllegalThreadStateException ex) {
                      }
                }
          } catch (Exception e)
          {
        	  e.printStackTrace();
          } finally {
                  // Each stream is closed in its own try, so a failure closing one does not skip
                  // the other.
                  if(in != null)
                  {
                        try {
                              in.close();
                        } catch (IOException e1) {
                              e1.printStackTrace();
                        }
                  }
                  if(err != null)
                  {
                        try {
                              err.close();
                        } catch (IOException e1) {
                              e1.printStackTrace();
                        }
                  }
          }

          return exitValue;
    }
	
	
	/**
	 * Calls p_alarm_loader with one integer out parameter. An out value of -1, or any
	 * SQLException, yields false; every other value yields true.
	 */
	public boolean callAlarmLoaderProc()
	{
		boolean ret = false;
		CallableStatement cs = null;
		
		try
		{
			cs = conn.prepareCall("{call monitor2012.p_alarm_loader(?)}");
			cs.registerOutParameter(1, Types.INTEGER);
			cs.execute();
			
			// getInt returns 0 for a NULL out value, which therefore counts as success.
			if (cs.getInt(1) == -1)
				ret = false;
			else
				ret = true;
		}
		catch (SQLException e) 
		{
			logger.error("ALARMINTERFACE: --------callAlarmLoaderProc error log start--------");
			logger.error("ALARMINTERFACE: error occured when try to get device info");
			logger.error("ALARMINTERFACE: error message: " + e.getMessage());

			if (e.getMessage() == null)
				logger.error("ALARMINTERFACE: getMessage is null, error toString: "	+ e.toString());

			StackTraceElement[] ste = e.getStackTrace();
			StringBuffer sb = new StringBuffer();
			
			for (int i = 0; i < ste.length; i++) {
				sb.append(ste[i].toString() + "\n");
			}

			logger.error("ALARMINTERFACE: error stacktrace: " + sb.toString());
			logger.error("ALARMINTERFACE: -------- callAlarmLoaderProc error log end --------");
		}
		finally
		{
			try
			{
				if (cs != null)
					cs.close();
			}
			catch (SQLException e) 
			{
				logger.error("ALARMINTERFACE: --------callAlarmLoaderProc error log start--------");
				logger.error("ALARMINTERFACE: error occured when try to get device info");
				logger.error("ALARMINTERFACE: error message: " + e.getMessage());

				if (e.getMessage() == null)
					logger.error("ALARMINTERFACE: getMessage is null, error toString: "	+ e.toString());

				StackTraceElement[] ste = e.getStackTrace();
				StringBuffer sb = new StringBuffer();
				
				for (int i = 0; i < ste.length; i++) 
				{
					sb.append(ste[i].toString() + "\n");
				}

				logger.error("ALARMINTERFACE: error stacktrace: " + sb.toString());
				logger.error("ALARMINTERFACE: -------- callAlarmLoaderProc error log end --------");
			}
		}	
			
		return ret;
	}
	
	/**
	 * Passes one alarm, together with its device record, to p_alarm_handler as seventeen inputs
	 * plus an integer result in slot 18. Returns false when that result is -1 or when a
	 * SQLException occurs.
	 */
	public boolean filterAlarmHandle(AlarmInfo ai, DeviceInfo di)
	{
		boolean ret = false;
		CallableStatement cs = null;
		
		try
		{
			cs = conn.prepareCall("{call monitor2012.p_alarm_handler(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			cs.setString(1,  ai.getIdentifier());
			// Platform, device type and room ids are sent as decimal strings; for example, room id
			// 12 becomes "12".
			cs.setString(2, Integer.toString(di.getPlatformId()));
			cs.setString(3, di.getDeviceName());
			cs.setString(4, Integer.toString(di.getDeviceType())); 
			cs.setString(5, ai.getDeviceEnterprise());
			cs.setString(6, ai.getIpAddress());
 			cs.setString(7, Integer.toString(di.getRoomId()));
 			cs.setString(8, ai.getObjectName());
 			cs.setString(9, ai.getObjectType());
 			// Only "TALVELIA Probe" alarms send the appendix in slot 10. Others, and an alarm with
 			// no probe name, send an empty string.
 			if ("TALVELIA Probe".equals(ai.getProbeName()))
 				cs.setString(10, ai.getAppendix());
 			else
 				cs.setString(10, "");
 			cs.setString(11, ai.getAlarmType());
 			// Severity must hold a decimal integer. A null or non-numeric value makes parseInt
 			// throw NumberFormatException, which the SQLException handler does not catch, so it
 			// reaches the caller after the finally block closes the statement.
 			cs.setInt(12, Integer.parseInt(ai.getSeverity()));
 			cs.setString(13, ai.getAlarmAbstract()); 
  			cs.setString(14,  ai.getAlarmTime());
  			cs.setString(15, ai.getCause());
  			cs.setString(16, ai.getAdvisory());
  			// Unlike slot 10, slot 17 always carries the appendix, whatever the probe name.
  			cs.setString(17, ai.getAppendix());
  			cs.registerOutParameter(18, Types.INTEGER);
  			           
			cs.execute();
			
			// As in callAlarmLoaderProc, only -1 counts as failure; a NULL result reads as 0 and
			// counts as success.
			if (cs.getInt(18) == -1)
				ret = false;
			else
				ret = true;
		}
		catch (SQLException e) 
		{
			logger.error("ALARMINTERFACE: --------filterAlarmHandle error log start--------");
  
			logger.error("ALARMINTERFACE: error message: " + e.getMessage());

			if (e.getMessage() == null)
				logger.error("ALARMINTERFACE: getMessage is null, error toString: "	+ e.toString());

			StackTraceElement[] ste = e.getStackTrace();
			StringBuffer sb = new StringBuffer();
			
			for (int i = 0; i < ste.length; i++) {
				sb.append(ste[i].toString() + "\n");
			}

			logger.error("ALARMINTERFACE: error stacktrace: " + sb.toString());
			logger.error("ALARMINTERFACE: -------- filterAlarmHandle error log end --------");
		}
		finally
		{
			try
			{
				// The finally block also runs when parseInt throws, so the statement is released
				// on every path.
				if (cs != null)
					cs.close();
			}
			catch (SQLException e) 
			{
				logger.error("ALARMINTERFACE: --------filterAlarmHandle error log start--------");
				logger.error("ALARMINTERFACE: error occured when try to get device info");
				logger.error("ALARMINTERFACE: error message: " + e.getMessage());

				if (e.getMessage() == null)
					logger.error("ALARMINTERFACE: getMessage is null, error toString: "	+ e.toString());

				StackTraceElement[] ste = e.getStackTrace();
				StringBuffer sb = new StringBuffer();
				
				for (int i = 0; i < ste.length; i++) 
				{
					sb.append(ste[i].toString() + "\n");
				}

				logger.error("ALARMINTERFACE: error stacktrace: " + sb.toString());
				logger.error("ALARMINTERFACE: -------- filterAlarmHandle error log end --------");
			}
		}	
			
		return ret;
	}
}
