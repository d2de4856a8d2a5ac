/*
 * Stores a chunk of small non-negative integers with one unsigned byte per row, and answers
 * equality and set-membership scans over it. Reads widen each byte with a 0xff mask, so values
 * come back as 0..255, while writes keep only the low 8 bits. Every find method follows one shape:
 * drop null or out-of-range targets, walk rows either by position below chunkLimit or through a
 * filter iterator, map each chunk row through localRow with the row mapping, and set matching
 * global rows in the result bitmap. A nonzero limit stops the scan once the bitmap's cardinality
 * reaches it. Versioned variants skip rows by a per-row version chunk, the transaction variants
 * also skip rows marked in a deletions bitmap, and Externalizable writes the length followed by
 * the raw bytes.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.AChunkPrimitiveInteger;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

import gnu.trove.set.hash.TIntHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Set;

/**
 * Simple implementation of a chunk using an {@code byte[]} internally.
 */
public final class ArrayChunkBytes extends AChunkPrimitiveInteger implements Externalizable {

	/**
	 * One byte per row; its length is the chunk capacity. It stays null after the no-arg
	 * constructor until readExternal assigns it.
	 */
	protected byte[] bytes;

	/**
	 * Externalizable deserialization needs this public no-arg constructor and calls readExternal
	 * afterwards; methods touching bytes fail before that call.
	 */
	public ArrayChunkBytes() {
	}

	public  ArrayChunkBytes(final int chunkSize) {
		this.bytes = new byte[chunkSize];
	}

	/**
	 * Keeps the caller's array itself, so writes through this chunk and through the caller's
	 * reference see each other.
	 */
	public ArrayChunkBytes(final byte[] bytes) {
		this.bytes = bytes;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public int capacity() {
		return bytes.length;
	}

	@Override
	public boolean isNull(final int position) {
		// There is no null marker: every position reads as a number, and a position never written
		// reads as 0.
		return false;
	}

	@Override
	public int readInt(final int position) {
		// Masking undoes sign extension: a stored value 200 is held as byte -56, and 0xff & -56
		// gives 200 again.
		return 0xff & this.bytes[position];
	}

	@Override
	public Integer read(final int position) {
		return readInt(position);
	}

	@Override
	public long readLong(final int position) {
		return readInt(position);
	}

	@Override
	public float readFloat(final int position) {
		return readInt(position);
	}

	@Override
	public double readDouble(final int position) {
		return readInt(position);
	}

	@Override
	public void write(final int position, final Object value) {
		// Unboxing cast: a null value throws NullPointerException and a non-Integer throws
		// ClassCastException.
		writeInt(position, (Integer) value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		// The narrowing cast keeps only the low 8 bits, so writeInt(p, 300) stores 44 and
		// writeInt(p, 256) stores 0; only 0..255 round-trip through readInt.
		this.bytes[position] = (byte) value;
	}

	@Override
	public int getBoundary() {
		// 255 is the largest value readInt can return; inRange uses it as the upper bound for
		// search targets.
		return 0xff;
	}

	@Override
	public int getOrder() {
		// 8 equals the bit width of each stored byte; getChunkCreatorForSparse hands this value to
		// the allocator.
		return 8;
	}

	@Override
	public void reset() {
		// Keep the array
	}

	@Override
	public Runnable destroy() {
		// Nothing is held off heap, so a shared no-op cleaner is returned.
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Fixed 16 plus 32, then one byte per row: a chunk of 1024 rows reports 1072.
		long footprint = 16L;
		footprint += 32L;
		footprint += this.bytes.length;
		return footprint;
	}

	@Override
	protected boolean inRange(final int value) {
		// A target below 0 or above 255 can never equal a value readInt returns, so the find
		// methods return early for such targets without scanning.
		return value >= 0 && value <= getBoundary();
	}

	@Override
	public void findRowsEqualTo(final Object value, final long epoch, final IChunkLong version, final int chunkBase,
			final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		// A null target matches nothing and leaves result untouched.
		if (value == null) {
			return;
		}
		final int match = (Integer) value;
		if (!inRange(match)) {
			return;
		}
		int chunkRow = 0;
		// ~epoch equals -epoch - 1. A row passes when its version is non-negative, or when it is
		// negative and below ~epoch: with epoch 5, negEpoch is -6, so version -7 passes and
		// version -3 is skipped.
		final long negEpoch = ~epoch;
		// A limit of 0 means unlimited, so this loop keeps no count.
		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					// The mapping turns the chunk row into the index into bytes; the result bit
					// uses the unmapped row offset by chunkBase.
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
				chunkRow += 1;
			}
		} else {
			// Counting starts from bits already in result, so the limit caps the bitmap's total:
			// with limit 10 and 8 bits set beforehand, the scan stops after 2 new matches.
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						resultSize += 1;
						if (resultSize >= limit) {
							return;
						}
					}
				}
				chunkRow += 1;
			}
		}
	}

	/**
	 * Same scan without any version check: each row from 0 to chunkLimit - 1 is compared.
	 */
	@Override
	public void findRowsEqualTo(final Object value,
								final int chunkBase,
								final int chunkLimit,
								final IRowMapping mapping,
								final int limit,
								final IBitmap result) {
		if (value == null) {
			return;
		}
		final int match = (Integer) value;
		if (!inRange(match)) {
			return;
		}
		int chunkRow = 0;
		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
				}
				chunkRow += 1;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
					resultSize += 1;
					if (resultSize >= limit) {
						return;
					}
				}
				chunkRow += 1;
			}
		}
	}

	@Override
	public void findRowsEqualTo(final Object value, final IIntIterator filter, final int chunkBase,
			final IRowMapping mapping, final int limit, final IBitmap result) {
		if (value == null) {
			return;
		}
		final int match = (Integer) value;
		if (!inRange(match)) {
			return;
		}
		// The physical size under the mapping bounds which filter rows belong to this chunk.
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
		if (limit == 0) {
			// peek before next leaves the first row past this chunk in the iterator for the next
			// chunk: with chunkBase 1024 and capacity 1024, global row 2050 gives chunkRow 1026
			// and ends the loop without being consumed.
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				// next consumes the row just peeked; its value is the global row to set.
				final int globalRow = filter.next();
				if (equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (equals(localRow, match)) {
					result.set(globalRow);
					resultSize += 1;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final long epoch, final IChunkLong version, final int chunkBase,
			final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		// Targets become a primitive int set; nulls and values outside 0..255 are dropped, and a
		// non-Integer element throws ClassCastException.
		final TIntHashSet match = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int val = (Integer) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		// If nothing usable remains, for example {null, 300}, no row can match and the scan is
		// skipped.
		if (match.isEmpty()) {
			return;
		}
		int chunkRow = 0;
		final long negEpoch = ~epoch;
		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					final int localRow = localRow(chunkRow, mapping);
					// The stored byte is widened by readInt before the membership test, so it
					// compares against the 0..255 targets.
					if (match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
				chunkRow += 1;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
						resultSize += 1;
						if (resultSize >= limit) {
							return;
						}
					}
				}
				chunkRow += 1;
			}
		}
	}

	@Override
	public void findRowsInSet(final Set<Object> values,
							  final int chunkBase,
							  final int chunkLimit,
							  final IRowMapping mapping,
							  final int limit,
							  final IBitmap result) {
		// Set-membership scan over every row below chunkLimit with no version check.
		final TIntHashSet match = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int val = (Integer) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}
		int chunkRow = 0;
		if (limit == 0) {

			while (chunkRow < chunkLimit) {
				final int localRow = localRow(chunkRow, mapping);
				if (match.contains(readInt(localRow))) {
					result.set(chunkBase + chunkRow);
				}
				chunkRow += 1;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final int localRow = localRow(chunkRow, mapping);
				if (match.contains(readInt(localRow))) {
					result.set(chunkBase + chunkRow);
					resultSize += 1;
					if (resultSize >= limit) {
						return;
					}
				}
				chunkRow += 1;
			}
		}
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final IIntIterator filter, final int chunkBase,
			final IRowMapping mapping, final int limit, final IBitmap result) {
		// Filter-driven set scan; the peek/next handling matches the filter-driven equality scan.
		final TIntHashSet match = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int val = (Integer) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
		if (limit == 0) {
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (match.contains(readInt(localRow))) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (match.contains(readInt(localRow))) {
					result.set(globalRow);
					resultSize += 1;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version, final int chunkBase,
			final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		if (value == null) {
			return;
		}
		final int match = (Integer) value;
		if (!inRange(match)) {
			return;
		}
		int chunkRow = 0;
		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				// Only rows with a non-negative version count here; any negative version is
				// skipped, with no epoch comparison.
				if (version.readLong(chunkRow) >= 0L) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
				chunkRow += 1;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				if (version.readLong(chunkRow) >= 0L) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						resultSize += 1;
						if (resultSize >= limit) {
							return;
						}
					}
				}
				chunkRow += 1;
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version, final IBitmap deletions,
			final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit,
			final IBitmap result) {
		if (value == null) {
			return;
		}
		final int match = (Integer) value;
		if (!inRange(match)) {
			return;
		}
		int chunkRow = 0;
		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				// Deletions are indexed by global row, so it is computed before the test.
				final int globalRow = chunkBase + chunkRow;
				// Short-circuit: the deletions bitmap is only consulted for rows whose version is
				// non-negative.
				if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(globalRow);
					}
				}
				chunkRow += 1;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(globalRow);
						resultSize += 1;
						if (resultSize >= limit) {
							return;
						}
					}
				}
				chunkRow += 1;
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IIntIterator filter, final IBitmap deletions,
			final int chunkBase, final IRowMapping mapping, final int limit, final IBitmap result) {
		if (value == null) {
			return;
		}
		final int match = (Integer) value;
		if (!inRange(match)) {
			return;
		}
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
		if (limit == 0) {
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				// This filter variant reads no version chunk; it excludes deleted rows only,
				// checking deletions before reading the stored value.
				if (!deletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (!deletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);
					resultSize += 1;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version, final int chunkBase,
			final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		// Transaction set scan over rows with non-negative versions, using the same target-set
		// filtering as the other set scans.
		final TIntHashSet match = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int val = (Integer) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}
		int chunkRow = 0;
		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				if (version.readLong(chunkRow) >= 0L) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
				chunkRow += 1;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				if (version.readLong(chunkRow) >= 0L) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
						resultSize += 1;
						if (resultSize >= limit) {
							return;
						}
					}
				}
				chunkRow += 1;
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version,
			final IBitmap deletions, final int chunkBase, final int chunkLimit, final IRowMapping mapping,
			final int limit, final IBitmap result) {
		final TIntHashSet match = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int val = (Integer) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}
		int chunkRow = 0;
		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				final int globalRow = chunkBase + chunkRow;
				// A row must both have a non-negative version and be absent from deletions before
				// its value is read.
				if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readInt(localRow))) {
						result.set(globalRow);
					}
				}
				chunkRow += 1;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readInt(localRow))) {
						result.set(globalRow);
						resultSize += 1;
						if (resultSize >= limit) {
							return;
						}
					}
				}
				chunkRow += 1;
			}
		}
	}

	@Override
		public void findRowsInTransactionInSet(final Set<Object> values, final IIntIterator filter,
			final IBitmap deletions, final int chunkBase, final IRowMapping mapping, final int limit,
			final IBitmap result) {
		final TIntHashSet match = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int val = (Integer) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
		if (limit == 0) {
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				// Deleted rows are skipped before the set lookup; as in the filter equality
				// variant, no version is read.
				if (!deletions.get(globalRow) && match.contains(readInt(localRow))) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (!deletions.get(globalRow) && match.contains(readInt(localRow))) {
					result.set(globalRow);
					resultSize += 1;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public IChunkFactory<Integer> getChunkCreatorForSparse(final IChunkFactory<Integer> defaultChunkCreator) {
		// The new factory reuses the default factory's allocator, transient flag and allocation
		// settings, but allocates through allocateChunkPositiveInteger with the requested size and
		// this chunk's order of 8; the settings argument passed to the lambda is not used.
		return new ChunkFactory<>(
				defaultChunkCreator.getChunkAllocator(),
				defaultChunkCreator.isTransient(),
				defaultChunkCreator.getAllocationSettings(),
				(allocator, settings, size) -> allocator.allocateChunkPositiveInteger(size, getOrder())
		);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// The length is written first so readExternal can size the array; both methods must keep
		// this order.
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// A negative length throws NegativeArraySizeException; readFully blocks until the array is
		// full and throws EOFException if the stream ends first. The field is replaced only after
		// the whole array has been read.
		final int chunkSize = in.readInt();
		final byte[] bytes = new byte[chunkSize];
		in.readFully(bytes);
		this.bytes = bytes;
	}
}
