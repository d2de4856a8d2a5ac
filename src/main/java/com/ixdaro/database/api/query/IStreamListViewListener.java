package com.ixdaro.database.api.query;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;

import java.util.List;

/**
 * Listener to react to ListView modifications.
 */
public interface IStreamListViewListener {

	/**
	 * A transaction has started for the given epoch. The given information can help the listener compute intermediate
	 * states.
	 *
	 * @param transactionEpoch The newly created epoch id.
	 * @param txInfo The metadata of the transaction.
	 */
	default void transactionStarted(IEpoch transactionEpoch, ITransactionInformation txInfo) {
	}

	/**
	 * Notify the epoch was committed successfully.
	 * The method should not throw any exception.
	 *
	 * @param transactionEpoch Epoch whose transaction was committed.
	 */
	default void transactionCommitted(IEpoch transactionEpoch) {
	}

	/**
	 * Notify that the transaction was rolled back.
	 */
	default void transactionRolledBack() {
	}

	/**
	 * Bound to self attach failure.
	 * @param throwable Error thrown when binding listener to view partitions.
	 */
	default void onSelfFailure(Throwable throwable) {
	}

	/**
	 * The default implementation ignores additions; partitionId says which partition the block
	 * came from.
	 */
	default void recordsAdded(int partitionId, IRecordBlock<? extends IRecordReader> records) {
	}

	/**
	 * The default implementation ignores deletions in the given partition.
	 */
	default void recordsDeleted(int partitionId, IRecordBlock<? extends IRecordReader> records) {
	}

	/**
	 * The oldValues and newValues blocks are given side by side for the same partition; the
	 * default ignores them.
	 */
	default void recordsUpdated(
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> oldValues,
			final IRecordBlock<? extends IRecordReader> newValues) {
	}

	/**
	 * The default implementation ignores a dropped partition along with its records and the field
	 * indexes of its drop conditions.
	 */
	default void partitionDropped(
			int partitionId,
			List<int[]> dropConditionsFields,
			IRecordBlock<? extends IRecordReader> records) {
	}

	/**
	 * This is the only callback that does not do nothing by default. A listener must override it
	 * to support truncation.
	 */
	default void truncate() {
		// The message names this listener through its toString.
		throw new IxdaRoRuntimeException("Listener does not support truncate : " + this);
	}
}
