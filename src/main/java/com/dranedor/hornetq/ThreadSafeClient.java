package com.dranedor.hornetq;

import org.hornetq.api.core.client.ClientConsumer;
import org.hornetq.api.core.client.ClientProducer;
import org.hornetq.api.core.client.ClientSession;

/**
 * A lightweight hornetq client object, handed out from a pool and
 * given back to it when finished.
 */
public interface ThreadSafeClient {

	/**
	 * The session is shared with everyone using this client, not owned by the caller.
	 */
	ClientSession getClientSession();

	/**
	 * Returns the cached producer for the address, creating it and the queue on first use.
	 */
	ClientProducer getClientProducer(String queueAddress);

	/**
	 * Same caching as for producers; the queue is created if missing.
	 */
	ClientConsumer getClientConsumer(String queueAddress);

	/**
	 * This should be called when you've finished with the client object so that
	 * it can go back into the pool.
	 */
	void close();

}
