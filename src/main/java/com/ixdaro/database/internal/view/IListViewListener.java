package com.ixdaro.database.internal.view;

import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;

import java.util.List;

/**
 * Listener of the rows of a view based on a list query.
 */
public interface IListViewListener extends ITransactionalViewListener {

	/**
	 * @return the priority of this listener
	 */
	int getPriority();

	/**
	 * @param partitionId the partition of the rows
	 * @param recordBlock the added rows
	 */
	void recordsAdded(int partitionId, IRecordBlock<? extends IRecordReader> recordBlock);

	/**
	 * @param partitionId the partition of the rows
	 * @param recordBlock the deleted rows
	 */
	void recordsDeleted(int partitionId, IRecordBlock<? extends IRecordReader> recordBlock);

	/**
	 * @param partitionId    the partition of the rows
	 * @param oldRecordBlock the rows before the update
	 * @param newRecordBlock the rows after the update
	 */
	void recordsUpdated(
			int partitionId,
			IRecordBlock<? extends IRecordReader> oldRecordBlock,
			IRecordBlock<? extends IRecordReader> newRecordBlock);

	/**
	 * @param partitionId    the dropped partition
	 * @param dropConditions the conditions of the drop
	 * @param dataRemoved    the removed rows
	 */
	void partitionDropped(
			int partitionId,
			List<int[]> dropConditions,
			IRecordBlock<? extends IRecordReader> dataRemoved);

	/**
	 * All rows of the view were removed.
	 */
	void truncate();
}
