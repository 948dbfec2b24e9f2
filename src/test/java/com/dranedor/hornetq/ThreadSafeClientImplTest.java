/*
 * Checks a client's per-address caches. Producers and consumers come back as the same instance for
 * the same address and as different ones for different addresses. A consumer on a second client
 * attaches to a queue the first client's producer already created. Four threads asking for a
 * consumer on one new address at once leave only one consumer open.
 */
package com.dranedor.hornetq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.hornetq.api.core.SimpleString;
import org.hornetq.api.core.client.ClientConsumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ThreadSafeClientImplTest {

	private EmbeddedHornetQManager manager;

	@Before
	public void setUp() throws Exception {
		manager = new EmbeddedHornetQManager();
		manager.initialize();
	}

	@After
	public void tearDown() throws Exception {
		manager.destroy();
	}

	@Test
	public void cachesPerAddressAndJoinsAnExistingQueue() throws Exception {
		ThreadSafeClient first = manager.getThreadSafeClient();
		assertSame(first.getClientProducer("a"), first.getClientProducer("a"));
		assertNotSame(first.getClientProducer("a"), first.getClientProducer("b"));
		assertSame(first.getClientConsumer("a"), first.getClientConsumer("a"));
		assertNotSame(first.getClientConsumer("a"), first.getClientConsumer("b"));

		// first's producer created the queue, so the second client meets code 101
		ThreadSafeClient second = manager.getThreadSafeClient();
		// Creating this producer first makes the queue exist before the second client asks for its
		// consumer.
		first.getClientProducer("shared");
		ClientConsumer consumer = second.getClientConsumer("shared");
		// A message sent through the first client reaches the consumer on the second client's
		// session.
		HornetQUtils.sendBytes(first, "shared", new byte[] { 7 });
		assertArrayEquals(new byte[] { 7 }, HornetQUtils.readBytesFromMessage(consumer.receive(5000)));
	}

	@Test
	public void concurrentRequestsForANewAddressLeaveOneConsumerOpen() throws Exception {
		final ThreadSafeClient client = manager.getThreadSafeClient();
		// All four threads wait at the barrier and then ask for the consumer together, so they
		// race on an address that has none yet.
		final CyclicBarrier barrier = new CyclicBarrier(4);
		ExecutorService executor = Executors.newFixedThreadPool(4);
		executor.invokeAll(Collections.nCopies(4, new Callable<ClientConsumer>() {
			@Override
			public ClientConsumer call() throws Exception {
				barrier.await();
				return client.getClientConsumer("race");
			}
		}));
		// invokeAll has already waited for all four tasks, so shutdown only releases the pool
		// threads.
		executor.shutdown();
		// A consumer count of 1 shows that the losing threads left no extra consumer open on the
		// queue.
		assertEquals(1, client.getClientSession().queueQuery(new SimpleString("race")).getConsumerCount());
	}

}
