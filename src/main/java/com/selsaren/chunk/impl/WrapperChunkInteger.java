/*
 * Presents an int chunk as a read-only long chunk. Reads widen the stored int to long, and every
 * write, add or fill throws. Each lookup first turns its long search value into an int through
 * canCast and castValue before passing it to the wrapped chunk; values that fail canCast are
 * skipped or dropped. Lifecycle calls such as isDead, capacity and destroy go straight to the
 * wrapped chunk. The memory statistic reports the wrapper with the wrapped chunk as its child.
 */
package com.selsaren.chunk.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.store.IChunkFactory;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Chunk wrapping an IChunkInteger, simulating a LONG type on the outside.
 * <ul>
 * <li>{@link #isNull(int)}, {@link #read(int)}, {@link #readLong(int)} are delegated to the wrapped instance,
 * the int values being widened to long.
 * <li>{@link #write(int, Object)}, {@link #writeInt(int, int)}, {@link #writeLong(int, long)}, {@link #addLong(int, long)}
 * and {@link #fill(long)} are unsupported.
 * <li>{@link #findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} and {@link #findRowsEqualTo(Object, int, int, IRowMapping, int, IBitmap)} are delegated directly
 * after checking that the value is non-negative and fits in an int.
 * <li>{@link #findRowsInSet(Set, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} and {@link #findRowsInSet(Set, int, int, IRowMapping, int, IBitmap)} will keep only the values
 * that are non-negative and fit in an int, and copy these values inside a new {@link Set}.
 * </ul>
 *
 */
public class WrapperChunkInteger extends AChunk<Long> implements Serializable, IChunkLong {
	/** UID. */
	private static final long serialVersionUID = 7731884238093982392L;

	/** Underlying chunk. */
	protected final IChunkInteger underlying;

	/**
	 * Constructor.
	 *
	 * @param chunk The underlying chunk
	 */
	public WrapperChunkInteger(IChunkInteger chunk) {
		super();
		// Only the reference is kept, so reads here see any later writes made through the
		// underlying int chunk.
		this.underlying = chunk;
	}

	@Override
	public boolean isDead(){
		return this.underlying.isDead();
	}

	// BASIC
	@Override
	public boolean isNull(int position) {
		return underlying.isNull(position);
	}

	@Override
	public Long read(int position) {
		return readLong(position);
	}

	@Override
	public float readFloat(int position) {
		// Goes through readLong, so the int is widened to float; ints above 2^24 in magnitude may
		// lose precision, as with any int-to-float widening.
		return readLong(position);
	}

	@Override
	public double readDouble(int position) {
		return readLong(position);
	}

	@Override
	public long readLong(int position) {
		// The int is widened to long, so read, readFloat and readDouble all come down to this
		// single underlying readInt.
		return underlying.readInt(position);
	}

	@Override
	public void write(int position, Object value) {
		// The view is read-only: every typed write path throws instead of narrowing a long into
		// the int storage.
		throw new UnsupportedOperationException("Cannot write 'Object' value into an instance of " + getClass().getSimpleName());
	}

	@Override
	public void writeInt(int position, int value) {
		throw new UnsupportedOperationException("Cannot write 'int' value into an instance of " + getClass().getSimpleName());
	}

	@Override
	public void writeLong(int position, long value) {
		throw new UnsupportedOperationException("Cannot write 'long' value into an instance of " + getClass().getSimpleName());
	}

	@Override
	public void addLong(int position, long addedValue) {
		throw new UnsupportedOperationException("Cannot add 'long' value into an instance of " + getClass().getSimpleName());
	}


	public IChunkInteger getUnderlying() {
		return underlying;
	}

	@Override
	public int capacity() {
		return underlying.capacity();
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// rowsMapping holds (from, to) pairs side by side, so it needs at least 2 * numRows
		// entries. For example, numRows=2 with [3,0,7,1] copies row 3 to row 0 and row 7 to row 1.
		int j = 0;
		for (int i = 0; i < numRows; i++) {
			int from = rowsMapping[j++];
			int to = rowsMapping[j++];
			destination.writeLong(to, destinationColumn, this.readLong(from));
		}
	}

	@Override
	public void reset() {
		// Nothing to do
	}

	@Override
	public Runnable destroy() {
		return this.underlying.destroy();
	}


	protected Set<Object> castValues(Set<Object> objects) {
		// Builds a new set of Integer values because the underlying chunk compares ints. Values
		// failing canCast are dropped, so the result may be empty or smaller than the input.
		Set<Object> values = new HashSet<Object>();
		for (Object o : objects) {
			if (canCast(o)) {
				values.add(castValue(o));
			}
		}
		return values;
	}


	protected int castValue(Object object) {
		// Keeps only the low 32 bits; in this class it is always called after canCast, so no value
		// is cut.
		return Long.valueOf((Long) object).intValue();
	}


	protected boolean canCast(Object object) {
		// Unboxing throws ClassCastException for a value that is not a Long and
		// NullPointerException for null.
		final long value = (Long) object;
		// Counts significant bits. 0 gives 0 bits and is accepted; 2147483647 gives 31 and is
		// accepted; 2147483648 gives 32 and is rejected. Any negative value has no leading zeros,
		// so it gives 64 and is rejected.
		final int bitsUsed = Long.SIZE - Long.numberOfLeadingZeros(value);
		return bitsUsed < Integer.SIZE;
	}

	@Override
	public void findRowsEqualTo(Object value, long epoch, IChunkLong version, int offset, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		// When the value cannot be cast, result is left unchanged and the underlying chunk is
		// never queried.
		if (canCast(value)) {
			underlying.findRowsEqualTo(castValue(value), epoch, version, offset, chunkLimit, mapping, limit, result);
		}
	}

	@Override
	public void findRowsEqualTo(Object value, int offset, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		if (canCast(value)) {
			underlying.findRowsEqualTo(castValue(value), offset, chunkLimit, mapping, limit, result);
		}
	}

	@Override
	public void findRowsEqualTo(Object value, IIntIterator filter, int offset, IRowMapping mapping, int limit, IBitmap result) {
		if (canCast(value)) {
			underlying.findRowsEqualTo(castValue(value), filter, offset, mapping, limit, result);
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, int offset, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		// Only castable members reach the underlying search; the other findRowsInSet and
		// findRowsInTransactionInSet overloads filter the same way.
		underlying.findRowsInSet(castValues(values), epoch, version, offset, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInSet(Set<Object> values, int offset, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		underlying.findRowsInSet(castValues(values), offset, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInSet(Set<Object> values, IIntIterator filter, int offset, IRowMapping mapping, int limit, IBitmap result) {
		underlying.findRowsInSet(castValues(values), filter, offset, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, int offset, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		// Same guard as findRowsEqualTo: a value failing canCast adds no rows to result.
		if (canCast(value)) {
			underlying.findRowsInTransactionEqualTo(castValue(value), version, offset, chunkLimit, mapping, limit, result);
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deletions, int offset, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		if (canCast(value)) {
			underlying.findRowsInTransactionEqualTo(castValue(value), version, deletions, offset, chunkLimit, mapping, limit, result);
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions, int offset, IRowMapping mapping, int limit, IBitmap result) {
		if (canCast(value)) {
			underlying.findRowsInTransactionEqualTo(castValue(value), filter, deletions, offset, mapping, limit, result);
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int offset, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		underlying.findRowsInTransactionInSet(castValues(values), version, offset, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deletions, int offset, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		underlying.findRowsInTransactionInSet(castValues(values), version, deletions, offset, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions, int offset, IRowMapping mapping, int limit, IBitmap result){
		underlying.findRowsInTransactionInSet(castValues(values), filter, deletions, offset, mapping, limit, result);
	}

	@Override
	public IChunk<Long> compress(final IRowMapping rowMapping, int[] validLocations, int newCapacity, IChunkFactory<Long> creator) {
		// Compression uses the long helper with this wrapper as its source, not the underlying int
		// chunk.
		return ChunkCompressionUtil.compressChunkLong(this, rowMapping, validLocations, newCapacity, creator);
	}

	@Override
    public IMemoryStatistic getMemoryStatistic() {
		// The wrapper's own footprint comes from the two memory overrides below, and length is
		// fixed at 0. The wrapped chunk's statistic is attached as the only child, so its memory
		// is reported beneath this node.
		return new ChunkStatistic.Builder()
				.withName("Chunk")
				.withCreatorClasses(getClass())
				.withMemoryFootPrint(this.getOffHeapMemoryUsed(), this.getOnHeapMemoryUsed())
				.withAttribute("chunkId", getChunkId())
				.withAttribute("length", 0)
				.withChildren(new IMemoryStatistic[] {this.underlying.getMemoryStatistic()})
				.build();
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Header of the object + field
		return 24L;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}

	@Override
	public void fill(long value) {
		throw new UnsupportedOperationException("Cannot fill an instance of " + getClass().getSimpleName());
	}

	// Added precision for IChunkLong

	@Override
	public boolean equals(int position, long value) {
		// A value failing canCast returns false without reading the underlying chunk.
		return canCast(value) ? this.underlying.equals(position, castValue(value)) : false;
	}
}
