package com.dranedor.hornetq;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.INFO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.hornetq.api.core.HornetQException;
import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.core.client.ClientSessionFactory;
import org.hornetq.api.core.client.HornetQClient;
import org.hornetq.api.core.client.ServerLocator;
import org.hornetq.core.client.impl.ServerLocatorImpl;
import org.hornetq.core.config.Configuration;
import org.hornetq.core.config.impl.ConfigurationImpl;
import org.hornetq.core.journal.impl.AIOSequentialFileFactory;
import org.hornetq.core.remoting.impl.invm.InVMAcceptorFactory;
import org.hornetq.core.remoting.impl.invm.InVMConnectorFactory;
import org.hornetq.core.server.JournalType;
import org.hornetq.core.server.embedded.EmbeddedHornetQ;

/**
 * Owns the embedded in-VM HornetQ server, its one session factory and a pool of
 * ThreadSafeClientImpl instances; initialize() must run before getThreadSafeClient() and destroy()
 * after every client is done.
 */
public class EmbeddedHornetQManager {

	private static final transient Logger LOG = Logger.getLogger(EmbeddedHornetQManager.class.getName());

	private static final int DEFAULT_JOURNAL_MIN_FILES = 10;

	private boolean persistenceEnabled = false;

	private File dataDirectory;
	private int journalMinFiles = DEFAULT_JOURNAL_MIN_FILES;
	// Default is 102400 (100 KB)
	private int minLargeMessageSize = HornetQClient.DEFAULT_MIN_LARGE_MESSAGE_SIZE;

	private ServerLocator serverLocator;
	private EmbeddedHornetQ embeddedHornetQ;
	private ClientSessionFactory clientSessionFactory;

	private List<ThreadSafeClientImpl> allClients = new ArrayList<ThreadSafeClientImpl>();
	private Queue<ThreadSafeClientImpl> clientPool = new ConcurrentLinkedQueue<ThreadSafeClientImpl>();

	public void setPersistenceEnabled(boolean persistenceEnabled) {
		this.persistenceEnabled = persistenceEnabled;
	}

	public void setDataDirectory(File dataDirectory) {
		this.dataDirectory = dataDirectory;
	}

	public void setJournalMinFiles(int journalMinFiles) {
		this.journalMinFiles = journalMinFiles;
	}

	public void setMinLargeMessageSize(int minLargeMessageSize) {
		this.minLargeMessageSize = minLargeMessageSize;
	}

	/**
	 * Initializes the embedded HornetQ server and everything needed to create new clients.
	 */
	@PostConstruct
	public void initialize() throws Exception {
		if (LOG.isLoggable(FINE)) {
			LOG.fine("Setting up Configuration");
		}
		Configuration configuration = new ConfigurationImpl();
		configuration.setSecurityEnabled(false);

		configuration.setPersistenceEnabled(persistenceEnabled);
		if (persistenceEnabled) {
			if (LOG.isLoggable(INFO)) {
				// When persistence is enabled, dataDirectory must be set, or this line throws a
				// NullPointerException before the server starts.
				LOG.info("Persistence enabled, using data directory: " + dataDirectory.getCanonicalPath());
			}
			configuration.setPagingDirectory(new File(dataDirectory, "paging").getCanonicalPath());
			configuration.setBindingsDirectory(new File(dataDirectory, "bindings").getCanonicalPath());
			configuration.setJournalDirectory(new File(dataDirectory, "journal").getCanonicalPath());
			// Only applied when persistence is on; with persistence disabled the journal settings
			// are not set here.
			configuration.setJournalMinFiles(journalMinFiles);
			configuration.setLargeMessagesDirectory(new File(dataDirectory, "large-messages").getCanonicalPath());

			// Use AIO when it is supported, otherwise fall back to NIO
			if (AIOSequentialFileFactory.isSupported()) {
				if (LOG.isLoggable(INFO)) {
					LOG.info("Using AIO for max performance");
				}
				configuration.setJournalType(JournalType.ASYNCIO);
			} else {
				if (LOG.isLoggable(INFO)) {
					LOG.info("AIO not available, using NIO (performance may suffer)");
				}
				configuration.setJournalType(JournalType.NIO);
			}
		} else {
			LOG.warning("Persistence disabled");
		}

		configuration.setClusterUser("");
		configuration.setClusterPassword("");

		// The same connector instance is registered on the server and given to the ServerLocator
		// below, so clients connect through the in-VM acceptor added next.
		TransportConfiguration connectorConfiguration = new TransportConfiguration(InVMConnectorFactory.class.getName());
		configuration.getConnectorConfigurations().put("in-vm", connectorConfiguration);

		configuration.getAcceptorConfigurations().add(new TransportConfiguration(InVMAcceptorFactory.class.getName()));

		if (LOG.isLoggable(INFO)) {
			LOG.info("Starting EmbeddedHornetQ");
		}
		embeddedHornetQ = new EmbeddedHornetQ();
		embeddedHornetQ.setConfiguration(configuration);
		embeddedHornetQ.start();

		if (LOG.isLoggable(FINE)) {
			LOG.fine("Creating ServerLocator and tuning for max performance");
		}
		// Created only after the server has started, so the session factory below has something to
		// connect to.
		serverLocator = new ServerLocatorImpl(false, connectorConfiguration);

		serverLocator.disableFinalizeCheck();
		// -1 disables flow control and rate limiting
		serverLocator.setProducerWindowSize(-1);
		serverLocator.setProducerMaxRate(-1);
		serverLocator.setConsumerWindowSize(-1);
		serverLocator.setConsumerMaxRate(-1);

		// Durable sends return without waiting for the server, so a send can succeed at the caller
		// before the message is stored.
		serverLocator.setBlockOnDurableSend(false);

		// Only override the default (102400) when configured differently
		if (minLargeMessageSize != HornetQClient.DEFAULT_MIN_LARGE_MESSAGE_SIZE) {
			if (LOG.isLoggable(INFO)) {
				LOG.info("Using non-default minLargeMessageSize: " + minLargeMessageSize);
			}
			serverLocator.setMinLargeMessageSize(minLargeMessageSize);
		}

		if (LOG.isLoggable(FINE)) {
			LOG.fine("Creating ClientSessionFactory");
		}
		clientSessionFactory = serverLocator.createSessionFactory();

		if (LOG.isLoggable(FINE)) {
			LOG.fine("Embedded HornetQ is good to go");
		}
	}

	/**
	 * Destroys the embedded HornetQ server.
	 */
	@PreDestroy
	public void destroy() throws Exception {
		// Clean up all of the ThreadSafeClient instances we created.
		for (ThreadSafeClientImpl client : allClients) {
			if (LOG.isLoggable(FINE)) {
				LOG.fine("Closing ThreadSafeClient id=" + client.getId());
			}
			client.destroy();
		}

		if (LOG.isLoggable(FINE)) {
			LOG.fine("Closing ClientSessionFactory");
		}
		// If initialize() failed partway, this field is still null and destroy() throws here.
		clientSessionFactory.close();

		if (LOG.isLoggable(FINE)) {
			LOG.fine("Closing ServerLocator");
		}
		serverLocator.close();

		if (LOG.isLoggable(FINE)) {
			LOG.fine("Stopping EmbeddedHornetQ");
		}
		embeddedHornetQ.stop();
	}

	/**
	 * The ClientSessionFactory is created once and used to create the
	 * sessions of the ThreadSafeClient pool, but this method is exposed
	 * for other possible needs.
	 * 
	 * @return the ClientSessionFactory instance
	 */
	public ClientSessionFactory getClientSessionFactory() {
		return clientSessionFactory;
	}

	/**
	 * Maintains a pool of lightweight hornetq client objects.
	 * Use this method instead of manually creating clients.
	 * Call the {@link ThreadSafeClient#close} method to return the instance to the pool
	 * when you're finished with it. This will NOT actually close the underlying hornetq objects,
	 * it will simply make this instance available for reuse by other threads.
	 * <p>
	 * The underlying hornetq objects are closed when this manager itself is destroyed.
	 * 
	 * @return a ThreadSafeClient instance, retrieved from the pool 
	 */
	public ThreadSafeClient getThreadSafeClient() {
		// Grab a client from the pool
		ThreadSafeClientImpl client = clientPool.poll();

		// If there wasn't one available, create it but make sure to
		// track it in allClients so we can clean them up
		if (client == null) {
			if (LOG.isLoggable(FINE)) {
				LOG.fine("Creating a new ThreadSafeClient instance");
			}
			try {
				client = new ThreadSafeClientImpl(this);
			} catch (HornetQException e) {
				throw new IllegalStateException("Failed to create new client instance", e);
			}
			// allClients is a plain ArrayList, so every add is guarded by synchronizing on it;
			// destroy() iterates it without that lock and assumes no concurrent creation.
			synchronized (allClients) {
				allClients.add(client);
				if (LOG.isLoggable(FINE)) {
					LOG.fine("Created ThreadSafeClient id=" + client.getId() + ", total is now " + allClients.size());
				}
			}
		} else {
			if (LOG.isLoggable(FINE)) {
				LOG.fine("Reusing ThreadSafeClient id=" + client.getId());
			}
		}

		return client;
	}

	/**
	 * No check for duplicates: calling close() twice on one client queues it twice, and two
	 * threads could then share it.
	 */
	void returnToPool(ThreadSafeClientImpl client) {
		if (LOG.isLoggable(FINE)) {
			LOG.fine("ThreadSafeClient id=" + client.getId() + " is being returned to the pool");
		}
		// Only the pool is updated; the client stays in allClients so destroy() still closes it.
		clientPool.add(client);
	}

}
