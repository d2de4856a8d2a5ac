package com.ixdaro.database.api.query;

import java.util.concurrent.CompletionStage;

/**
 * Interface through which an {@link IStreamListViewListener} can be unregistered, and the
 * attachment process monitored.
 */
public interface IStreamedViewListenerRegistration extends AutoCloseable {

	/**
	 * Returns the tasks corresponding to the attachment of the listener to the view stores.
	 *
	 * @return the {@link CompletionStage} corresponding to the attachment of the listener to the view stores
	 */
	CompletionStage<Void> getAttachmentProcess();

	/**
	 * Detaches the listener from the view stores.
	 */
	@Override
	void close();
}
