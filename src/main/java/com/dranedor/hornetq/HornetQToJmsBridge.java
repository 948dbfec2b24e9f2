/*
 * Moves messages from one HornetQ queue to a JMS destination. The constructor borrows a pooled
 * client from the manager and opens a single consumer on the source address. start then launches
 * concurrentConsumers daemon threads that all poll that one consumer, forward each message through
 * sendMessageToJms as raw bytes or a deserialized object, and acknowledge it once the forward
 * returns. stop clears each thread's flag and gives the client back to the pool. The bridge names
 * itself for JMX from app, source and destination, and reports the status of each thread.
 */
package com.dranedor.hornetq;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.SEVERE;

import com.dranedor.jms.JmsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.jms.Destination;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.lang.StringUtils;
import org.hornetq.api.core.HornetQException;
import org.hornetq.api.core.client.ClientConsumer;
import org.hornetq.api.core.client.ClientMessage;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.jmx.export.naming.SelfNaming;

/**
 * Given a HornetQ address, will continuously poll for messages and then send
 * those via another JmsTemplate to a Destination specified at construction time.
 */
@ManagedResource
public class HornetQToJmsBridge implements SelfNaming {

	private static final transient Logger LOG = Logger.getLogger(HornetQToJmsBridge.class.getName());

	public static enum MessageType {
		BYTES, OBJECT
	};

	static final int DEFAULT_RECEIVE_TIMEOUT_MS = 250;
	/**
	 * Used as the app key when the shorter constructor is called, so the ObjectName still has an
	 * app property.
	 */
	static final String APP_UNDEFINED = "undefined";

	private final ObjectName objectName;
	private final String description;
	private final ThreadSafeClient threadSafeClient;
	private final ClientConsumer clientConsumer;
	private final JmsUtils jmsUtils;
	private final JmsTemplate jmsTemplate;
	private final Destination jmsDestination;
	private final MessageType messageType;
	private final int concurrentConsumers;
	/**
	 * When true, the bridge keeps consuming and acknowledging messages, but sendMessageToJms
	 * forwards nothing.
	 */
	private final boolean blocked;

	/**
	 * Filled only by start and never cleared, which is how start detects a second call.
	 */
	private final List<WorkerThread> workerThreads = new ArrayList<WorkerThread>();

	// How long to wait for a new message before checking again whether to keep running.
	private int receiveTimeoutMs = DEFAULT_RECEIVE_TIMEOUT_MS;

	public HornetQToJmsBridge(EmbeddedHornetQManager embeddedHornetQManager, String sourceQueueAddress, JmsUtils jmsUtils, JmsTemplate jmsTemplate, Destination jmsDestination, MessageType messageType, int concurrentConsumers, boolean blocked) {
		this(embeddedHornetQManager, sourceQueueAddress, jmsUtils, jmsTemplate, jmsDestination, messageType, concurrentConsumers, blocked, APP_UNDEFINED);
	}

	/**
	 * A malformed name throws before any pooled client is borrowed, so nothing has to be returned
	 * to the pool on that path.
	 */
	public HornetQToJmsBridge(EmbeddedHornetQManager embeddedHornetQManager, String sourceQueueAddress, JmsUtils jmsUtils, JmsTemplate jmsTemplate, Destination jmsDestination, MessageType messageType, int concurrentConsumers, boolean blocked, String app) {
		this.jmsUtils = jmsUtils;
		this.jmsTemplate = jmsTemplate;
		this.jmsDestination = jmsDestination;
		this.messageType = messageType;
		this.concurrentConsumers = concurrentConsumers;
		this.blocked = blocked;

		this.description = sourceQueueAddress + " -> " + jmsDestination + " (x" + concurrentConsumers + ")";

		String name = makeObjectName(app, sourceQueueAddress, jmsDestination);
		try {
			objectName = ObjectName.getInstance(name);
		} catch (MalformedObjectNameException e) {
			throw new IllegalStateException("Failed to initialize objectName: " + name, e);
		}

		if (blocked) {
			LOG.warning("JMS -> ADMQ is BLOCKED for " + description);
		}
		// The client is held from construction until stop. Its session is shared by every worker
		// thread, including for the rollback after a failed send.
		threadSafeClient = embeddedHornetQManager.getThreadSafeClient();
		// Creates the durable source queue if it is missing. The consumer is cached per address
		// inside the client, so every worker polls the same object.
		clientConsumer = threadSafeClient.getClientConsumer(sourceQueueAddress);
	}

	@Override
	public ObjectName getObjectName() throws MalformedObjectNameException {
		return objectName;
	}

	public int getReceiveTimeoutMs() {
		return receiveTimeoutMs;
	}

	public void setReceiveTimeoutMs(int receiveTimeoutMs) {
		this.receiveTimeoutMs = receiveTimeoutMs;
	}

	/**
	 * currencyTimeLimit lets JMX cache the returned value for 10 seconds.
	 */
	@ManagedAttribute(currencyTimeLimit = 10)
	public String getStatus() {
		// Joins "threadId=status" pairs with "; ", for example "31=polling; 32=sending 7". The
		// result is empty before start.
		StringBuilder bld = new StringBuilder();
		for (WorkerThread workerThread : workerThreads) {
			if (bld.length() > 0) {
				bld.append("; ");
			}
			bld.append(workerThread.getId());
			bld.append("=");
			bld.append(workerThread.getStatus());
		}
		return bld.toString();
	}

	/**
	 * Starts the configured number of daemon worker threads, which poll for messages.
	 */
	@PostConstruct
	public void start() {
		// Calling start again, even after stop, throws because workerThreads is never emptied.
		if (!workerThreads.isEmpty()) {
			throw new IllegalStateException("Already started?!");
		}

		LOG.info("Starting " + concurrentConsumers + " worker thread(s) for " + description);
		for (int k = 0; k < concurrentConsumers; k++) {
			WorkerThread workerThread = new WorkerThread(description + " " + (k + 1) + " of " + concurrentConsumers);
			// Daemon threads do not keep the JVM alive if stop is never called.
			workerThread.setDaemon(true);
			workerThread.start();
			workerThreads.add(workerThread);
		}
	}

	/**
	 * Stops all worker threads.
	 */
	@PreDestroy
	public void stop() {
		LOG.info("Stopping " + description);

		// Let all worker threads shut down.
		for (WorkerThread workerThread : workerThreads) {
			// Only clears the flag and does not wait. A thread leaves its loop after finishing its
			// current message, or after its current receive ends, which takes at most
			// receiveTimeoutMs.
			workerThread.shutdown();
		}

		// Return the one hornetq client shared by all worker threads to the pool
		threadSafeClient.close();
	}

	/**
	 * Helper thread which runs continuously waiting for HornetQ messages which it sends
	 * off to another JmsTemplate, until it is shut down.
	 */
	private class WorkerThread extends Thread {

		/**
		 * volatile so getStatus, called from a JMX thread, sees the latest value written by run.
		 */
		private volatile String status;
		/**
		 * volatile so the write in shutdown, made on the stopping thread, is seen by the loop in
		 * run.
		 */
		private volatile boolean active = true;

		public WorkerThread(String name) {
			super(name);
		}

		public String getStatus() {
			return status;
		}

		private void shutdown() {
			LOG.fine("Shutting down WorkerThread " + getId() + " for " + description);
			active = false;
		}

		@Override
		public void run() {
			if (LOG.isLoggable(FINE)) {
				LOG.fine("Bridging " + description);
			}
			ClientMessage message = null;
			while (active) {
				status = "polling";
				// Resetting the message on each pass keeps a message from the previous pass from
				// being handled again after a failed receive.
				message = null;
				try {
					// Returns null when nothing arrives within receiveTimeoutMs, which bounds how
					// long a cleared active flag goes unnoticed.
					message = clientConsumer.receive(receiveTimeoutMs);
				} catch (HornetQException e) {
					// Receive failures are logged, and the loop polls again straight away.
					LOG.log(SEVERE, "Failed to receive a message", e);
				}

				if (message == null) {
					continue;
				}

				status = "handling " + message.getMessageID();
				if (LOG.isLoggable(FINER)) {
					LOG.finer("Bridging message id=" + message.getMessageID() + " of type: " + messageType + " for " + description);
				}
				try {
					status = "sending " + message.getMessageID();
					sendMessageToJms(message);
					status = "acknowledging " + message.getMessageID();
					// Only acknowledge the message once the send succeeded
					if (LOG.isLoggable(FINER)) {
						LOG.finer("Message id=" + message.getMessageID() + " sent, acknowledging");
					}
					// Acknowledged only after a successful send; a send failure rolls the message
					// back, so it is delivered again.
					message.acknowledge();
				} catch (HornetQException e) {
					// Reached only when acknowledge fails, because sendMessageToJms declares no
					// checked HornetQException. The message has already been forwarded by this
					// point.
					LOG.log(SEVERE, "Failed to acknowledge message id=" + message.getMessageID() + " of type: " + messageType + " for " + description, e);
				} catch (Exception e) {
					// The message is not acknowledged but rolled back in this case
					LOG.log(SEVERE, "Failed to send message to JMS", e);
					try {
						// Rolls back the session shared through threadSafeClient, which every
						// worker thread uses, not just this one message.
						threadSafeClient.getClientSession().rollback();
					} catch (HornetQException e2) {
						LOG.log(SEVERE, "Failed to roll back message id=" + message.getMessageID() + " for " + description, e2);
					}
				}
			}
			if (LOG.isLoggable(FINE)) {
				LOG.fine("Done bridging " + description);
			}
		}

	}

	/**
	 * A blocked bridge returns normally, so run goes on to acknowledge and the message leaves the
	 * source queue unforwarded. BYTES sends the raw body; any other type is deserialized with Java
	 * serialization first.
	 */
	void sendMessageToJms(ClientMessage message) {
		if (blocked) {
			if (LOG.isLoggable(FINER)) {
				LOG.finer("Discarding message id=" + message.getMessageID() + " of type: " + messageType + " for " + description + ", the bridge is BLOCKED");
			}
		} else if (messageType == MessageType.BYTES) {
			jmsUtils.sendBytes(jmsTemplate, jmsDestination, HornetQUtils.readBytesFromMessage(message));
		} else {
			jmsUtils.sendObject(jmsTemplate, jmsDestination, HornetQUtils.readObjectFromMessage(message));
		}
	}

	static String makeObjectName(String app, String sourceQueueAddress, Destination jmsDestination) {
		return "com.dranedor.hornetq:type=HornetQToJmsBridge," + "app=" + app + ",src=" + sourceQueueAddress + ",dest=" + StringUtils.replace(jmsDestination.toString(), "queue://", "");
	}

}
