/*
 * Adapts a stream list-view listener to the internal list-view listener contract by forwarding
 * each transaction, record, partition-drop and truncate callback unchanged to the wrapped
 * listener. Instances are built only through the static adapt factory, and the adapter always
 * reports priority 0.
 */
package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.query.IStreamListViewListener;
import com.ixdaro.database.internal.view.IListViewListener;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

final class StreamListViewListenerAdapter implements IListViewListener {
	private static final Logger logger =
			Logger.getLogger(StreamListViewListenerAdapter.class.getName());
	private final IStreamListViewListener underlying;

	@Override
	public int getPriority() {
		// Every adapted listener gets the same priority of 0, whatever listener it wraps.
		return 0;
	}

	@Override
	public void transactionStarted(IEpoch epoch, ITransactionInformation information) {
		this.underlying.transactionStarted(epoch, information);
	}

	@Override
	public void transactionCommitted(IEpoch epoch) {
		this.underlying.transactionCommitted(epoch);
	}

	@Override
	public void transactionRolledBack() {
		this.underlying.transactionRolledBack();
	}

	@Override
	public void recordsAdded(
			int partitionId,
			IRecordBlock<? extends IRecordReader> recordBlock) {
		this.underlying.recordsAdded(partitionId, recordBlock);
	}

	@Override
	public void recordsDeleted(
			int partitionId,
			IRecordBlock<? extends IRecordReader> recordBlock) {
		this.underlying.recordsDeleted(partitionId, recordBlock);
	}

	@Override
	public void recordsUpdated(
			int partitionId,
			IRecordBlock<? extends IRecordReader> oldRecordBlock,
			IRecordBlock<? extends IRecordReader> newRecordBlock) {
		this.underlying.recordsUpdated(partitionId, oldRecordBlock, newRecordBlock);
	}

	@Override
	public void partitionDropped(
			int partitionId,
			List<int[]> dropConditions,
			IRecordBlock<? extends IRecordReader> dataRemoved) {
		this.underlying.partitionDropped(partitionId, dropConditions, dataRemoved);
	}

	@Override
	public void truncate() {
		this.underlying.truncate();
	}

	@Override
	public Exception onSelfFailure(Throwable error) {
		// Only RuntimeException is caught here, so an Error thrown by the wrapped listener still
		// reaches the caller.
		try {
			this.underlying.onSelfFailure(error);
		} catch (final RuntimeException e) {
			// Throwable.addSuppressed rejects self-suppression with an IllegalArgumentException,
			// so when the listener rethrows the very error it was given, that error is logged as
			// is.
			if (e != error) {
				e.addSuppressed(error);
			}
			// The logged exception carries the original error as a suppressed entry, so both
			// traces appear together; the message supplier runs only if WARNING is loggable.
			logger.log(
					Level.WARNING,
					e,
					() -> "Listener "
							+ this.underlying
							+ " threw an exception while process an underlying error triggered by one"
							+ " of its callback methods");
		}
		// Failures of the underlying listener are only logged, never returned
		return null;
	}

	/**
	 * Private so that adapt is the only way to create an instance.
	 */
	private StreamListViewListenerAdapter(IStreamListViewListener underlying) {
		this.underlying = underlying;
	}

	/**
	 * Static factory for concrete instances.
	 * @param underlying the original listener of type {@link IStreamListViewListener}.
	 * @return an adapted view listener that delegate invocation to {@code underlying}.
	 */
	public static StreamListViewListenerAdapter adapt(IStreamListViewListener underlying) {
		return new StreamListViewListenerAdapter(underlying);
	}
}
