/*
 * Connects to an ActiveMQ queue and registers itself as the asynchronous listener, then keeps the
 * calling thread idle in a 5 ms sleep loop. Meanwhile onMessage, called by the provider, parses
 * each text message into an AlarmInfo and appends it to the shared vector under its lock.
 * onException clears the volatile flag, which lets the loop exit so the finally block closes the
 * consumer, session and connection.
 */
package com.talvelia.alarmPreProc.modules;

import com.talvelia.alarmPreProc.info.AlarmInfo;

import java.util.Vector;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

// 从JMS服务器获取告警并送往预处理模块进行缓存处理
public class AlarmReceiver implements Runnable, MessageListener,
		ExceptionListener {
	private String user;// JMS 用户名
	private String password; // JMS 密码
	private String url; // JMS 链接地址
	private String queueName; // JMS Queue名称
	private Logger logger; // 日志记录器
	private Vector<AlarmInfo> alarmVector; // 告警存储区

	// JMS相关对象
	private Session session = null;
	private Destination destination = null;
	private Connection connection = null;
	private MessageConsumer consumer = null;
	// onException clears it to end the receive loop
	private volatile boolean connected = true;

	public AlarmReceiver(String user, String password, String url,
			String queueName, Logger logger, Vector<AlarmInfo> alarmVector) {
		this.user = user;
		this.password = password;
		this.url = url;
		this.queueName = queueName;
		this.logger = logger;
		this.alarmVector = alarmVector;
	}

	@Override
	public void run() {
		this.receiveAlarm();
	}

	// 接收JMS实时告警推送
	public void receiveAlarm() {
		try {
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
					user, password, url);
			connection = connectionFactory.createConnection();
			// 注册JMS异常监听，异常时记录日志
			connection.setExceptionListener(this);
			connection.start();
			// The session is non-transacted with AUTO_ACKNOWLEDGE, so each message is acknowledged
			// once onMessage returns. Because onMessage catches every exception, a message that
			// fails to parse is still acknowledged and is not redelivered.
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			destination = session.createQueue(queueName);
			consumer = session.createConsumer(destination);
			// From here delivery runs on the provider's thread through onMessage, and this thread
			// only waits.
			consumer.setMessageListener(this);

			// 使接收线程处于休眠状态，接收动作将在onMessage()函数中触发
			while (connected) {
				Thread.sleep(5);
			}
		} catch (Exception e) {
			logger.error("ALARMINTERFACE: --------alarm msg receive error log start--------");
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
			logger.error("ALARMINTERFACE: -------- alarm msg receive error log end --------");
		} finally {
			// Closes in reverse order of creation what the setup got to create. Any exception
			// here is swallowed. The thread then ends and Daemon replaces it on its next check.
			try {
				// The null checks skip the fields that stay null when setup failed before creating
				// them.
				if (consumer != null)
					consumer.close();
				if (session != null)
					session.close();
				if (connection != null)
					connection.close();
			} catch (Exception e) {
			}
		}
	}

	// JMS异常处理，记录异常的堆栈信息并结束接收循环
	public void onException(JMSException e) {
		connected = false;
		logger.error("ALARMINTERFACE: --------alarm msg receive error log start--------");
		logger.error("ALARMINTERFACE: JMS Exception occured. Shutting down client.");
		StackTraceElement[] ste = e.getStackTrace();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ste.length; i++) {
			sb.append(ste[i].toString() + "\n");
		}
		logger.error("ALARMINTERFACE: error stacktrace: " + sb.toString());
		logger.error("ALARMINTERFACE: -------- alarm msg receive error log end --------");
	}

	// 处理接收到的JMS告警消息，将其写入告警缓存区
	public void onMessage(Message message) {
		try {
			// Messages that are not text are logged and dropped, but are still acknowledged.
			if (message instanceof TextMessage) {
				TextMessage txtMsg = (TextMessage) message;
				logger.debug("ALARMINTERFACE: Receive alarm message: <"
						+ txtMsg.getText() + ">.");
				AlarmInfo ai = new AlarmInfo();
				// Parsing comes before the add, so if it throws, nothing is queued and the message
				// is only logged.
				ai.toAlarmInfo(txtMsg.getText());
				// Locking on the vector itself serializes this add with any other code that
				// synchronizes on the same vector before removing from it.
				synchronized (alarmVector) {
					alarmVector.add(ai);
				}
			} else {
				logger.error("ALARMINTERFACE: --------alarm msg receive error log start--------");
				logger.error("ALARMINTERFACE: Received: '" + message + "'");
				logger.error("ALARMINTERFACE: -------- alarm msg receive error log end --------");
			}
		} catch (Exception e) {
			logger.error("ALARMINTERFACE: --------alarm msg receive error log start--------");
			logger.error("ALARMINTERFACE: alarm message: " + message);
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
			logger.error("ALARMINTERFACE: -------- alarm msg receive error log end --------");
		}
	}
}
