package com.ixdaro.database.internal.view;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.selsaren.multiversion.IEpoch;

/**
 * Listener of a streamed view, told of the transactions changing the view.
 */
public interface ITransactionalViewListener {

	/**
	 * A transaction started; the changes of the view until its end belong to it.
	 *
	 * @param epoch       the epoch of the transaction
	 * @param information describes the transaction
	 */
	void transactionStarted(IEpoch epoch, ITransactionInformation information);

	/**
	 * The transaction was committed.
	 *
	 * @param epoch the epoch of the committed version
	 */
	void transactionCommitted(IEpoch epoch);

	/**
	 * The transaction was rolled back: the changes it sent are void.
	 */
	void transactionRolledBack();

	/**
	 * One of the callbacks of this listener failed.
	 *
	 * @param error the failure
	 * @return the exception to rethrow, or null when the failure was handled
	 */
	Exception onSelfFailure(Throwable error);
}
