/*
 * Presents a chunk set, one chunk per sub-column, as a single chunk whose value at a row is a
 * reader over that row of every sub-chunk. Writes go column by column into the set, and reads
 * build either a row array or a cursor-backed reader. Capacity, liveness, reset, release and
 * memory all come from the set or its chunks. Cell-based access, transfer and compression are
 * refused with exceptions.
 */
package com.selsaren.chunk.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkComposite;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.column.IInternalCompositeColumnCursor;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkSet;

/**
 * A composite chunk: each of its rows is the row of a chunk set holding one chunk per sub-column.
 * Its rows are read and written through a cursor of the composite column.
 */
public class ChunkComposite extends AChunk<IArrayReader> implements IChunkComposite {

	private static final long serialVersionUID = 1L;

	/** The chunks of the sub-columns. */
	protected final ChunkSet chunkSet;

	/**
	 * Creates a composite chunk over the given chunks.
	 *
	 * @param chunkSet the chunks of the sub-columns
	 */
	public ChunkComposite(final ChunkSet chunkSet) {
		this.chunkSet = chunkSet;
	}

	@Override
	public void copy(final int pos, final IArrayReader sourceIndex) {
		// Sub-column i receives the source's value at index i, so the source must hold at least
		// getColumnCount() entries.
		for (int i = 0; i < getColumnCount(); ++i) {
			this.chunkSet.write(pos, i, sourceIndex.read(i));
		}
	}

	@Override
	public void moveCursor(final IInternalCompositeColumnCursor cursor, final int rowInChunk) {
		cursor.move(this.chunkSet, rowInChunk);
	}

	@Override
	public int getColumnCount() {
		return this.chunkSet.getColumnCount();
	}

	@Override
	public Object[] readRow(final int position) {
		// A new array is built on each call, holding one value per sub-column in column order.
		final Object[] row = new Object[getColumnCount()];
		for (int i = 0; i < row.length; ++i) {
			row[i] = this.chunkSet.read(position, i);
		}
		return row;
	}

	/**
	 * Returns a reader of the row, the position given to it being the index of a sub-column.
	 */
	@Override
	public IArrayReader read(final int position) {
		// A new reader is made on each call, so readers of different rows can be held at the same
		// time.
		final ColumnsReaderWithCursor reader = new ColumnsReaderWithCursor(this.chunkSet.getChunks());
		reader.moveToRow(position);
		return reader;
	}

	@Override
	public boolean isNull(final int position) {
		// A row is never reported null, whatever its sub-columns hold.
		return false;
	}

	@Override
	public boolean canCollectVectors() {
		return false;
	}

	@Override
	public int capacity() {
		// The first chunk stands for all of them, so the set must hold at least one chunk, and its
		// chunks are taken to share one capacity.
		return this.chunkSet.getChunks()[0].capacity();
	}

	@Override
	public int getBindingType() {
		return -1;
	}

	@Override
	public boolean isPrimitive() {
		return false;
	}

	@Override
	public boolean isDead() {
		// Liveness, like capacity, is read from the first chunk only.
		return this.chunkSet.getChunks()[0].isDead();
	}

	@Override
	public void copyInto(final int position, final IWritableCell cell) {
		// Single-cell access is refused; the message points callers to the chunk set or the
		// decorated composite column.
		throw new IllegalStateException("Read operations on a CompositeChunk are not allowed, fetch the underlying Chunkset or use the Decorated CompositeColumn");
	}

	@Override
	public void writeFromCell(final int position, final IReadableCell cell) {
		throw new IllegalStateException("Write operations on a CompositeChunk are not allowed, fetch the underlying Chunkset or use the Decorated CompositeColumn");
	}

	@Override
	public void transfer(final IWritableTable dataStore, final int fieldIndex, final int[] out, final int size) {
		throw new UnsupportedOperationException("This method is not implemented for the " + getClass().getName());
	}

	@Override
	public IChunk<IArrayReader> compress(final IRowMapping mapping, final int[] out, final int newMaxSize, final IChunkFactory<IArrayReader> underlyingChunkCreator) {
		throw new UnsupportedOperationException("This method is not implemented for the " + getClass().getName());
	}

	@Override
	public void reset() {
		for (final IChunk<?> chunk : this.chunkSet.getChunks()) {
			chunk.reset();
		}
	}

	@Override
	public Runnable destroy() {
		return this.chunkSet.destroy();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The set's own statistic is returned as is, so this chunk's id and length are not added
		// as attributes the way AChunk adds them.
		return this.chunkSet.getMemoryStatistic();
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return this.chunkSet.getMemoryStatistic().getRetainedOffHeap();
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return this.chunkSet.getMemoryStatistic().getRetainedOnHeap();
	}

}
