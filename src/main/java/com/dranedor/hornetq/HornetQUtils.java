package com.dranedor.hornetq;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.io.IOUtils;
import org.hornetq.api.core.HornetQException;
import org.hornetq.api.core.client.ClientMessage;
import org.hornetq.api.core.client.ClientProducer;
import org.hornetq.api.core.client.ClientSession;
import org.jboss.netty.buffer.ChannelBufferInputStream;

/**
 * Static helpers for sending and reading HornetQ messages.
 */
public final class HornetQUtils {

	/**
	 * No construction allowed.
	 */
	private HornetQUtils() {}

	/**
	 * Sends the bytes to the given address, using the client's {@link ClientProducer}
	 * for that address, which is created if it doesn't exist yet.
	 * 
	 * @param client the client to send the bytes (must have been created by an {@link EmbeddedHornetQManager})
	 * @param queueAddress the address (queue) to send the bytes to 
	 * @param bytes the bytes to send
	 */
	public static void sendBytes(ThreadSafeClient client, String queueAddress, byte[] bytes) {
		sendBytes(client.getClientSession(), client.getClientProducer(queueAddress), bytes);
	}

	/**
	 * Creates a durable message from the given bytes and sends it.
	 * 
	 * @param clientSession the client session
	 * @param clientProducer the client producer
	 * @param bytes the bytes to send
	 */
	public static void sendBytes(ClientSession clientSession, ClientProducer clientProducer, byte[] bytes) {
		// true makes the message durable, so it is stored when server persistence is enabled.
		ClientMessage message = clientSession.createMessage(true);
		message.getBodyBuffer().writeBytes(bytes);
		try {
			clientProducer.send(message);
		} catch (HornetQException e) {
			// Checked HornetQException is rethrown unchecked so callers need no throws clause.
			throw new IllegalStateException("Failed to send bytes", e);
		}
	}

	/**
	 * Sends the serialized object to the given address, using the client's {@link ClientProducer}
	 * for that address, which is created if it doesn't exist yet.
	 * 
	 * @param client the client to send the object (must have been created by an {@link EmbeddedHornetQManager})
	 * @param queueAddress the address (queue) to send the object to 
	 * @param obj the object to send
	 */
	public static void sendObject(ThreadSafeClient client, String queueAddress, Serializable obj) {
		sendObject(client.getClientSession(), client.getClientProducer(queueAddress), obj);
	}

	/**
	 * Sends the given object as a serialized byte stream.
	 * 
	 * @param clientSession the client session
	 * @param clientProducer the client producer
	 * @param obj the Serializable object to send
	 */
	public static void sendObject(ClientSession clientSession, ClientProducer clientProducer, Serializable obj) {
		// Serializes the whole object into memory first; its full size becomes the message body.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// Fails with IOException, rethrown below, if any part of the object graph is not
			// serializable.
			oos.writeObject(obj);
			oos.flush();
		} catch (IOException e) {
			throw new IllegalStateException("Failed to write object", e);
		}
		sendBytes(clientSession, clientProducer, baos.toByteArray());
	}

	public static Serializable readObjectFromMessage(ClientMessage message) {
		// Reads the body from its current reader position; the message body can be read this way
		// only once.
		ChannelBufferInputStream cbis = new ChannelBufferInputStream(message.getBodyBuffer().channelBuffer());
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(cbis);
			// The class must be on this JVM's classpath or ClassNotFoundException is rethrown as
			// IllegalStateException.
			return (Serializable) ois.readObject();
		} catch (IOException e) {
			throw new IllegalStateException("Failed to read object from message", e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Failed to read object from message", e);
		} finally {
			IOUtils.closeQuietly(ois);
			IOUtils.closeQuietly(cbis);
		}
	}

	public static byte[] readBytesFromMessage(ClientMessage message) {
		// The array is sized from getBodySize(), so the whole body is read in one call; an empty
		// body gives a zero-length array.
		byte[] bytes = new byte[message.getBodySize()];
		message.getBodyBuffer().readBytes(bytes);
		return bytes;
	}

}
