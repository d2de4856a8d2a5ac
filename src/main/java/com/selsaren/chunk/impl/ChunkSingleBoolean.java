package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IChunkSingleValue;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;

/**
 * A chunk of booleans where every row holds the same value: nothing is stored per row.
 */
public class ChunkSingleBoolean extends AChunk<Boolean> implements IChunkSingleValue<Boolean>, IChunkBoolean {

	private static final long serialVersionUID = 1L;

	/** The number of rows. */
	protected final int capacity;

	/** The value of every row. */
	protected final boolean value;

	/**
	 * Creates a chunk where every row holds the given value.
	 *
	 * @param capacity the number of rows
	 * @param value the value of every row
	 */
	public ChunkSingleBoolean(final int capacity, final boolean value) {
		this.capacity = capacity;
		this.value = value;
	}

	@Override
	public Boolean getValue() {
		return this.value;
	}

	@Override
	public boolean matches(final Object object) {
		return object instanceof Boolean && ((Boolean) object).booleanValue() == this.value;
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
		return false;
	}

	@Override
	public Boolean read(final int position) {
		return this.value;
	}

	@Override
	public boolean readBoolean(final int position) {
		return this.value;
	}

	@Override
	public boolean equals(final int position, final boolean value) {
		return this.value == value;
	}

	@Override
	public void write(final int position, final Object value) {
		// Null is rejected as a change. A value that is not a Boolean fails with a
		// ClassCastException instead.
		if (value == null || ((Boolean) value).booleanValue() != this.value) {
			throw changed(value);
		}
	}

	@Override
	public void writeBoolean(final int position, final boolean value) {
		if (value != this.value) {
			throw changed(value);
		}
	}

	@Override
	public void fill(final boolean value) {
		// The position is ignored: filling succeeds only with the value already held and throws
		// otherwise.
		writeBoolean(0, value);
	}

	@Override
	public void transfer(final IWritableTable dataStore, final int fieldIndex, final int[] out, final int size) {
		// The out array holds pairs, and only the odd entries are read, as the target rows. With
		// size 2, rows out[1] and out[3] are written.
		for (int i = 0, j = 1; i < size; ++i, j += 2) {
			dataStore.writeBoolean(out[j], fieldIndex, this.value);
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
		// Nothing is allocated, so there is nothing to free.
		return ActiveCollector.EMPTY_CLEANER;
	}

	/**
	 * The compressed chunk holds the same value over the new size.
	 */
	@Override
	public IChunk<Boolean> compress(final IRowMapping mapping, final int[] out, final int newMaxSize,
			final IChunkFactory<Boolean> underlyingChunkCreator) {
		// The mapping and out array are not needed, since every row holds the same value.
		return new ChunkSingleBoolean(newMaxSize, this.value);
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return 32L;
	}

	/**
	 * A single-value chunk only accepts its own value.
	 */
	protected UnsupportedOperationException changed(final Object newValue) {
		return new UnsupportedOperationException("The chunk holds the single value " + this.value + " and cannot hold " + newValue);
	}

}
