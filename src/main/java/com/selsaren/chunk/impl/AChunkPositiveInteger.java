/*
 * Stores non-negative ints in an internal fixed-width chunk and widens that chunk when a value
 * needs it. Reads, searches, compression, reset, release and memory figures are all passed to the
 * current internal chunk. Only writeInt adds logic: it refuses negative values and, when a value
 * exceeds the internal chunk's boundary, asks the subclass's upgrade for a wider chunk holding the
 * same values and swaps it in before writing. The internal chunk is the only state, and it is
 * serialized as a single object.
 */
package com.selsaren.chunk.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkPositiveInteger;
import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.store.IChunkFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Set;

/**
 * Base of the chunks of non-negative ints stored in an internal chunk of as few bits as the
 * values written need: writing a value too wide for the internal chunk first replaces it by a
 * wider one holding the same values.
 */
public abstract class AChunkPositiveInteger extends AChunk<Integer> implements IChunkPositiveInteger, Externalizable {

	private static final long serialVersionUID = 1L;

	/** The chunk storing the values. */
	protected volatile IChunkPrimitiveInteger internal;

	/**
	 * Creates a chunk whose internal chunk is set later.
	 */
	protected AChunkPositiveInteger() {
	}

	/**
	 * Creates a chunk storing its values in the given chunk.
	 *
	 * @param internal the internal chunk
	 */
	protected AChunkPositiveInteger(final IChunkPrimitiveInteger internal) {
		// The chunk is used as given, so its boundary decides when the first write widens it.
		this.internal = internal;
	}

	/**
	 * Returns a chunk of at least the given order holding the values of the internal chunk, or the
	 * internal chunk itself if its order is enough.
	 *
	 * @param order the number of bits needed
	 * @return the chunk to use as internal chunk
	 */
	public abstract IChunkPrimitiveInteger upgrade(int order);

	@Override
	public IChunkPrimitiveInteger getInternalChunk() {
		// This is the chunk in use at the time of the call; a later write of a wider value may
		// swap in another one.
		return this.internal;
	}

	@Override
	public int capacity() {
		// The row count is read from whichever internal chunk is current, so it follows any
		// widening.
		return this.internal.capacity();
	}

	@Override
	public int getOrder() {
		return this.internal.getOrder();
	}

	@Override
	public int getBoundary() {
		// writeInt treats this as the largest value the internal chunk takes without widening.
		return this.internal.getBoundary();
	}

	@Override
	public boolean isDead() {
		return this.internal.isDead();
	}

	@Override
	public boolean isNull(final int position) {
		return this.internal.isNull(position);
	}

	@Override
	public Integer read(final int position) {
		return this.internal.read(position);
	}

	@Override
	public int readInt(final int position) {
		return this.internal.readInt(position);
	}

	@Override
	public long readLong(final int position) {
		return this.internal.readLong(position);
	}

	@Override
	public float readFloat(final int position) {
		return this.internal.readFloat(position);
	}

	@Override
	public double readDouble(final int position) {
		return this.internal.readDouble(position);
	}

	@Override
	public boolean equals(final int position, final int value) {
		return this.internal.equals(position, value);
	}

	@Override
	public void write(final int position, final Object value) {
		// The cast and the unboxing throw on a value that is not an Integer or is null, before any
		// widening happens.
		writeInt(position, (Integer) value);
	}

	/**
	 * Writes a non-negative value, widening the internal chunk first if the value needs more bits
	 * than it has.
	 */
	@Override
	public void writeInt(final int position, final int value) {
		// Negative values are refused before anything changes, so the internal chunk keeps its
		// width and contents.
		if (value < 0) {
			throw new IllegalArgumentException("Only non-negative values can be written in " + getChunkType() + ": " + value);
		}
		if (value > this.internal.getBoundary()) {
			// Example: 300 has 23 leading zeros, so 32 - 23 = 9 bits are needed and
			// computeOrder(9) gives the order passed to upgrade. The volatile field is set before
			// the write, so the value lands in a chunk wide enough for it and other threads see
			// the new chunk.
			this.internal = upgrade(IChunkInteger.computeOrder(Integer.SIZE - Integer.numberOfLeadingZeros(value)));
		}
		this.internal.writeInt(position, value);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		// The sum uses int arithmetic and is not atomic. A sum below zero, including one that
		// wraps past Integer.MAX_VALUE, makes writeInt throw and leaves the row unchanged; a sum
		// wider than the chunk widens it.
		writeInt(position, readInt(position) + addedValue);
	}

	@Override
	public void reset() {
		this.internal.reset();
	}

	@Override
	public Runnable destroy() {
		// The cleaner comes from the internal chunk in use when this is called.
		return this.internal.destroy();
	}

	@Override
	public IChunk<Integer> compress(final IRowMapping rowMapping, final int[] out, final int newMaxSize,
			final IChunkFactory<Integer> underlyingChunkCreator) {
		// The result is the internal chunk's compressed form, not an instance of this class, so
		// writes to it do not go through the widening writeInt above.
		return this.internal.compress(rowMapping, out, newMaxSize, underlyingChunkCreator);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Only the internal chunk is written. On reading, the no-arg constructor runs first, and
		// through AChunk it gives the restored chunk a new id rather than the written one.
		out.writeObject(this.internal);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// Until this runs, a chunk built by the no-arg constructor has no internal chunk, and
		// every delegating method would fail on it.
		this.internal = (IChunkPrimitiveInteger) in.readObject();
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// Both footprints are the internal chunk's, with nothing added for this wrapper.
		return this.internal.getMemoryStatistic().getRetainedOffHeap();
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return this.internal.getMemoryStatistic().getRetainedOnHeap();
	}

	// The searches run on the internal chunk.

	@Override
	public void findRowsEqualTo(final Object value, final long transactionStorageIndex, final IChunkLong transactionVersionChunk,
			final int offset, final int limit, final IRowMapping rowMapping, final int bound, final IBitmap bitmap) {
		// Each search overload passes every argument unchanged to the internal chunk, which holds
		// all the values.
		this.internal.findRowsEqualTo(value, transactionStorageIndex, transactionVersionChunk, offset, limit, rowMapping, bound, bitmap);
	}

	@Override
	public void findRowsEqualTo(final Object value, final int offset, final int limit, final IRowMapping rowMapping, final int bound,
			final IBitmap bitmap) {
		this.internal.findRowsEqualTo(value, offset, limit, rowMapping, bound, bitmap);
	}

	@Override
	public void findRowsEqualTo(final Object value, final IIntIterator toMatch, final int offset, final IRowMapping rowMapping,
			final int bound, final IBitmap bitmap) {
		this.internal.findRowsEqualTo(value, toMatch, offset, rowMapping, bound, bitmap);
	}

	@Override
	public void findRowsInSet(final Set<Object> filter, final long transactionStorageIndex, final IChunkLong transactionVersionChunk,
			final int offset, final int limit, final IRowMapping rowMapping, final int bound, final IBitmap bitmap) {
		this.internal.findRowsInSet(filter, transactionStorageIndex, transactionVersionChunk, offset, limit, rowMapping, bound, bitmap);
	}

	@Override
	public void findRowsInSet(final Set<Object> filter, final int offset, final int limit, final IRowMapping rowMapping, final int bound,
			final IBitmap bitmap) {
		this.internal.findRowsInSet(filter, offset, limit, rowMapping, bound, bitmap);
	}

	@Override
	public void findRowsInSet(final Set<Object> filter, final IIntIterator toMatch, final int offset, final IRowMapping rowMapping,
			final int bound, final IBitmap bitmap) {
		this.internal.findRowsInSet(filter, toMatch, offset, rowMapping, bound, bitmap);
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong transactionVersionChunk, final int offset,
			final int limit, final IRowMapping rowMapping, final int bound, final IBitmap bitmap) {
		this.internal.findRowsInTransactionEqualTo(value, transactionVersionChunk, offset, limit, rowMapping, bound, bitmap);
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong transactionVersionChunk, final IBitmap deletionMarkers,
			final int offset, final int limit, final IRowMapping rowMapping, final int bound, final IBitmap bitmap) {
		this.internal.findRowsInTransactionEqualTo(value, transactionVersionChunk, deletionMarkers, offset, limit, rowMapping, bound, bitmap);
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IIntIterator toMatch, final IBitmap deletionMarkers,
			final int offset, final IRowMapping rowMapping, final int bound, final IBitmap bitmap) {
		this.internal.findRowsInTransactionEqualTo(value, toMatch, deletionMarkers, offset, rowMapping, bound, bitmap);
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong transactionVersionChunk, final int offset,
			final int limit, final IRowMapping rowMapping, final int bound, final IBitmap bitmap) {
		this.internal.findRowsInTransactionInSet(values, transactionVersionChunk, offset, limit, rowMapping, bound, bitmap);
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong transactionVersionChunk, final IBitmap deletionMarkers,
			final int offset, final int limit, final IRowMapping rowMapping, final int bound, final IBitmap bitmap) {
		this.internal.findRowsInTransactionInSet(values, transactionVersionChunk, deletionMarkers, offset, limit, rowMapping, bound, bitmap);
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IIntIterator toMatch, final IBitmap deletionMarkers,
			final int offset, final IRowMapping rowMapping, final int bound, final IBitmap bitmap) {
		this.internal.findRowsInTransactionInSet(values, toMatch, deletionMarkers, offset, rowMapping, bound, bitmap);
	}

}
