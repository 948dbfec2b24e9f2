/*
 * Checks the manager's client pool and its persistent storage. The first test shows that a closed
 * client is handed out again while a client in use never is, and that destroy closes the sessions
 * of every client handed out. The second stores a small body and a large one, restarts on the same
 * data directory, and reads both back unchanged.
 */
package com.dranedor.hornetq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.hornetq.api.core.client.ClientConsumer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EmbeddedHornetQManagerTest {

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	@Test
	public void poolHandsOutClosedClientsAgainAndDestroyClosesAll() throws Exception {
		EmbeddedHornetQManager manager = new EmbeddedHornetQManager();
		manager.initialize();
		ThreadSafeClient first = manager.getThreadSafeClient();
		first.close();
		// Closing returned the client to the pool, so the next request gets the same instance.
		assertSame(first, manager.getThreadSafeClient());
		ThreadSafeClient second = manager.getThreadSafeClient();
		// first is in use again, so the pool has to create another client.
		assertNotSame(first, second);

		manager.destroy();
		assertTrue(first.getClientSession().isClosed());
		assertTrue(second.getClientSession().isClosed());
	}

	@Test
	public void persistedMessagesSurviveRestartAndLargeBodiesComeBackWhole() throws Exception {
		byte[] small = "small".getBytes();
		// 10240 bytes is above the 1024-byte large-message threshold set below; the five-byte body
		// stays under it.
		byte[] large = new byte[10 * 1024];
		// A fixed seed makes the large body the same on every run.
		new Random(1).nextBytes(large);

		EmbeddedHornetQManager manager = startPersistentManager();
		ThreadSafeClient client = manager.getThreadSafeClient();
		HornetQUtils.sendBytes(client, "durable", small);
		HornetQUtils.sendBytes(client, "durable", large);
		// Nothing was consumed, so both messages must come back from disk after the restart.
		manager.destroy();

		manager = startPersistentManager();
		ClientConsumer consumer = manager.getThreadSafeClient().getClientConsumer("durable");
		assertArrayEquals(small, HornetQUtils.readBytesFromMessage(consumer.receive(5000)));
		assertArrayEquals(large, HornetQUtils.readBytesFromMessage(consumer.receive(5000)));
		manager.destroy();
	}

	private EmbeddedHornetQManager startPersistentManager() throws Exception {
		EmbeddedHornetQManager manager = new EmbeddedHornetQManager();
		manager.setPersistenceEnabled(true);
		// Both managers use the same folder, so the second one finds what the first stored.
		manager.setDataDirectory(temporaryFolder.getRoot());
		manager.setMinLargeMessageSize(1024);
		manager.initialize();
		return manager;
	}

}
