package com.dranedor.jms;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

/**
 * Helpers for sending bytes and objects to a JMS destination through a {@link JmsTemplate}.
 */
public class JmsUtils {

	/**
	 * Sends the bytes as a BytesMessage.
	 * 
	 * @param jmsTemplate the template to send with
	 * @param destination the destination to send the bytes to
	 * @param bytes the bytes to send
	 */
	public void sendBytes(JmsTemplate jmsTemplate, Destination destination, final byte[] bytes) {
		// JmsTemplate calls this creator with a session it opens for the send. A JMSException
		// thrown here reaches the caller as Spring's unchecked JmsException from send().
		jmsTemplate.send(destination, new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				BytesMessage message = session.createBytesMessage();
				// The whole array becomes the body. A receiver reads it back by getBodyLength().
				message.writeBytes(bytes);
				return message;
			}
		});
	}

	/**
	 * Sends the object as an ObjectMessage.
	 * 
	 * @param jmsTemplate the template to send with
	 * @param destination the destination to send the object to
	 * @param obj the Serializable object to send
	 */
	public void sendObject(JmsTemplate jmsTemplate, Destination destination, final Serializable obj) {
		// The methods are instance methods so a subclass can override them, as the bridge test
		// does to fail one send.
		jmsTemplate.send(destination, new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				return session.createObjectMessage(obj);
			}
		});
	}

}
