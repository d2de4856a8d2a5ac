/*
 * Callbacks, keyed by message identifier, for a message's start, publication and error.
 */
package com.selsaren.msg;

public interface IMessageHandler<I> {

	void onMessageStarted(final I identifier);

	void onMessagePublished(final I identifier, final IPublicationInfo publicationInfo);

	void onError(final I identifier, final Throwable error);

}
