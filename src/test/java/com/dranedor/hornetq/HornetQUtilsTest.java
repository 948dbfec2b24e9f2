/*
 * Sends bytes and serialized objects through a pooled client and reads them back, and checks that
 * an object graph that cannot be serialized, and a body that is not a serialized object, are both
 * refused with IllegalStateException.
 */
package com.dranedor.hornetq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;

import org.hornetq.api.core.client.ClientConsumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HornetQUtilsTest {

	private EmbeddedHornetQManager manager;
	private ThreadSafeClient client;

	@Before
	public void setUp() throws Exception {
		manager = new EmbeddedHornetQManager();
		manager.initialize();
		client = manager.getThreadSafeClient();
	}

	@After
	public void tearDown() throws Exception {
		manager.destroy();
	}

	@Test
	public void bytesAndObjectsGoThroughAndReadBack() throws Exception {
		// ArrayList and String are Serializable, so the whole list can be sent.
		ArrayList<String> list = new ArrayList<String>(Arrays.asList("x", "y"));
		HornetQUtils.sendBytes(client, "utils", new byte[] { 1, 2, 3 });
		HornetQUtils.sendObject(client, "utils", list);

		ClientConsumer consumer = client.getClientConsumer("utils");
		assertArrayEquals(new byte[] { 1, 2, 3 }, HornetQUtils.readBytesFromMessage(consumer.receive(5000)));
		// The list read back is a deserialized copy, so equals compares contents, not identity.
		assertEquals(list, HornetQUtils.readObjectFromMessage(consumer.receive(5000)));
	}

	@Test
	public void unserializableGraphsAndPlainBytesAreRefused() throws Exception {
		try {
			// The plain Object inside the list cannot be serialized, so sendObject has to throw.
			HornetQUtils.sendObject(client, "utils", new ArrayList<Object>(Arrays.asList(new Object())));
			fail("an Object in the graph cannot be serialized");
		} catch (IllegalStateException expected) {
		}

		HornetQUtils.sendBytes(client, "utils", new byte[] { 1, 2, 3 });
		try {
			// The three raw bytes are not a serialized object stream, so reading them as an object
			// must fail.
			HornetQUtils.readObjectFromMessage(client.getClientConsumer("utils").receive(5000));
			fail("plain bytes are no serialized object");
		} catch (IllegalStateException expected) {
		}
	}

}
