/*
 * Runs as a Spring application: the @Bean methods wire an embedded HornetQ manager, a cached in-VM
 * ActiveMQ connection, a JmsTemplate and a bridge from the HornetQ address to the JMS queue. main
 * first sends every argument as UTF-8 bytes into the HornetQ address and only then receives the
 * same number of messages from the JMS queue, printing each. Last, it reads the bridge's Status
 * attribute through the platform MBean server and closes the context.
 */
package com.dranedor.example;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;

import javax.jms.BytesMessage;
import javax.management.ObjectName;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;

import com.dranedor.hornetq.EmbeddedHornetQManager;
import com.dranedor.hornetq.HornetQToJmsBridge;
import com.dranedor.hornetq.HornetQToJmsBridge.MessageType;
import com.dranedor.hornetq.HornetQUtils;
import com.dranedor.hornetq.ThreadSafeClient;
import com.dranedor.jms.JmsUtils;

/**
 * Example host: a Spring application context, with an in-process ActiveMQ broker as the JMS side,
 * both standing in for the application that uses the library. Each argument goes into a HornetQ
 * address, over the bridge to a JMS queue, and is printed from there.
 */
@Configuration
public class BridgeExample {

	/**
	 * The bridge reads this address and main writes to it, so both must use this constant.
	 */
	static final String SOURCE_ADDRESS = "example.in";
	/**
	 * The bridge forwards to this queue, and main receives from it by name.
	 */
	static final String JMS_QUEUE = "example.out";

	@Bean
	public EmbeddedHornetQManager embeddedHornetQManager() {
		return new EmbeddedHornetQManager();
	}

	@Bean
	public CachingConnectionFactory connectionFactory() {
		// The cached connection keeps the vm:// broker up while the context runs
		return new CachingConnectionFactory(new ActiveMQConnectionFactory("vm://example?broker.persistent=false&broker.useJmx=false"));
	}

	@Bean
	public JmsTemplate jmsTemplate() {
		// In a @Configuration class Spring intercepts calls to @Bean methods, so this call returns
		// the context's single connection factory rather than a new one.
		JmsTemplate jmsTemplate = new JmsTemplate(connectionFactory());
		// Each receive in main waits at most 5000 ms for a forwarded message.
		jmsTemplate.setReceiveTimeout(5000);
		return jmsTemplate;
	}

	@Bean
	public JmsUtils jmsUtils() {
		return new JmsUtils();
	}

	@Bean
	public HornetQToJmsBridge hornetQToJmsBridge() {
		// BYTES matches the sendBytes calls in main; "example" becomes the app key of the bridge's
		// MBean name, as in the app=test name the bridge test expects.
		return new HornetQToJmsBridge(embeddedHornetQManager(), SOURCE_ADDRESS, jmsUtils(), jmsTemplate(), new ActiveMQQueue(JMS_QUEUE), MessageType.BYTES, 1, false, "example");
	}

	@Bean
	public AnnotationMBeanExporter mbeanExporter() {
		// Registers the annotated beans as MBeans so main can query the bridge's Status.
		return new AnnotationMBeanExporter();
	}

	public static void main(String[] args) throws Exception {
		// With no arguments the context is never started.
		if (args.length == 0) {
			System.out.println("Usage: BridgeExample MESSAGE... (each is sent through the bridge and printed)");
			return;
		}
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(BridgeExample.class);
		try {
			// A closed client goes back to the manager's pool, so the client is closed once all
			// sends are done.
			ThreadSafeClient client = context.getBean(EmbeddedHornetQManager.class).getThreadSafeClient();
			for (String arg : args) {
				HornetQUtils.sendBytes(client, SOURCE_ADDRESS, arg.getBytes(StandardCharsets.UTF_8));
			}
			client.close();

			JmsTemplate jmsTemplate = context.getBean(JmsTemplate.class);
			// One receive per argument sent, so every forwarded message is collected.
			for (int k = 0; k < args.length; k++) {
				BytesMessage message = (BytesMessage) jmsTemplate.receive(JMS_QUEUE);
				// getBodyLength returns a long, so it is cast to size the array.
				byte[] bytes = new byte[(int) message.getBodyLength()];
				message.readBytes(bytes);
				System.out.println("Received from " + JMS_QUEUE + ": " + new String(bytes, StandardCharsets.UTF_8));
			}

			ObjectName objectName = context.getBean(HornetQToJmsBridge.class).getObjectName();
			System.out.println("MBean: " + objectName);
			System.out.println("Status: " + ManagementFactory.getPlatformMBeanServer().getAttribute(objectName, "Status"));
		} finally {
			// Closing the context destroys the manager and the bridge even when a receive or the
			// MBean query throws.
			context.close();
		}
	}

}
