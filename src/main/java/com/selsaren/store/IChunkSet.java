package com.selsaren.store;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.memory.IMemoryMonitored;

import java.util.Set;

/**
 * A set of {@link IChunk chunks}.
 * <p>
 * A {@link IChunkSet chunk set} is used to associate a set of chunks, each chunk being one of its
 * columns.
 * 
 *
 */
public interface IChunkSet extends IWritableTable, IMemoryMonitored {

	/**
	 * Returns the identifier of the chunk set.
	 * 
	 * @return the chunk set ID
	 */
	long getChunkSetId();

	/**
	 * Narrows the inherited column accessor so callers get an IChunk directly.
	 */
	@Override
	IChunk<?> getColumn(int columnIndex);

	/**
	 * Re-declared with the column accessor; replaceBy relies on it to pair columns.
	 */
	@Override
	int getColumnCount();

	/**
	 * Destroys the current chunk set.
	 * 
	 * @return the cleaner
	 */
	Runnable destroy();

	/**
	 * Gets the offsets of the rows equal to the specified object on the specified field.
	 * 
	 * @param columnIndex index of the column
	 * @param value to match
	 * @param rowOffset row offset from which to search for rows matching {@code value}
	 * @param rowIds row-set of rows to match
	 * @param restrictionMinInternalRow min row mapping
	 * @param restrictionMaxInternalRow max row mapping
	 * @param limit limit this number of match if non-negative
	 * @param matchingOffsets the resulting offsets
	 */
	void findRowsEqualTo(
			final int columnIndex,
			final Object value,
			final long rowOffset,
			final IChunkLong rowIds,
			final int restrictionMinInternalRow,
			final int restrictionMaxInternalRow,
			final int limit,
			final IBitmap matchingOffsets);

	/**
	 * Gets the row values equals to the specified object in the specified column.
	 * 
	 * @param columnIndex index of the column
	 * @param value to match
	 * @param restrictionMinInternalRow min restriction to optimize search
	 * @param restrictionMaxInternalRow max restriction to optimize search
	 * @param limit limit this number of match if non-negative
	 * @param matchingOffsets the resulting offsets
	 */
	void findRowsEqualTo(
			final int columnIndex,
			final Object value,
			final int restrictionMinInternalRow,
			final int restrictionMaxInternalRow,
			final int limit,
			final IBitmap matchingOffsets);

	/**
	 * Finds the rows with the offsets specified by a row iterator in which a field holds equal to the
	 * specified value.
	 * 
	 * @param columnIndex index of the column
	 * @param fieldValue the object to match
	 * @param rowsIterator Iterator over the rows to examine
	 * @param rowOffset row offset
	 * @param maxOffset max offset
	 * @param matchingOffsets the resulting offsets
	 */
	void findRowsEqualTo(
			final int columnIndex,
			final Object fieldValue,
			IIntIterator rowsIterator,
			int rowOffset,
			int maxOffset,
			final IBitmap matchingOffsets);

	/**
	 * Gets the row values in the specified values in the specified column.
	 * 
	 * @param columnIndex index of the column
	 * @param values to match
	 * @param rowOffset row offset from which to search for rows matching {@code values}
	 * @param rowIds rows to match
	 * @param restrictionMinInternalRow min restriction to optimize search
	 * @param restrictionMaxInternalRow max restriction to optimize search
	 * @param limit limit this number of match if non-negative
	 * @param matchingOffsets the resulting offsets
	 */
	void findRowsInSet(
			int columnIndex,
			Set<Object> values,
			long rowOffset,
			final IChunkLong rowIds,
			int restrictionMinInternalRow,
			int restrictionMaxInternalRow,
			int limit,
			IBitmap matchingOffsets);

	/**
	 * Gets the row values in the specified values in the specified column.
	 * 
	 * @param columnIndex index of the column
	 * @param values to match
	 * @param restrictionMinInternalRow min restriction to optimize search
	 * @param restrictionMaxInternalRow max restriction to optimize search
	 * @param limit limit this number of match if non-negative
	 * @param matchingOffsets the resulting offsets
	 */
	void findRowsInSet(
			final int columnIndex,
			final Set<Object> values,
			final int restrictionMinInternalRow,
			final int restrictionMaxInternalRow,
			final int limit,
			final IBitmap matchingOffsets);

	/**
	 * Finds the rows with the offsets specified by a row iterator in which a field holds one of the
	 * values specified by the argument set.
	 * 
	 * @param columnIndex index of the column
	 * @param values the values to match
	 * @param rows Iterator over the rows to examine
	 * @param rowOffset row offset
	 * @param maxOffset max offset
	 * @param matchingOffsets the resulting offsets
	 */
	void findRowsInSet(
			int columnIndex,
			Set<Object> values,
			IIntIterator rows,
			int rowOffset,
			int maxOffset,
			IBitmap matchingOffsets);

	/**
	 * Gets the row values equal to the specified value in the specified column, taking a transaction
	 * into account.
	 * 
	 * @param columnIndex index of the column
	 * @param value to match
	 * @param rowIds rows to match
	 * @param restrictionMinInternalRow min restriction to optimize search
	 * @param restrictionMaxInternalRow max restriction to optimize search
	 * @param limit limit this number of match if non-negative
	 * @param matchingOffsets the resulting offsets
	 */
	void findRowsInTransactionEqualTo(
			final int columnIndex,
			final Object value,
			final IChunkLong rowIds,
			final int restrictionMinInternalRow,
			final int restrictionMaxInternalRow,
			final int limit,
			final IBitmap matchingOffsets);

	/**
	 * Gets the row values equal to the specified value in the specified column, taking a transaction
	 * into account.
	 * 
	 * @param columnIndex index of the column
	 * @param value to match
	 * @param rowIds rows to match
	 * @param transactionRows row override
	 * @param restrictionMinInternalRow min restriction to optimize search
	 * @param restrictionMaxInternalRow max restriction to optimize search
	 * @param limit limit this number of match if non-negative
	 * @param matchingOffsets the resulting offsets
	 */
	void findRowsInTransactionEqualTo(
			final int columnIndex,
			final Object value,
			final IChunkLong rowIds,
			final IBitmap transactionRows,
			final int restrictionMinInternalRow,
			final int restrictionMaxInternalRow,
			final int limit,
			final IBitmap matchingOffsets);

	/**
	 * Finds the rows with the offsets specified by a row iterator in which a field holds equal to the
	 * specified value, taking a transaction into account.
	 * 
	 * @param columnIndex index of the column
	 * @param fieldValue the object to match
	 * @param rowsIterator Iterator over the rows to examine
	 * @param transactionRows row override
	 * @param rowOffset row offset
	 * @param maxRowOffset max row offset
	 * @param matchingOffsets the resulting offsets
	 */
	void findRowsInTransactionEqualTo(
			final int columnIndex,
			final Object fieldValue,
			final IIntIterator rowsIterator,
			final IBitmap transactionRows,
			final int rowOffset,
			final int maxRowOffset,
			final IBitmap matchingOffsets);

	/**
	 * Gets the row values in the specified values in the specified column, taking a transaction into
	 * account.
	 * 
	 * @param columnIndex index of the column
	 * @param values set of values to match
	 * @param rowsIterator rows to match
	 * @param restrictionMinInternalRow min restriction to optimize search
	 * @param restrictionMaxInternalRow max restriction to optimize search
	 * @param limit limit this number of match if non-negative
	 * @param matchingOffsets the resulting offsets
	 */
	void findRowsInTransactionInSet(
			final int columnIndex,
			final Set<Object> values,
			final IChunkLong rowsIterator,
			final int restrictionMinInternalRow,
			final int restrictionMaxInternalRow,
			final int limit,
			final IBitmap matchingOffsets);

	/**
	 * Gets the row values in the specified values in the specified column, taking a transaction into
	 * account.
	 * 
	 * @param columnIndex index of the column
	 * @param values set of values to match
	 * @param rowsIterator rows to match
	 * @param transactionRows row override
	 * @param restrictionMinInternalRow min restriction to optimize search
	 * @param restrictionMaxInternalRow max restriction to optimize search
	 * @param limit limit this number of match if non-negative
	 * @param matchingOffsets the resulting offsets
	 */
	void findRowsInTransactionInSet(
			final int columnIndex,
			final Set<Object> values,
			final IChunkLong rowsIterator,
			final IBitmap transactionRows,
			final int restrictionMinInternalRow,
			final int restrictionMaxInternalRow,
			final int limit,
			final IBitmap matchingOffsets);

	/**
	 * Finds the rows with the offsets specified by a row iterator in which a field holds one of the
	 * values specified by the argument set, taking a transaction into account.
	 * 
	 * @param columnIndex index of the column
	 * @param values the values to match
	 * @param rows Iterator over the rows to examine
	 * @param transactionRows row override
	 * @param restrictionMinInternalRow min restriction
	 * @param restrictionMaxInternalRow max restriction
	 * @param matchingOffsets the resulting offsets
	 */
	void findRowsInTransactionInSet(
			final int columnIndex,
			final Set<Object> values,
			final IIntIterator rows,
			final IBitmap transactionRows,
			final int restrictionMinInternalRow,
			final int restrictionMaxInternalRow,
			final IBitmap matchingOffsets);

	/**
	 * Replaces the content stored in this set by the one of given replacement, and returns a cleaner
	 * runnable.
	 * 
	 * @param replacement the chunk set to use instead of the current one
	 * 
	 * @return cleaner
	 */
	public default Runnable replaceBy(IChunkSet replacement) {
		// The identity check must run before the dead check. Otherwise a dead set replaced by
		// itself would be destroyed, when nothing has actually changed.
		if (replacement == this) {
			/*
			 * When the replacement is the current instance, there is nothing to clean !
			 */
			return ActiveCollector.EMPTY_CLEANER;
		}
		// A dead replacement has no content worth taking over, so this set's whole content is
		// released and its destroy cleaner is returned instead.
		if (replacement.isDead()) {
			/*
			 * When the replacement is dead, simply destroy this chunk set.
			 */
			return this.destroy();
		}

		// One cleaner slot per column of this set. Columns are paired by index, so the replacement
		// is expected to expose the same columns in the same order.
		final Runnable[] destructors = new Runnable[getColumnCount()];

		for (int col = 0; col < replacement.getColumnCount(); col++) {
			// Each column takes over the content of its counterpart and returns the cleaner that
			// frees its own previous content. Nothing is freed yet at this point.
			destructors[col] = getColumn(col).replaceBy(replacement.getColumn(col));
		}

		// The per-column cleaners are combined into one runnable, so the caller decides when the
		// old content is released, e.g. after readers of the old data are done.
		return ActiveCollector.merge(destructors);
	}

	/**
	 * Indicate whether the current set should be dead.
	 * 
	 * @return {@code true} if the chunk set should be considered dead
	 */
	public default boolean isDead() {
		// By default a set is never dead, so replaceBy always takes the column-by-column path
		// unless an implementation overrides this.
		return false;
	}
}
