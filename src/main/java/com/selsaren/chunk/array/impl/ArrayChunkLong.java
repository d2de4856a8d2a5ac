package com.selsaren.chunk.array.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IConcurrentChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;
import com.selsaren.util.impl.UnsafeUtil;

import gnu.trove.set.hash.TLongHashSet;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;

import sun.misc.Unsafe;

/**
 * Chunk of primitive longs based on an array of longs
 *
 *
 */
public class ArrayChunkLong extends AChunk<Long> implements IConcurrentChunkLong, Serializable {

	/** Serial Version UID */
	private static final long serialVersionUID = -8491694791436131862L;

	/**
	 * Backing store, kept by reference: the array passed to the constructor is used as is, so
	 * writes through either reference are seen by both.
	 */
	protected final long[] data;

	public ArrayChunkLong(final int size) {
		this(new long[size]);
	}

	public ArrayChunkLong(final long[] data) {
		super();
		this.data = data;
	}

	public ArrayChunkLong(final int size, final long initialValue) {
		this(size);
		// Zero is skipped because a new long array already holds zeros.
		if (initialValue != 0) {
			fill(initialValue);
		}
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public int capacity() {
		return data.length;
	}

	@Override
	public Long read(final int position) {
		return readLong(position);
	}

	@Override
	public long readLong(final int position) {
		return data[position];
	}

	@Override
	public float readFloat(final int position) {
		// Widening a long to float can lose precision beyond 24 bits of mantissa.
		return readLong(position);
	}

	@Override
	public double readDouble(final int position) {
		return readLong(position);
	}

	@Override
	public long readLongVolatile(final int position) {
		// Raw offset is base plus position times 8 (shift of 3 for longs); the cast to long before
		// shifting keeps large positions from overflowing int. No bounds check is made here,
		// unlike plain array access.
		return UNSAFE.getLongVolatile(data, longArrayBase + ((long) position << longArrayShift));
	}

	@Override
	public void write(final int position, final Object value) {
		writeLong(position, (long) value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		writeLong(position, value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		data[position] = value;
	}

	@Override
	public void writeLongVolatile(final int position, final long value) {
		UNSAFE.putLongVolatile(data, longArrayBase + ((long) position << longArrayShift), value);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		addLong(position, addedValue);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		data[position] += addedValue;
	}

	@Override
	public boolean compareAndSet(final int position, final long expectedValue, final long updatedValue) {
		// Atomic only against other Unsafe or volatile accesses on the same slot; plain writeLong
		// and addLong do not take part in it, and addLong is a non-atomic read-modify-write.
		return UNSAFE.compareAndSwapLong(data, longArrayBase + ((long) position << longArrayShift),	expectedValue, updatedValue);
	}

	@Override
	public void fill(final long value) {
		Arrays.fill(data, value);
	}

	@Override
	public void reset() {
		// Nothing to do.
	}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public boolean isNull(final int position) {
		// This chunk has no null representation; every position reads as a value.
		return false;
	}

	@Override
	public void transfer(final IWritableTable destination, final int destinationColumn, final int[] rowsMapping,
			final int numRows) {
		// The rowsMapping array contains pairs of [source,destination] rows
		int j = 0;
		for (int i = 0; i < numRows; ++i) {
			// Row mapping is read as consecutive pairs, so it must hold at least 2 * numRows
			// entries.
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeLong(to, destinationColumn, readLong(from));
		}
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		/*
		 * Fixed overhead of 40 bytes plus 8 bytes per stored long
		 */
		return 40L + 8L * data.length;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}

	// FastPath API

	@Override
	public boolean equals(final int position, final long value) {
		return value == readLong(position);
	}

	@Override
	public void findRowsEqualTo(Object value, long epoch, IChunkLong version, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		// Object is used instead of long in order to deal correctly with null values
		if (value == null) {
			return;
		}

		// Bail out of out-of-range values
		final long match = (long) value;
		int chunkRow;
		// Values that inRange rejects cannot occur in this chunk, so the scan is skipped.
		if (!inRange(match)) {
			return;
		}

		// We move the epoch down by one unit to make the following comparisons
		// faster:
		// (-1 - epoch) <= (-1 - version)
		final long negEpoch = ~epoch;

		// 0-limit means "no limit at all"
		// We split the search in two to avoid the if test in the loop
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				// A non-negative version is always visible. A negative version is visible only
				// when ~epoch is greater than it; for example epoch 5 gives -6, so version -7 is
				// visible and version -6 is not.
				if ((rowVersion >= 0L || negEpoch > rowVersion)) {
					// Chunk rows are translated through the mapping before reading, because the
					// physical position may differ from the logical row.
					int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			// The count starts from what the result already holds, so rows set by earlier chunks
			// count toward the limit.
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				if ((rowVersion >= 0L || negEpoch > rowVersion)) {
					int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(Object value,
			final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit,
			final IBitmap result) {
		// Object is used instead of long in order to deal correctly with null values
		if (value == null) {
			return;
		}

		// Bail out of out-of-range values
		final long match = (long) value;
		int chunkRow;
		if (!inRange(match)) {
			return;
		}
		// 0-limit means "no limit at all"
		// We split the search in two to avoid the if test in the loop
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(Object value,
			IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		// Object is used instead of long in order to deal correctly with null values
		if (value == null) {
			return;
		}

		// Bail out of out-of-range values
		final long match = (long) value;
		if (!inRange(match)) {
			return;
		}
		// The iterator is consumed only while its next row falls inside this chunk; later rows are
		// left for the next chunk, which is why peek is used before next.
		final int capacity = getPhysicalSize(mapping);

		// 0-limit means "no limit at all"
		// We split the search in two to avoid the if test in the loop
		if (limit != 0) {
			int resultSize = result.cardinality();
			int chunkRow;
			while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (equals(localRow, match)) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}
			}

		} else {
			int chunkRow;
			while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, final int chunkBase, final int chunkLimit,
			final IRowMapping mapping, final int limit, final IBitmap result) {
		// Nulls and out-of-range values are dropped while building the set; if nothing is left, no
		// row can match.
		final TLongHashSet match = new TLongHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final long val = (long) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}
		// We move the epoch down by one unit to make the following comparisons
		// faster:
		// (-1 - epoch) <= (-1 - version)
		final long negEpoch = ~epoch;
		int chunkRow = 0;
		// 0-limit means "no limit at all"
		// We split the search in two to avoid the if test in the loop
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				if ((rowVersion >= 0L || negEpoch > rowVersion)) {
					int localRow = localRow(chunkRow, mapping);
					if (match.contains(readLong(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				if ((rowVersion >= 0L || negEpoch > rowVersion)) {
					int localRow = localRow(chunkRow, mapping);
					if (match.contains(readLong(localRow))) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}

	}

	@Override
	public void findRowsInSet(Set<Object> values,
			final int chunkBase, final int chunkLimit,final IRowMapping mapping, final int limit, final IBitmap result) {
		final TLongHashSet match = new TLongHashSet(values.size());
		for (Object value : values) {
			if (value != null) {
				final long val = (long) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}
		int chunkRow = 0;

		// 0-limit means "no limit at all"
		// We split the search in two to avoid the if test in the loop
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				int localRow = localRow(chunkRow, mapping);
				if (match.contains(readLong(localRow))) {
					result.set(chunkBase + chunkRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				int localRow = localRow(chunkRow, mapping);
				if (match.contains(readLong(localRow))) {
					result.set(chunkBase + chunkRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		}

	}

	@Override
	public void findRowsInSet(Set<Object> values,
			IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		final TLongHashSet match = new TLongHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final long val = (long) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}
		final int capacity = getPhysicalSize(mapping);

		// 0-limit means "no limit at all"
		// We split the search in two to avoid the if test in the loop
		if (limit != 0) {
			int resultSize = result.cardinality();
			int chunkRow;
			while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
				int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (match.contains(readLong(localRow))) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}
			}

		} else {
			int chunkRow;
			while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (match.contains(readLong(localRow))) {
					result.set(globalRow);
				}
			}
		}

	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping, final int limit, final IBitmap result) {
		// Object is used instead of long in order to deal correctly with null values
		if (value == null) {
			return;
		}

		// Bail out of out-of-range values
		final long match = (long) value;
		int chunkRow;
		if (!inRange(match)) {
			return;
		}

		// This method is called only for scanning a chunk that is part of a transaction
		// Which means that there is only one version, the transaction id, or the
		// simplified version is a positive number for actual row
		// 0-limit means "no limit at all"
		// We split the search in two to avoid the if test in the loop
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				// Only the sign of the version is tested here, with no epoch comparison.
				if (rowVersion >= 0L) {
					int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0L) {
					int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deletions, final int chunkBase,
			final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		// Object is used instead of long in order to deal correctly with null values
		if (value == null) {
			return;
		}

		// Bail out of out-of-range values
		final long match = (long) value;
		int chunkRow;
		if (!inRange(match)) {
			return;
		}

		// This method is called only for scanning a chunk that is part of a transaction
		// Which means that there is only one version, the transaction id, or the
		// simplified version is a positive number for actual row
		// 0-limit means "no limit at all"
		// We split the search in two to avoid the if test in the loop
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final int globalRow = chunkBase + chunkRow;
				final long rowVersion = version.readLong(chunkRow);
				// Rows marked in deletions are skipped even when their version is non-negative.
				if (rowVersion >= 0L && !deletions.get(globalRow)) {
					int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final int globalRow = chunkBase + chunkRow;
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0L && !deletions.get(globalRow)) {
					int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(globalRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions, int chunkBase,
			IRowMapping mapping, int limit, IBitmap result) {
		// Object is used instead of long in order to deal correctly with null values
		if (value == null) {
			return;
		}

		// Bail out of out-of-range values
		final long match = (long) value;
		if (!inRange(match)) {
			return;
		}
		final int capacity = getPhysicalSize(mapping);
		// 0-limit means "no limit at all"
		// We split the search in two to avoid the if test in the loop
		if (limit != 0) {
			int resultSize = result.cardinality();
			int chunkRow;
			while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				// The deletions check is done before the value read so deleted rows skip the
				// lookup.
				if (!deletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}
			}

		} else {
			int chunkRow;
			while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (!deletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		}

	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, final int chunkBase, final int chunkLimit,
			final IRowMapping mapping, final int limit, final IBitmap result) {

		final TLongHashSet match = new TLongHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final long val = (long) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if (match.isEmpty()) {
			return;
		}
		int chunkRow = 0;
		// This method is called only for scanning a chunk that is part of a transaction
		// Which means that there is only one version, the transaction id, or the
		// simplified version is a positive number for actual row

		// 0-limit means "no limit at all"
		// We split the search in two to avoid the if test in the loop
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0L) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readLong(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0L) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readLong(localRow))) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}

	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {

		final TLongHashSet match = new TLongHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final long val = (long) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if (match.isEmpty()) {
			return;
		}
		int chunkRow = 0;
		// This method is called only for scanning a chunk that is part of a transaction
		// Which means that there is only one version, the transaction id, or the
		// simplified version is a positive number for actual row

		// 0-limit means "no limit at all"
		// We split the search in two to avoid the if test in the loop
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final int globalRow = chunkBase + chunkRow;
				final long rowVersion = version.readLong(chunkRow);
				int localRow;
				if (rowVersion >= 0L && !deletions.get(globalRow)) {
					localRow = localRow(chunkRow, mapping);
					if (match.contains(readLong(localRow))) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final int globalRow = chunkBase + chunkRow;
				final long rowVersion = version.readLong(chunkRow);
				int localRow;
				if (rowVersion >= 0L && !deletions.get(globalRow)) {
					localRow = localRow(chunkRow, mapping);
					if (match.contains(readLong(localRow))) {
						result.set(globalRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit,
			IBitmap result) {

		final TLongHashSet match = new TLongHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final long val = (long) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}
		final int capacity = getPhysicalSize(mapping);

		// 0-limit means "no limit at all"
		// We split the search in two to avoid the if test in the loop
		if (limit != 0) {
			int resultSize = result.cardinality();
			int chunkRow;
			while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (!deletions.get(globalRow) && match.contains(readLong(localRow))) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}
			}

		} else {
			int chunkRow;
			while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (!deletions.get(globalRow) && match.contains(readLong(localRow))) {
					result.set(globalRow);
				}
			}
		}
	}

	@Override
	public IChunk<Long> compress(IRowMapping mapping, int[] arrayMapping, int newChunkSize,
			IChunkFactory<Long> defaultChunkCreator) {
		return ChunkCompressionUtil.compressChunkLong(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

	protected static final int longArrayBase = UnsafeUtil.arrayBaseOffset(long[].class);

	protected static final int longArrayShift = UnsafeUtil.arrayIndexShift(long[].class);
}
