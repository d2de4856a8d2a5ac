package com.selsaren.chunk.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkSingleValue;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;

import java.util.Objects;

/**
 * A chunk where every row holds the same object, possibly null: nothing is stored per row.
 *
 * @param <K> the type of the value
 */
public class ChunkSingleObject<K> extends AChunk<K> implements IChunkSingleValue<K> {

	private static final long serialVersionUID = 1L;

	/** The number of rows. */
	protected final int capacity;

	/** The value of every row. */
	protected final K value;

	/**
	 * Creates a chunk where every row holds the given value.
	 *
	 * @param capacity the number of rows
	 * @param value the value of every row, possibly null
	 */
	public ChunkSingleObject(final int capacity, final K value) {
		this.capacity = capacity;
		this.value = value;
	}

	@Override
	public K getValue() {
		return this.value;
	}

	@Override
	public boolean matches(final Object object) {
		// Null matches only when the value is null. Otherwise equals on the value decides.
		return Objects.equals(this.value, object);
	}

	@Override
	public int getBindingType() {
		// 128 is not one of the primitive cases in Chunks.ChunkBinding, so copies from this chunk
		// go through read and write of objects.
		return 128;
	}

	@Override
	public boolean isPrimitive() {
		return false;
	}

	@Override
	public int capacity() {
		return this.capacity;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public boolean isNull(final int position) {
		// Either every row is null or none is.
		return this.value == null;
	}

	@Override
	public K read(final int position) {
		return this.value;
	}

	@Override
	public void write(final int position, final Object value) {
		if (!Objects.equals(this.value, value)) {
			// An equal value, including null over null, is accepted and changes nothing. Any other
			// value throws.
			throw new UnsupportedOperationException("The chunk holds the single value " + this.value + " and cannot hold " + value);
		}
	}

	@Override
	public void copyInto(final int position, final IWritableCell cell) {
		if (this.value == null) {
			cell.writeNull();
		} else {
			cell.write(this.value);
		}
	}

	@Override
	public void writeFromCell(final int position, final IReadableCell cell) {
		// The cell's value must equal the held value, or write throws.
		write(position, cell.read());
	}

	@Override
	public void transfer(final IWritableTable dataStore, final int fieldIndex, final int[] out, final int size) {
		// out holds pairs of rows, and only the second of each pair, the destination row, is read.
		// Example: out = {3, 10, 7, 11} with size 2 writes the value into rows 10 and 11.
		for (int i = 0, j = 1; i < size; ++i, j += 2) {
			dataStore.write(out[j], fieldIndex, this.value);
		}
	}

	/**
	 * Nothing is stored per row, so nothing is reset.
	 */
	@Override
	public void reset() {
	}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}

	/**
	 * The compressed chunk holds the same value over the new size.
	 */
	@Override
	public IChunk<K> compress(final IRowMapping mapping, final int[] out, final int newMaxSize,
			final IChunkFactory<K> underlyingChunkCreator) {
		// Every row holds the value, so no row needs remapping. Only the size changes.
		return new ChunkSingleObject<>(newMaxSize, this.value);
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return 32L;
	}

}
