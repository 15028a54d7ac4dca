/*
 * Drives a real AlarmReceiver against an embedded broker. Each test starts the broker and the
 * receiver thread first, then sends JMS messages on queue ALARM from a separate session and checks
 * the shared alarmVector that the receiver fills. The tests cover which messages are parsed and
 * queued, what the receiver does when the broker goes away, and what it does when the broker
 * refuses its consumer.
 */
package com.talvelia.alarmPreProc.modules;

import static com.talvelia.alarmPreProc.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvelia.alarmPreProc.TestSupport;
import com.talvelia.alarmPreProc.info.AlarmInfo;

import java.util.Vector;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.broker.region.Subscription;
import org.apache.activemq.command.ConsumerInfo;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AlarmReceiverTest {
	/**
	 * A valid alarm has 17 fields between the [START] and [END] markers; the malformed variants
	 * below are derived from it.
	 */
	private static final String MSG = "[START]||TALVELIA Probe||id-1||PLAT-T||dev||3||null||10.0.0.5||null||eth0||port||linkDown||2||link down||2026-12-17 10:00:00||null||null||null||[END]";

	private BrokerService broker;
	private Connection connection;
	private Session session;
	private Vector<AlarmInfo> alarmVector = new Vector<AlarmInfo>();
	private Thread receiver;

	@Before
	public void startReceiver() throws Exception {
		broker = TestSupport.startBroker();
		String url = TestSupport.brokerUrl(broker);
		// The embedded broker has no authentication plugin, so any user name and password are
		// accepted.
		receiver = TestSupport.start(new AlarmReceiver("user", "pwd", url, "ALARM",
				Logger.getLogger("AlarmReceiverTest"), alarmVector), "AlarmReceiver");
		// This connection is never started; sending messages does not require it.
		connection = new ActiveMQConnectionFactory(url).createConnection();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@After
	public void stopBroker() throws Exception {
		connection.close();
		broker.stop();
	}

	@Test
	public void queuesOnlyWellFormedTextMessages() throws Exception {
		// Rejected in turn: one field too many, a wrong start marker, a wrong end marker and a
		// message that is not text.
		send(session.createTextMessage(MSG.replace("||[END]", "||extra||[END]")));
		send(session.createTextMessage(MSG.replace("[START]", "[BEGIN]")));
		send(session.createTextMessage(MSG.replace("[END]", "[STOP]")));
		send(session.createBytesMessage());
		send(session.createTextMessage(MSG));

		// the queue keeps its order, so the last message arrives after the rejected ones
		assertTrue(await(10, () -> !alarmVector.isEmpty()));
		assertEquals(1, alarmVector.size());
		AlarmInfo ai = alarmVector.get(0);
		assertEquals("TALVELIA Probe", ai.getProbeName());
		assertEquals("id-1", ai.getIdentifier());
		// The hash key is the IP, "||" and the platform name.
		assertEquals("10.0.0.5||PLAT-T", ai.toHashKey());
		assertEquals("2026-12-17 10:00:00", ai.getAlarmTime());
		// The literal "null" fields are expected to become empty strings, while the room name
		// keeps the text "null".
		assertEquals("", ai.getDeviceEnterprise());
		assertEquals("", ai.getCause());
		assertEquals("", ai.getAdvisory());
		assertEquals("", ai.getAppendix());
		assertEquals("null", ai.getRoomName());
	}

	@Test
	public void brokerStopEndsTheReceiverThread() throws Exception {
		send(session.createTextMessage(MSG));
		assertTrue(await(10, () -> !alarmVector.isEmpty()));

		connection.close();
		broker.stop();
		// The receiver should end by itself once its broker is gone; 15 seconds gives it room to
		// notice.
		receiver.join(15000);
		assertFalse(receiver.isAlive());
	}

	@Test
	public void aRefusedReceiverClosesItsConnection() throws Exception {
		// The filter throws for every new consumer, so the receiver's subscription to ALARM always
		// fails.
		BrokerService refusing = TestSupport.startBroker(next -> new BrokerFilter(next) {
			@Override
			public Subscription addConsumer(ConnectionContext context, ConsumerInfo info) throws Exception {
				throw new SecurityException("not authorized to read from " + info.getDestination());
			}
		});
		TransportConnector connector = refusing.getTransportConnectors().get(0);
		Thread refused = TestSupport.start(new AlarmReceiver("user", "pwd", connector.getPublishableConnectString(),
				"ALARM", Logger.getLogger("AlarmReceiverTest"), alarmVector), "AlarmReceiver");
		refused.join(10000);
		assertFalse(refused.isAlive());
		// Passes only once the receiver has released its broker connection, not just once its
		// thread has ended.
		assertTrue(await(10, () -> connector.getConnections().isEmpty()));
		refusing.stop();
	}

	private void send(Message message) throws Exception {
		// The queue name must match the one handed to the receiver, or messages never reach it.
		session.createProducer(session.createQueue("ALARM")).send(message);
	}
}
