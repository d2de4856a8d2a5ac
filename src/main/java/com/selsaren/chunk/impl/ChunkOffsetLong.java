/*
 * Keeps a read-only column of longs by storing each row's distance from a long offset in an
 * underlying int chunk, so values far outside the int range fit in int slots as long as the
 * column's spread does. Reads add the offset back in long arithmetic; searches map each wanted
 * Long to its distance and drop values that no slot could hold. Size, liveness and cleanup come
 * from the underlying chunk, and every write, fill included, throws.
 */
package com.selsaren.chunk.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.store.IChunkFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * A read-only chunk of longs stored as their distance to an offset, the smallest value, in a chunk
 * of as few bits as the largest distance needs.
 */
public class ChunkOffsetLong extends AChunk<Long> implements IChunkLong {

	private static final long serialVersionUID = 1L;

	/** The chunk storing the distances to the offset. */
	protected final IChunkPrimitiveInteger underlying;

	/** The offset added to each stored distance. */
	protected final long offset;

	/**
	 * Creates the chunk.
	 *
	 * @param underlying the chunk storing the distances to the offset
	 * @param offset the offset added to each stored distance
	 */
	public ChunkOffsetLong(final IChunkPrimitiveInteger underlying, final long offset) {
		this.underlying = underlying;
		this.offset = offset;
	}

	/**
	 * Rows are the underlying chunk's rows, so its capacity is this chunk's capacity.
	 */
	@Override
	public int capacity() {
		return this.underlying.capacity();
	}

	@Override
	public boolean isDead() {
		return this.underlying.isDead();
	}

	/**
	 * No null is encoded: every row reads as the offset plus its stored distance.
	 */
	@Override
	public boolean isNull(final int position) {
		return false;
	}

	@Override
	public Long read(final int position) {
		return readLong(position);
	}

	/**
	 * The int distance is widened to long before the offset is added: with offset 10000000000 and
	 * distance 7 the row reads 10000000007.
	 */
	@Override
	public long readLong(final int position) {
		return this.underlying.readInt(position) + this.offset;
	}

	/**
	 * The floating reads widen the decoded long; a float keeps 24 significant bits, so large
	 * values read through readFloat are rounded.
	 */
	@Override
	public float readFloat(final int position) {
		return readLong(position);
	}

	@Override
	public double readDouble(final int position) {
		return readLong(position);
	}

	/**
	 * Compares the decoded value, not the stored distance.
	 */
	@Override
	public boolean equals(final int position, final long value) {
		return readLong(position) == value;
	}

	/**
	 * Writes of any type are refused; the exception names the concrete class.
	 */
	@Override
	public void write(final int position, final Object value) {
		throw readOnly();
	}

	@Override
	public void writeInt(final int position, final int value) {
		throw readOnly();
	}

	@Override
	public void writeLong(final int position, final long value) {
		throw readOnly();
	}

	/**
	 * Filling would change every stored distance, so it is refused like the single writes.
	 */
	@Override
	public void fill(final long value) {
		throw readOnly();
	}

	/**
	 * Nothing is kept but the values, which are read only.
	 */
	@Override
	public void reset() {
	}

	/**
	 * The only memory to release is the underlying chunk's, so its cleaner is returned as is.
	 */
	@Override
	public Runnable destroy() {
		return this.underlying.destroy();
	}

	/**
	 * Hands this chunk, not the underlying one, to the shared long compression helper.
	 */
	@Override
	public IChunk<Long> compress(final IRowMapping mapping, final int[] out, final int newMaxSize, final IChunkFactory<Long> underlyingChunkCreator) {
		return ChunkCompressionUtil.compressChunkLong(this, mapping, out, newMaxSize, underlyingChunkCreator);
	}

	/**
	 * The underlying chunk's statistic is nested as a child, so the distances' memory is reported
	 * there and not in this node.
	 */
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new ChunkStatistic.Builder()
				.withName("Chunk")
				.withMemoryFootPrint(getOffHeapMemoryUsed(), getOnHeapMemoryUsed())
				.withChild(this.underlying.getMemoryStatistic())
				.withAttribute("chunkId", this.chunkId)
				.withAttribute("length", capacity())
				.withCreatorClasses(getClass(), this.underlying.getClass())
				.build();
	}

	/**
	 * The wrapper reports no off-heap memory of its own and a fixed 32 bytes on heap.
	 */
	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return 32L;
	}

	/**
	 * Whether the given value can be stored: a Long whose distance to the offset fits in the
	 * underlying chunk.
	 */
	protected boolean isStored(final Object value) {
		// Only boxed Long values are searched for: an Integer is rejected even when its value
		// would fit, and so is null.
		if (!(value instanceof Long)) {
			return false;
		}
		final long distance = (long) value - this.offset;
		// A distance is storable only from 0 up to the underlying chunk's boundary; if getBoundary
		// returns 15 and the offset is 5000000000, then 5000000015 is accepted while 5000000016
		// and 4999999999 are not.
		return distance >= 0 && distance <= this.underlying.getBoundary();
	}

	/**
	 * The distance of a stored value to the offset.
	 */
	protected int stored(final Object value) {
		// The cast to int runs only after isStored has bounded the distance by the int boundary,
		// so no bits are lost; the result is boxed as an Integer, the type the underlying int
		// chunk searches with.
		return (int) ((long) value - this.offset);
	}

	/**
	 * The distances of the values that can be stored.
	 */
	protected Set<Object> storedValues(final Set<Object> values) {
		// Values no row can hold are left out, and equal distances collapse into one entry of the
		// set.
		final Set<Object> distances = new HashSet<>();
		for (final Object value : values) {
			if (isStored(value)) {
				distances.add(stored(value));
			}
		}
		return distances;
	}

	private UnsupportedOperationException readOnly() {
		return new UnsupportedOperationException(getClass().getSimpleName() + " is read only");
	}

	@Override
	public void findRowsEqualTo(final Object value, final long epoch, final IChunkLong version, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		// A value that cannot be a stored distance matches no row, so the underlying search is
		// skipped and the result bitmap is left untouched.
		if (isStored(value)) {
			this.underlying.findRowsEqualTo(stored(value), epoch, version, offset, chunkLimit, mapping, limit, result);
		}
	}

	@Override
	public void findRowsEqualTo(final Object value, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		if (isStored(value)) {
			this.underlying.findRowsEqualTo(stored(value), offset, chunkLimit, mapping, limit, result);
		}
	}

	@Override
	public void findRowsEqualTo(final Object value, final IIntIterator filter, final int offset, final IRowMapping mapping, final int limit, final IBitmap result) {
		if (isStored(value)) {
			this.underlying.findRowsEqualTo(stored(value), filter, offset, mapping, limit, result);
		}
	}

	/**
	 * The whole set is translated first; values outside the storable range drop out instead of
	 * stopping the search.
	 */
	@Override
	public void findRowsInSet(final Set<Object> values, final long epoch, final IChunkLong version, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		this.underlying.findRowsInSet(storedValues(values), epoch, version, offset, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		this.underlying.findRowsInSet(storedValues(values), offset, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final IIntIterator filter, final int offset, final IRowMapping mapping, final int limit, final IBitmap result) {
		this.underlying.findRowsInSet(storedValues(values), filter, offset, mapping, limit, result);
	}

	/**
	 * The transaction searches follow the same rule: translate the value, or add nothing when it
	 * cannot be stored.
	 */
	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		if (isStored(value)) {
			this.underlying.findRowsInTransactionEqualTo(stored(value), version, offset, chunkLimit, mapping, limit, result);
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version, final IBitmap deletions, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		if (isStored(value)) {
			this.underlying.findRowsInTransactionEqualTo(stored(value), version, deletions, offset, chunkLimit, mapping, limit, result);
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IIntIterator filter, final IBitmap deletions, final int offset, final IRowMapping mapping, final int limit, final IBitmap result) {
		if (isStored(value)) {
			this.underlying.findRowsInTransactionEqualTo(stored(value), filter, deletions, offset, mapping, limit, result);
		}
	}

	/**
	 * As with findRowsInSet, the values are mapped to distances before the underlying chunk
	 * filters the rows.
	 */
	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		this.underlying.findRowsInTransactionInSet(storedValues(values), version, offset, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version, final IBitmap deletions, final int offset, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		this.underlying.findRowsInTransactionInSet(storedValues(values), version, deletions, offset, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IIntIterator filter, final IBitmap deletions, final int offset, final IRowMapping mapping, final int limit, final IBitmap result) {
		this.underlying.findRowsInTransactionInSet(storedValues(values), filter, deletions, offset, mapping, limit, result);
	}

}
