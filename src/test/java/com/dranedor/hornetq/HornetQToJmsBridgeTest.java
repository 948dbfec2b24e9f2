/*
 * Runs bridges from a persistent embedded HornetQ manager to an in-VM ActiveMQ broker and checks
 * what reaches each side. setUp builds the JMS template and a fresh manager for every test, and
 * tearDown destroys both. The tests cover forwarding of bytes and objects, resending after a
 * failed JMS send, a blocked bridge that consumes without forwarding, and the bridge's MBean name
 * together with its single start.
 */
package com.dranedor.hornetq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.ObjectMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.core.JmsTemplate;

import com.dranedor.hornetq.HornetQToJmsBridge.MessageType;
import com.dranedor.jms.JmsUtils;

public class HornetQToJmsBridgeTest {

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	private CachingConnectionFactory connectionFactory;
	private JmsTemplate jmsTemplate;
	private EmbeddedHornetQManager manager;

	@Before
	public void setUp() throws Exception {
		// The cached connection keeps the vm:// broker up for the whole test
		connectionFactory = new CachingConnectionFactory(new ActiveMQConnectionFactory("vm://bridge-test?broker.persistent=false&broker.useJmx=false"));
		jmsTemplate = new JmsTemplate(connectionFactory);
		// Five seconds is the longest the assertions wait for a forwarded message.
		jmsTemplate.setReceiveTimeout(5000);
		manager = startManager();
	}

	@After
	public void tearDown() throws Exception {
		manager.destroy();
		connectionFactory.destroy();
	}

	@Test
	public void forwardsBytesAndObjects() throws Exception {
		// Each bridge handles one message type, so bytes and objects travel on separate address
		// and queue pairs.
		HornetQToJmsBridge bytesBridge = startBridge("hq.bytes", "jms.bytes", MessageType.BYTES, false);
		HornetQToJmsBridge objectBridge = startBridge("hq.objects", "jms.objects", MessageType.OBJECT, false);
		ThreadSafeClient client = manager.getThreadSafeClient();
		HornetQUtils.sendBytes(client, "hq.bytes", new byte[] { 1, 2, 3 });
		HornetQUtils.sendObject(client, "hq.objects", "hello");
		client.close();

		BytesMessage bytesMessage = (BytesMessage) jmsTemplate.receive("jms.bytes");
		byte[] bytes = new byte[(int) bytesMessage.getBodyLength()];
		bytesMessage.readBytes(bytes);
		assertArrayEquals(new byte[] { 1, 2, 3 }, bytes);
		// The object bridge delivers an ObjectMessage whose body equals the string that was sent.
		assertEquals("hello", ((ObjectMessage) jmsTemplate.receive("jms.objects")).getObject());
		bytesBridge.stop();
		objectBridge.stop();
	}

	@Test
	public void forwardsAMessageAgainAfterAFailedSend() throws Exception {
		// The first send throws and every later one succeeds, so the byte can only arrive if the
		// bridge tries the same message again.
		JmsUtils failingOnce = new JmsUtils() {
			private boolean failed;

			@Override
			public void sendBytes(JmsTemplate jmsTemplate, Destination destination, byte[] bytes) {
				if (!failed) {
					failed = true;
					throw new IllegalStateException("JMS is down");
				}
				super.sendBytes(jmsTemplate, destination, bytes);
			}
		};
		// Built directly rather than through startBridge so the failing JmsUtils can be passed in.
		HornetQToJmsBridge bridge = new HornetQToJmsBridge(manager, "hq.retry", failingOnce, jmsTemplate, new ActiveMQQueue("jms.retry"), MessageType.BYTES, 1, false, "test");
		bridge.start();
		ThreadSafeClient client = manager.getThreadSafeClient();
		HornetQUtils.sendBytes(client, "hq.retry", new byte[] { 4 });
		client.close();

		BytesMessage bytesMessage = (BytesMessage) jmsTemplate.receive("jms.retry");
		// Reading 4 proves that the message whose first send failed was the one delivered.
		assertEquals(4, bytesMessage.readByte());
		bridge.stop();
	}

	@Test
	public void blockedBridgeForwardsNothingAndLeavesNothingOnItsSource() throws Exception {
		// The true argument blocks the bridge.
		HornetQToJmsBridge bridge = startBridge("hq.blocked", "jms.blocked", MessageType.BYTES, true);
		ThreadSafeClient client = manager.getThreadSafeClient();
		HornetQUtils.sendBytes(client, "hq.blocked", new byte[] { 1 });
		client.close();
		// Gives the bridge time to take the message off its source before it stops.
		Thread.sleep(1000);
		bridge.stop();

		// Unacknowledged messages would come back to the durable source queue after a restart
		manager.destroy();
		// Restarting on the same temporary folder would bring back any stored message the blocked
		// bridge had not acknowledged.
		manager = startManager();
		// Nothing is expected here, so a shorter timeout keeps each empty receive at 500 ms.
		jmsTemplate.setReceiveTimeout(500);
		assertNull(jmsTemplate.receive("jms.blocked"));
		assertNull(manager.getThreadSafeClient().getClientConsumer("hq.blocked").receive(500));
	}

	@Test
	public void startsOnceAndNamesItselfWithoutQueuePrefix() throws Exception {
		HornetQToJmsBridge bridge = startBridge("hq.named", "jms.named", MessageType.BYTES, false);
		assertEquals("com.dranedor.hornetq:type=HornetQToJmsBridge,app=test,src=hq.named,dest=jms.named", bridge.getObjectName().toString());
		try {
			// The bridge was already started, so a second start has to throw
			// IllegalStateException.
			bridge.start();
			fail("a second start() must throw");
		} catch (IllegalStateException expected) {
		} finally {
			// Stopping in finally releases the bridge whether or not the assertion held.
			bridge.stop();
		}
	}

	private EmbeddedHornetQManager startManager() throws Exception {
		EmbeddedHornetQManager manager = new EmbeddedHornetQManager();
		manager.setPersistenceEnabled(true);
		manager.setDataDirectory(temporaryFolder.getRoot());
		manager.initialize();
		return manager;
	}

	/**
	 * Creates a bridge with plain JmsUtils and starts it right away; the tests stop it themselves.
	 */
	private HornetQToJmsBridge startBridge(String source, String destination, MessageType messageType, boolean blocked) {
		HornetQToJmsBridge bridge = new HornetQToJmsBridge(manager, source, new JmsUtils(), jmsTemplate, new ActiveMQQueue(destination), messageType, 1, blocked, "test");
		bridge.start();
		return bridge;
	}

}
