package com.ixdaro.database.internal.view;

import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.selsaren.condition.ICondition;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Listener of several streamed views, each known by its {@link StreamingViewId}. The changes of the views are
 * given as asynchronous tasks, children of a given completer.
 */
public interface IAsyncCompositeViewListener extends ITransactionalViewListener {

	/**
	 * Called after {@link #transactionStarted} when the content of the views is about to be sent again in full:
	 * a listener holding the content of its views drops it here.
	 */
	default void reset() {
		// Nothing is held by default.
	}

	/**
	 * @param streamId a view based on a list query
	 * @return the listener of this view
	 */
	IAsyncListViewListener getListListener(StreamingViewId streamId);

	/**
	 * @param streamId a view based on an aggregate query
	 * @return the listener of this view
	 */
	IAsyncAggregateViewListener getAggregateListener(StreamingViewId streamId);

	/**
	 * @param streamId a view
	 * @return true if the listener of this view accepts removals of rows matching other conditions than the true one
	 */
	boolean supportsConditionalRemoveWhere(StreamingViewId streamId);

	/**
	 * Listener of the rows of a view based on a list query.
	 */
	interface IAsyncListViewListener {

		/**
		 * The work may run after this method returns. It runs as child tasks of the given
		 * completer, so the caller knows it is done only when the completer completes.
		 */
		void recordsAddedAsync(
				StreamingViewId streamId,
				int partitionId,
				IRecordBlock<? extends IRecordReader> block,
				CountedCompleter<?> completer);

		void recordsDeletedAsync(
				StreamingViewId streamId,
				int partitionId,
				IRecordBlock<? extends IRecordReader> block,
				CountedCompleter<?> completer);

		void recordsUpdatedAsync(
				StreamingViewId streamId,
				int partitionId,
				IRecordBlock<? extends IRecordReader> oldBlock,
				IRecordBlock<? extends IRecordReader> newBlock,
				CountedCompleter<?> completer);

		/**
		 * The block holds the rows removed with the partition, as dataRemoved does in
		 * IListViewListener.
		 */
		void partitionDroppedAsync(
				StreamingViewId streamId,
				int partitionId,
				List<int[]> dropConditionsFields,
				IRecordBlock<? extends IRecordReader> block,
				CountedCompleter<?> completer);

		/**
		 * Conditions other than the true one belong here only when supportsConditionalRemoveWhere
		 * is true for this view.
		 */
		void removeWhereAsync(
				StreamingViewId streamId,
				int partitionId,
				ICondition condition,
				CountedCompleter<?> completer);
	}

	/**
	 * Listener of the aggregates of a view based on an aggregate query.
	 */
	interface IAsyncAggregateViewListener {

		/**
		 * The completer works as for the list listener: the result is handled by child tasks of
		 * the given completer.
		 */
		void aggregatesAddedAsync(
				StreamingViewId streamId,
				int partitionId,
				IAggregateQueryResult result,
				CountedCompleter<?> completer);

		void removeWhereAsync(
				StreamingViewId streamId,
				int partitionId,
				ICondition condition,
				CountedCompleter<?> completer);
	}
}
