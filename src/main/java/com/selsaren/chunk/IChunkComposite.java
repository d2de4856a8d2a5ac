/*
 * Declares the chunk contract for rows that span several columns: each position reads back as an
 * IArrayReader, full rows are fetched through readRow and copied in with copy, and moveCursor
 * places a composite column cursor on a row. The interface also inherits vector collection from
 * ICanCollectVectors and is Serializable. Its defaults turn the single-value paths of IChunk into
 * exceptions: writes, primitive reads and the cursor factory throw, as does every search variant.
 * Callers must go through the underlying chunks or the decorating column for those operations.
 */
package com.selsaren.chunk;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.column.IInternalCompositeColumnCursor;

import java.io.Serializable;
import java.util.Set;

/**
 * Interface for composite chunks.
 */
public interface IChunkComposite extends ICanCollectVectors<IArrayReader>, Serializable { // NOSONAR

	/**
	 * Copies the values of <code>sourceIndex</code> into <code>pos</code>.
	 *
	 * @param pos         The position to copy the values into.
	 * @param sourceIndex The values to copy.
	 */
	void copy(final int pos, final IArrayReader sourceIndex);

	/**
	 * Move the cursor to the <code>row</code> of the chunk.
	 *
	 * @param cursor         The cursor to move.
	 * @param rowInChunk The row to move the cursor to.
	 */
	void moveCursor(final IInternalCompositeColumnCursor cursor, final int rowInChunk);

	/**
	 * Returns the number of column in this chunk.
	 * @return the number of column in this chunk
	 */
	int getColumnCount();

	/**
	 * Returns an array of values.
	 *
	 * @param position The position to read the values at.
	 * @return an array of values representing the column data at the given position.
	 */
	Object[] readRow(final int position);

	/**
	 * Writing one Object at a position is refused with IllegalStateException, so values enter only
	 * through copy with a whole IArrayReader; the message points callers at the underlying chunk
	 * set or the decorated composite column.
	 */
	@Override
	default void write(final  int position, final Object value) {
		throw new IllegalStateException("Write operations on a CompositeChunk are not allowed, fetch the underlying Chunkset or use the Decorated CompositeColumn");
	}

	/**
	 * Every findRowsEqualTo, findRowsInSet and findRowsInTransaction default below follows one
	 * pattern. It ignores all arguments and leaves the bitmap untouched. It throws
	 * UnsupportedOperationException naming the concrete class, so a failing call identifies which
	 * composite implementation was reached.
	 */
	@Override
	default void findRowsEqualTo(final Object value,
			final long transactionStorageIndex,
			final IChunkLong transactionVersionChunk,
			final int offset, final int chunkLimit, final IRowMapping rowMapping, int bound, IBitmap bitmap) {
		throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
	}

	@Override
	default void findRowsEqualTo(final Object value, final int offset, final int chunkLimit, final IRowMapping rowMapping,
			int bound, IBitmap bitmap) {
		throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
	}

	@Override
	default void findRowsEqualTo(final Object value,
								 final IIntIterator toMatch,
								 final int offset,
								 final IRowMapping rowMapping,
								 int bound,
								 IBitmap bitmap) {
		throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
	}

	@Override
	default void findRowsInSet(final Set<Object> values,
			final IIntIterator toMatch,
			final int offset,
			final IRowMapping rowMapping,
			int bound,
			IBitmap bitmap)  {
		throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
	}

	@Override
	default void findRowsInSet(final Set<Object> values, final int offset,
			final int chunkLimit,
			final IRowMapping rowMapping,
			int bound,
			IBitmap bitmap) {
		throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
	}

	@Override
	default void findRowsInSet(final Set<Object> values, final long transactionStorageIndex,
			final IChunkLong transactionVersionChunk,
			final int offset, final int chunkLimit, final IRowMapping rowMapping, int bound,IBitmap bitmap) {
		throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
	}

	/**
	 * The transaction-aware searches, with or without deletion markers and with a limit or an
	 * IIntIterator of rows, are rejected the same way as the plain ones. An implementation that
	 * needs them must override each signature separately.
	 */
	@Override
	default void findRowsInTransactionEqualTo(final Object value, final IChunkLong transactionVersionChunk,
			final int offset, final int chunkLimit, final IRowMapping rowMapping, int bound, IBitmap bitmap) {
		throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
	}

	@Override
	default void findRowsInTransactionEqualTo(final Object value, final IChunkLong transactionVersionChunk,
			final IBitmap deletionMarkersChunk, final int offset, final int chunkLimit, final IRowMapping rowMapping, int bound,
			IBitmap bitmap) {
		throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
	}

	@Override
	default void findRowsInTransactionEqualTo(final Object value,
			final IIntIterator toMatch,
			final IBitmap deletionMarkers,
			final int offset,
			final IRowMapping rowMapping,
			int bound,
			IBitmap bitmap) {
		throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
	}

	@Override
	default void findRowsInTransactionInSet(final Set<Object> values, final IIntIterator toMatch,
			final IBitmap deletionMarkers,
			final int offset, final IRowMapping rowMapping, int bound, IBitmap bitmap) {
		throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
	}

	@Override
	default void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong transactionVersionChunk,
			final IBitmap deletionMarkersChunk, final int offset, final int chunkLimit, final IRowMapping rowMapping,
			int bound,
			IBitmap bitmap) {
		throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
	}

	@Override
	default void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong transactionVersionChunk, final int offset,
			final int chunkLimit, final IRowMapping rowMapping, int bound, IBitmap bitmap) {
		throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
	}

	/**
	 * The primitive readers readInt, readDouble, readLong and readBoolean throw
	 * IllegalStateException, like write, because one position holds several column values and has
	 * no single primitive. readRow or read return the full row instead.
	 */
	@Override
	default int readInt(final  int position) {
		throw new IllegalStateException("Read operations on a CompositeChunk are not allowed, fetch the underlying Chunkset or use the Decorated CompositeColumn");
	}

	@Override
	default double readDouble(final int position) {
		throw new IllegalStateException("Read operations on a CompositeChunk are not allowed, fetch the underlying Chunkset or use the Decorated CompositeColumn");
	}

	@Override
	default long readLong(final int position) {
		throw new IllegalStateException("Read operations on a CompositeChunk are not allowed, fetch the underlying Chunkset or use the Decorated CompositeColumn");

	}

	@Override
	default boolean readBoolean(final int position) {
		throw new IllegalStateException("Read operations on a CompositeChunk are not allowed, fetch the underlying Chunkset or use the Decorated CompositeColumn");
	}

	/**
	 * Overrides the IChunk default that would wrap this chunk in a ChunkCursor. Cursors must be
	 * built on the underlying chunks instead.
	 */
	@Override
	default IArrayCursor createArrayCursor() {
		throw new UnsupportedOperationException("Creating a cursor over a CompositeChunk is not allowed, fetch the underlying chunks to do so.");
	}
}
