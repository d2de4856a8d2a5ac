package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.IChunkSingleValue;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;

/**
 * A chunk of floats where every row holds the same value: nothing is stored per row.
 */
public class ChunkSingleFloat extends AChunk<Float> implements IChunkSingleValue<Float>, IChunkFloat {

	private static final long serialVersionUID = 1L;

	/** The number of rows. */
	protected final int capacity;

	/** The value of every row. */
	protected final float value;

	/**
	 * Creates a chunk where every row holds the given value.
	 *
	 * @param capacity the number of rows
	 * @param value the value of every row
	 */
	public ChunkSingleFloat(final int capacity, final float value) {
		this.capacity = capacity;
		this.value = value;
	}

	@Override
	public Float getValue() {
		return this.value;
	}

	@Override
	public boolean matches(final Object object) {
		// The comparison uses ==, so NaN never matches, and 0.0f matches -0.0f.
		return object instanceof Float && ((Float) object).floatValue() == this.value;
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
	public Float read(final int position) {
		return this.value;
	}

	@Override
	public float readFloat(final int position) {
		return this.value;
	}

	/**
	 * Widening a float to double is exact.
	 */
	@Override
	public double readDouble(final int position) {
		return this.value;
	}

	@Override
	public boolean equals(final int position, final float value) {
		return this.value == value;
	}

	@Override
	public void write(final int position, final Object value) {
		// Null is rejected as a change. Any object that is not a Float, a Double included, fails
		// with a ClassCastException.
		if (value == null || ((Float) value).floatValue() != this.value) {
			throw changed(value);
		}
	}


	@Override
	public void writeInt(final int position, final int value) {
		// The int is converted to float and may round. A chunk holding 16_777_216f accepts
		// 16_777_217.
		if (value != this.value) {
			throw changed(value);
		}
	}

	@Override
	public void writeLong(final int position, final long value) {
		if (value != this.value) {
			throw changed(value);
		}
	}

	@Override
	public void writeFloat(final int position, final float value) {
		if (value != this.value) {
			throw changed(value);
		}
	}

	@Override
	public void writeDouble(final int position, final double value) {
		// The float is widened to double before comparing. A chunk holding 0.1f rejects 0.1, since
		// 0.1f widens to a different double.
		if (value != this.value) {
			throw changed(value);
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
	public IChunk<Float> compress(final IRowMapping mapping, final int[] out, final int newMaxSize,
			final IChunkFactory<Float> underlyingChunkCreator) {
		// The mapping and out array are not needed, since every row holds the same value.
		return new ChunkSingleFloat(newMaxSize, this.value);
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
