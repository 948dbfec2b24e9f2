/*
 * Wraps one started HornetQ client session, created from the manager's session factory. Producers
 * and consumers are added lazily, one of each per queue address, each after making sure a durable
 * queue named after that address exists. The two concurrent maps let many threads ask for
 * producers and consumers at once; when two threads race, the losing creator closes its duplicate.
 * close hands the instance back to the manager's pool and leaves everything open. Only destroy,
 * called by the manager on shutdown, closes the consumers, then the producers, then the session.
 */
package com.dranedor.hornetq;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.INFO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.hornetq.api.core.HornetQException;
import org.hornetq.api.core.client.ClientConsumer;
import org.hornetq.api.core.client.ClientProducer;
import org.hornetq.api.core.client.ClientSession;

public class ThreadSafeClientImpl implements ThreadSafeClient {

	private static final transient Logger LOG = Logger.getLogger(ThreadSafeClientImpl.class.getName());

	/**
	 * Shared by all instances in the JVM. incrementAndGet gives 1 to the first client, then 2, 3
	 * and so on; the ids serve to tell clients apart in logs.
	 */
	private static final AtomicInteger ID_SEQUENCE = new AtomicInteger();

	private final int id;
	private final EmbeddedHornetQManager embeddedHornetQManager;
	private final ClientSession clientSession;
	/**
	 * Keys are queue addresses. Entries are never removed, so each address keeps one producer, and
	 * one consumer in the map below, until destroy.
	 */
	private final ConcurrentMap<String, ClientProducer> clientProducersByQueueAddress = new ConcurrentHashMap<String, ClientProducer>();
	private final ConcurrentMap<String, ClientConsumer> clientConsumersByQueueAddress = new ConcurrentHashMap<String, ClientConsumer>();

	/**
	 * Package-private so that clients come from the manager's pool. It needs an initialized
	 * manager, since it calls getClientSessionFactory.
	 */
	ThreadSafeClientImpl(EmbeddedHornetQManager embeddedHornetQManager) throws HornetQException {
		this.id = ID_SEQUENCE.incrementAndGet();
		this.embeddedHornetQManager = embeddedHornetQManager;

		if (LOG.isLoggable(FINE)) {
			LOG.fine("Creating ClientSession (id=" + id + ")");
		}
		clientSession = embeddedHornetQManager.getClientSessionFactory().createSession();
		if (LOG.isLoggable(FINE)) {
			LOG.fine("Starting ClientSession (id=" + id + ")");
		}
		// A HornetQ session must be started before its consumers receive messages.
		clientSession.start();
	}

	public int getId() {
		return id;
	}

	/**
	 * Return this instance to the pool.
	 */
	@Override
	public void close() {
		// Leaves the session, producers and consumers open for the next borrower. A second call
		// adds the same instance to the pool again.
		embeddedHornetQManager.returnToPool(this);
	}

	/**
	 * A HornetQException from any close propagates at once, and the objects after it stay open.
	 */
	void destroy() throws HornetQException {
		for (Map.Entry<String, ClientConsumer> entry : clientConsumersByQueueAddress.entrySet()) {
			if (LOG.isLoggable(FINE)) {
				LOG.fine("Closing ClientConsumer for " + entry.getKey() + " (id=" + id + ")");
			}
			entry.getValue().close();
		}
		for (Map.Entry<String, ClientProducer> entry : clientProducersByQueueAddress.entrySet()) {
			if (LOG.isLoggable(FINE)) {
				LOG.fine("Closing ClientProducer for " + entry.getKey() + " (id=" + id + ")");
			}
			entry.getValue().close();
		}

		if (LOG.isLoggable(FINE)) {
			LOG.fine("Closing ClientSession (id=" + id + ")");
		}
		clientSession.close();
	}

	@Override
	public ClientSession getClientSession() {
		return clientSession;
	}

	@Override
	public ClientProducer getClientProducer(String queueAddress) {
		// Fast path: a cached producer is returned without touching the session or the queue.
		ClientProducer clientProducer = clientProducersByQueueAddress.get(queueAddress);
		if (clientProducer == null) {
			if (LOG.isLoggable(INFO)) {
				LOG.info("Creating ClientProducer for " + queueAddress + " (id=" + id + ")");
			}

			// The queue may or may not already exist, make sure it does
			ensureQueueExists(queueAddress, queueAddress, true);

			try {
				clientProducer = clientSession.createProducer(queueAddress);
			} catch (HornetQException e) {
				throw new IllegalStateException("Failed to create ClientProducer for " + queueAddress + " (id=" + id + ")", e);
			}

			// This only puts if absent (and returns the current value associated with the key)
			ClientProducer existing = clientProducersByQueueAddress.putIfAbsent(queueAddress, clientProducer);
			if (existing != null) {
				// Another thread got there first, close ours and use its instance
				try {
					clientProducer.close();
				} catch (HornetQException e) {
					throw new IllegalStateException("Failed to close ClientProducer for " + queueAddress + " (id=" + id + ")", e);
				}
				clientProducer = existing;
			}
		}

		// Every caller asking for the same address ends up with the instance stored in the map.
		return clientProducer;
	}

	@Override
	public ClientConsumer getClientConsumer(String queueAddress) {
		ClientConsumer clientConsumer = clientConsumersByQueueAddress.get(queueAddress);
		// Uses the same create-then-putIfAbsent pattern as getClientProducer, so concurrent first
		// calls can briefly create and then close an extra consumer.
		if (clientConsumer == null) {
			if (LOG.isLoggable(INFO)) {
				LOG.info("Creating ClientConsumer for " + queueAddress + " (id=" + id + ")");
			}

			// The queue may or may not already exist, make sure it does
			ensureQueueExists(queueAddress, queueAddress, true);

			try {
				clientConsumer = clientSession.createConsumer(queueAddress);
			} catch (HornetQException e) {
				throw new IllegalStateException("Failed to create ClientConsumer for " + queueAddress + " (id=" + id + ")", e);
			}

			// This only puts if absent (and returns the current value associated with the key)
			ClientConsumer existing = clientConsumersByQueueAddress.putIfAbsent(queueAddress, clientConsumer);
			if (existing != null) {
				// Another thread got there first, close ours and use its instance
				try {
					clientConsumer.close();
				} catch (HornetQException e) {
					throw new IllegalStateException("Failed to close ClientConsumer for " + queueAddress + " (id=" + id + ")", e);
				}
				clientConsumer = existing;
			}
		}

		return clientConsumer;
	}

	/**
	 * Both callers pass the address as the queue name, with durable set to true, so each address
	 * gets one durable queue of the same name.
	 */
	void ensureQueueExists(String queueAddress, String queueName, boolean durable) {
		if (LOG.isLoggable(FINE)) {
			LOG.fine("Ensuring queue exists: " + queueAddress + " (id=" + id + ")");
		}
		try {
			// Creation is attempted on every call, so an existing queue is recognised through the
			// QUEUE_EXISTS error code rather than by a lookup.
			clientSession.createQueue(queueAddress, queueName, durable);
			if (LOG.isLoggable(FINE)) {
				LOG.fine("Created queue: " + queueAddress + " (id=" + id + ")");
			}
		} catch (HornetQException e) {
			// Ignore "code=101" because that just means the queue already exists
			if (e.getCode() != HornetQException.QUEUE_EXISTS) {
				// Any other failure is rethrown unchecked, and getClientProducer and
				// getClientConsumer let it reach their callers.
				throw new IllegalStateException("Failed to create queue: " + queueAddress + " (id=" + id + ")", e);
			} else if (LOG.isLoggable(FINE)) {
				LOG.fine("Queue exists already: " + queueAddress + " (id=" + id + ")");
			}
		}
	}

}
