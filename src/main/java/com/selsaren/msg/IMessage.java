package com.selsaren.msg;

/**
 * A message entry. Will be sent to its underlying {@link IMessage#getIdentifier target} if needed.
 *
 * @param <I> message identifier type. Must be a lightweight immutable type. Also called <em>topic</em>.
 * @param <E> message element type
 *
 */
public interface IMessage<I, E> {

	/**
	 * @return the message identifier. Must be immutable and lightweight.
	 */
	I getIdentifier();

	/**
	 * Creates a new chunk for this message.
	 *
	 * @return the new chunk.
	 */
	IMessageChunk<E> newChunk();

	/**
	 * Adds an existing chunk to this message.
	 *
	 * @param chunk chunk to add.
	 */
	void append(IMessageChunk<E> chunk);

	/**
	 * Signals an error when publishing a message.
	 *
	 * @param error underlying error
	 */
	void onError(Throwable error);

	/**
	 * Signals that publishing of this message has begun.
	 */
	void onStarted();

	/**
	 * Signals that publishing of this message completed, along with details about the publication.
	 */
	void onPublished(IPublicationInfo publicationInfo);

}
