package com.selsaren.msg;

import java.util.Collection;

/**
 * Entry point of a pubsub mechanism for a single message topic.
 *
 * @param <I> message identifier type. Also the base type of supported topics.
 * @param <E> message element type
 *
 */
public interface IMessageChannel<I, E> {

	/**
	 *
	 * @return the unique identifier of this topic.
	 */
	String getTopic();

	/**
	 * Creates a new message using this handler to publish it.
	 *
	 * @param identifier identifier of the message
	 * @return message to append elements to.
	 */
	<T extends I> IMessage<T, E> newMessage(T identifier);

	/**
	 * Sends a message;
	 *
	 * @param message message to send.
	 */
	<T extends I> void send(IMessage<T, E> message);

	/**
	 * Sends a message;
	 *
	 * @param t identifier of the message
	 * @param message message collection to send.
	 */
	<T extends I> void sendMessage(T t, Collection<? extends E> message);

	/**
	 * Returns a channel that reports message lifecycle events (start, publication, error) to the
	 * given handler.
	 */
	IMessageChannel<I, E> withMessageHandler(IMessageHandler<I> messageHandler);

}
