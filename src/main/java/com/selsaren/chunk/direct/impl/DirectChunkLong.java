/*
 * Stores a fixed number of 64-bit longs in natively allocated memory, each at base address plus
 * position times eight, and answers row-matching queries over them. computeSize turns a size in
 * longs into bytes before the superclass constructor allocates, and capacity turns the byte size
 * back into longs. The search methods share one pattern: drop null or out-of-range probe values,
 * optionally filter rows by a version chunk and/or a deletion bitmap, map each row through the row
 * mapping, compare the stored long, and set matches in the result bitmap until an optional limit
 * is reached. Java serialization goes through a proxy that writes the capacity and then every
 * value, and rebuilds a new chunk on read.
 */
package com.selsaren.chunk.direct.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IConcurrentChunkLong;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.store.IChunkFactory;

import gnu.trove.set.hash.TLongHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

/**
 * Chunk of longs.
 *
 * @see IConcurrentChunkLong
 */
public class DirectChunkLong extends ADirectChunk<Long> implements IConcurrentChunkLong, Serializable {

	private static final long serialVersionUID = -8491694791436131862L;
	/** Log2 of the size of an element in bytes */
	protected static final int ELEMENT_SIZE_ORDER = 3;

	/**
	 * Constructor.
	 *
	 * @param chunkSize
	 * 		the maximum number of longs that can be stored in this chunk
	 * @param allocator
	 * 		allocator to use to allocate memory
	 */
	public DirectChunkLong(final int chunkSize, final INativeMemoryAllocator allocator) {
		// computeSize runs before the superclass allocates, so a size of zero, a negative size or
		// one that would overflow throws IllegalArgumentException and no memory is requested.
		super(computeSize(chunkSize), allocator);
	}

	/**
	 * Constructor initializing the chunk with a given value.
	 *
	 * @param chunkSize
	 * 		the maximum number of longs that can be stored in this chunk
	 * @param value
	 * 		initialization value
	 * @param allocator
	 * 		allocator to use to allocate memory
	 */
	public DirectChunkLong(final int chunkSize, final long value, final INativeMemoryAllocator allocator) {
		// The arguments are evaluated left to right, so the size is checked first and then the
		// value. For example, new DirectChunkLong(10, 5L, allocator) passes computeSize and then
		// throws from validateInitialValue, because 5 has bytes 5,0,0,0,0,0,0,0.
		super(computeSize(chunkSize), validateInitialValue(value), allocator);
	}

	/**
	 * Verifies the initial value can be applied to the creation of the chunk and return the byte value to use.
	 *
	 * @param value
	 * 		initial value
	 * @return the byte repeated in every byte of the initial value
	 */
	protected static byte validateInitialValue(final long value) {
		final int byteSize = Long.BYTES;
		final int mask = 0xFF;
		// Long to byte
		final long b0 = value & mask;
		// Each shift by a multiple of eight, followed by the 0xFF mask, isolates one byte, from b0
		// (lowest) to b7 (highest).
		final long b1 = (value >>> 8) & mask;
		final long b2 = (value >>> 16) & mask;
		final long b3 = (value >>> 24) & mask;
		final long b4 = (value >>> 32) & mask;
		final long b5 = (value >>> 40) & mask;
		final long b6 = (value >>> 48) & mask;
		final long b7 = (value >>> 56) & mask;
		// Only values whose eight bytes are identical can be expressed as one repeated byte. For
		// example, 0 gives 0, -1 gives 0xFF in every byte, and 0x0101010101010101L gives 1, while
		// 256 has b0 = 0 and b1 = 1 and is rejected.
		if (b1 == b0
				&& b2 == b0
				&& b3 == b0
				&& b4 == b0
				&& b5 == b0
				&& b6 == b0
				&& b7 == b0) {
			// The cast keeps the low eight bits, so -1 returns the byte -1 (0xFF), which is the
			// value handed to the superclass constructor.
			return (byte) b0;
		} else {
			// The bytes appear in the message from lowest to highest, which shows the caller which
			// byte differs.
			throw new IllegalArgumentException(value + " cannot be used to initialize a "
					+ DirectChunkLong.class.getSimpleName()
					+ " because all its bytes do not have the same value: "
					+ b0 + ", "
					+ b1 + ", "
					+ b2 + ", "
					+ b3 + ", "
					+ b4 + ", "
					+ b5 + ", "
					+ b6 + ", "
					+ b7);
		}
	}

	/**
	 * Checks the chunk size input value and converts it into a byte size chunk (chunkSize in longs -> * 8).
	 *
	 * @param chunkSize
	 * 		number of longs in the chunk
	 * @return the chunk size in bytes
	 */
	public static int computeSize(final int chunkSize) {
		// For example, chunkSize 1024 gives 1024 << 3 = 8192 bytes. The shift happens before the
		// check, but its result is returned only once the check below passes. The largest accepted
		// chunkSize is Integer.MAX_VALUE >> 3 = 268435455.
		final int chunkSizeInBytes = chunkSize << ELEMENT_SIZE_ORDER;
		// A chunkSize of zero or less, or one whose shift would overflow int, is rejected here
		// instead of reaching the allocator.
		if (chunkSize <= 0 || chunkSize > (Integer.MAX_VALUE >> ELEMENT_SIZE_ORDER)) {
			// check that the chunkSize in longs fits in a byte size Java int.
			throw new IllegalArgumentException("Overflow: the input chunkSize should be smaller than MAX_INT / 8. Got " + chunkSize + ".");
		}

		return chunkSizeInBytes;
	}

	@Override
	public int capacity() {
		// This reverses computeSize, so a chunk of 8192 bytes reports a capacity of 1024 longs.
		return this.size >>> ELEMENT_SIZE_ORDER;
	}

	@Override
	public boolean isDead() {
		// This chunk never reports itself as dead.
		return false;
	}

	@Override
	public boolean isNull(final int rowId) {
		// Every row holds a plain long and there is no null marker, so no row is ever reported as
		// null.
		return false;
	}

	@Override
	public Long read(final int position) {
		// Boxes the primitive read, so callers of the generic interface allocate a Long per call
		// outside the small cache that Long.valueOf keeps.
		return Long.valueOf(readLong(position));
	}

	@Override
	public long readLong(final int position) {
		assert 0 <= position && position < capacity();
		// Position p sits at byte offset p * 8; for example, position 3 is read at address + 24.
		return UNSAFE.getLong(this.address + (position << ELEMENT_SIZE_ORDER));
	}

	@Override
	public float readFloat(final int position) {
		// Uses implicit widening to float, which rounds large values: 16777217 (2^24 + 1) reads
		// back as 16777216.0f.
		return readLong(position);
	}

	@Override
	public double readDouble(final int position) {
		// Widening to double is exact only up to magnitude 2^53; larger longs are rounded.
		return readLong(position);
	}

	@Override
	public long readLongVolatile(final int index) {
		assert 0 <= index && index < capacity();
		// Volatile read, so a value written with writeLongVolatile on another thread is seen with
		// its happens-before ordering. The index is cast to long before the shift so the offset is
		// computed in 64 bits.
		return UNSAFE.getLongVolatile(null, this.address + ((long) index << ELEMENT_SIZE_ORDER));
	}

	@Override
	public void write(int position, Object input) {
		// A non-Long input throws ClassCastException, and a null input throws NullPointerException
		// on unboxing.
		writeLong(position, (Long) input);
	}

	@Override
	public void writeInt(int position, int value) {
		// Widening sign-extends the int, so -1 is stored as -1L and not as 0xFFFFFFFFL.
		writeLong(position, (long) value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		assert 0 <= position && position < capacity() : position;
		// Plain store with no memory ordering; a concurrent reader that needs visibility uses the
		// volatile variant.
		UNSAFE.putLong(this.address + ((long) position << ELEMENT_SIZE_ORDER), value);
	}

	@Override
	public void writeLongVolatile(final int index, final long value) {
		assert 0 <= index && index < capacity();
		// Volatile store, paired with readLongVolatile for cross-thread visibility.
		UNSAFE.putLongVolatile(null, this.address + ((long) index << ELEMENT_SIZE_ORDER), value);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		// A plain read followed by a plain write. Unlike compareAndSet, it does not detect a write
		// by another thread between the two steps. Overflow wraps as usual for Java longs.
		writeLong(position, readLong(position) + addedValue);
	}

	@Override
	public boolean compareAndSet(final int position, final long expectedValue, final long newValue) {
		assert 0 <= position && position < capacity();
		// Atomically replaces the stored value and returns true only if it still equals
		// expectedValue; otherwise it returns false and leaves memory unchanged, so callers loop
		// to retry.
		return UNSAFE.compareAndSwapLong(null, this.address + (position << ELEMENT_SIZE_ORDER), expectedValue, newValue);
	}

	@Override
	public void fill(final long value) {
		if (value == 0 || value == -1) {
			// We can initialize the data to 0x0000000000... or 0xFFFFFFFF... (negative value -> first bit to 1)
			// We can reuse the initialize method.
			initialize((byte) value);
		} else {
			// Any other value, such as 1 with bytes 1,0,0,0,0,0,0,0, cannot be produced by a
			// single repeated byte, so each of the capacity positions is written one by one.
			for (int position = 0, length = capacity(); position < length; ++position) {
				writeLong(position, value);
			}
		}
	}

	@Override
	public boolean equals(int position, long value) {
		return value == readLong(position);
	}

	@Override
	public void transfer(IWritableTable destination, int column, int[] mapping, int size) {
		// mapping holds size pairs laid out as source chunk row, then destination row. For
		// example, mapping {3, 10, 5, 11} with size 2 copies row 3 to table row 10 and row 5 to
		// table row 11 in the given column.
		int cursor = 0;
		for (int j = 0; j < size; ++j) {
			final int fromChunkRow = mapping[cursor++];
			final int toDatastoreRow = mapping[cursor++];
			destination.writeLong(toDatastoreRow, column, readLong(fromChunkRow));
		}
	}

	@Override
	public void findRowsEqualTo(
			final Object _match,
			final long epoch,
			final IChunkLong version,
			final int chunkFirstRow,
			final int chunkLastRow,
			final IRowMapping localToGlobal,
			final int limit,
			final IBitmap result) {
		// A null probe matches nothing, and the result bitmap is left untouched.
		if (_match == null) {
			return;
		}

		final long match = (Long) _match;
		int localRow = 0;

		// When inRange rejects the probe, no stored long can equal it, so the whole scan is
		// skipped.
		if (!inRange(match)) {
			return;
		}

		// Negative version values are compared against the bitwise complement of the epoch. For
		// example, epoch 5 gives ATIndex -6.
		final long ATIndex = ~epoch;

		// A limit of 0 means there is no cap on the number of matches.
		if (limit == 0) {
			for (; localRow < chunkLastRow; ++localRow) {
				final long versionValue = version.readLong(localRow);
				// A row passes if its version is non-negative or lies below ATIndex. With epoch 5
				// (ATIndex -6), a version of 7 or -7 passes, while -6 or -5 is skipped.
				if ((versionValue >= 0) || (ATIndex > versionValue)) {
					// The version chunk is indexed by the unmapped local row and the value by the
					// mapped row, while the result bit is set at chunkFirstRow plus the unmapped
					// local row.
					final int chunkRow = localRow(localRow, localToGlobal);
					if (equals(chunkRow, match)) {
						result.set(chunkFirstRow + localRow);
					}
				}
			}
		} else {
			// Counting starts from the bits already set in result, so earlier matches count toward
			// the limit. For example, 3 existing bits and limit 5 allow at most 2 more rows.
			int resultSize = result.cardinality();
			for (; localRow < chunkLastRow; ++localRow) {
				final long versionValue = version.readLong(localRow);
				if ((versionValue >= 0) || (ATIndex > versionValue)) {
					final int chunkRow = localRow(localRow, localToGlobal);
					if (equals(chunkRow, match)) {
						result.set(chunkFirstRow + localRow);
						// The bit is set before the count is tested, so even when result already
						// holds limit or more bits, one more match is recorded before returning.
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(final Object _match,
			final int chunkFirstRow,
			final int chunkLastRow,
			final IRowMapping localToGlobal,
			final int limit,
			final IBitmap result) {
		if (_match == null) {
			return;
		}

		final long match = (Long) _match;
		int localRow = 0;

		if (!inRange(match)) {
			return;
		}

		// With no version chunk, every local row from 0 to chunkLastRow - 1 is checked and
		// reported as chunkFirstRow plus that row.
		if (limit == 0) {
			for (; localRow < chunkLastRow; ++localRow) {
				final int chunkRow = localRow(localRow, localToGlobal);
				if (equals(chunkRow, match)) {
					result.set(chunkFirstRow + localRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; localRow < chunkLastRow; ++localRow) {
				final int chunkRow = localRow(localRow, localToGlobal);
				if (equals(chunkRow, match)) {
					result.set(chunkFirstRow + localRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(
			final Object _match,
			final IIntIterator rowsToProcess,
			final int chunkStart,
			final IRowMapping localToGlobal,
			final int limit,
			final IBitmap result) {
		if (_match == null) {
			return;
		}

		final long match = (Long) _match;

		if (!inRange(match)) {
			return;
		}

		int localRow;
		int rowToProcess;
		// Iteration stops at the physical size reported for this mapping, so rows belonging to
		// later chunks are not consumed.
		final int physicalSize = getPhysicalSize(localToGlobal);
		if (limit == 0) {
			// peek is tested before next, so the first row beyond this chunk stays in the iterator
			// for the next caller. For example, with chunkStart 1000 and physicalSize 256, a
			// peeked 1300 gives 300, which ends the loop and leaves 1300 unread.
			while (rowsToProcess.hasNext() && (rowToProcess = rowsToProcess.peek() - chunkStart) < physicalSize) {
				// The offset is mapped while it is still chunk-relative; next then reassigns
				// rowToProcess to the absolute row id that is set in result.
				localRow = localRow(rowToProcess, localToGlobal);
				rowToProcess = rowsToProcess.next();
				if (equals(localRow, match)) {
					result.set(rowToProcess);
				}
			}

		} else {
			int resultSize = result.cardinality();
			while (rowsToProcess.hasNext() && (rowToProcess = rowsToProcess.peek() - chunkStart) < physicalSize) {
				localRow = localRow(rowToProcess, localToGlobal);
				rowToProcess = rowsToProcess.next();
				if (equals(localRow, match)) {
					result.set(rowToProcess);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}

	}

	@Override
	public void findRowsInSet(final Set<Object> _items,
			final long epoch,
			final IChunkLong version,
			final int chunkFirstRow,
			final int chunkLastRow,
			final IRowMapping localToGlobal,
			final int limit,
			final IBitmap result) {
		// The boxed probes are copied into a primitive long set, so each row test is a lookup
		// without boxing; duplicate probes collapse into one entry.
		final TLongHashSet items = new TLongHashSet(_items.size());

		// Fill the hashSet with valid items, skipping null and out of range ones
		for (final Object boxedItem : _items) {
			if (boxedItem == null) {
				continue;
			}

			final long item = (Long) boxedItem;
			if (inRange(item)) {
				items.add(item);
			}
		}

		// If every probe was null or out of range, nothing can match and the rows are not scanned.
		if (items.isEmpty()) {
			return;
		}

		int localRow = 0;
		// Same visibility rule as the epoch form of findRowsEqualTo: non-negative versions, or
		// versions below the complement of epoch, pass.
		final long ATIndex = ~epoch;

		if (limit == 0) {
			for (; localRow < chunkLastRow; ++localRow) {
				final long versionValue = version.readLong(localRow);
				if ((versionValue >= 0) || (ATIndex > versionValue)) {
					final int chunkRow = localRow(localRow, localToGlobal);
					if (items.contains(readLong(chunkRow))) {
						result.set(chunkFirstRow + localRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; localRow < chunkLastRow; ++localRow) {
				final long versionValue = version.readLong(localRow);
				if ((versionValue >= 0) || (ATIndex > versionValue)) {
					final int chunkRow = localRow(localRow, localToGlobal);
					if (items.contains(readLong(chunkRow))) {
						result.set(chunkFirstRow + localRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(final Set<Object> _items,
			final int chunkFirstRow,
			final int chunkLastRow,
			final IRowMapping localToGlobal,
			final int limit,
			final IBitmap result) {
		final TLongHashSet items = new TLongHashSet(_items.size());

		// Fill the hashSet with valid items, skipping null and out of range ones
		for (final Object boxedItem : _items) {
			if (boxedItem == null) {
				continue;
			}

			final long item = (Long) boxedItem;
			if (inRange(item)) {
				items.add(item);
			}
		}

		if (items.isEmpty()) {
			return;
		}

		int localRow = 0;

		if (limit == 0) {
			for (; localRow < chunkLastRow; ++localRow) {
				final int chunkRow = localRow(localRow, localToGlobal);
				if (items.contains(readLong(chunkRow))) {
					result.set(chunkFirstRow + localRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; localRow < chunkLastRow; ++localRow) {
				final int chunkRow = localRow(localRow, localToGlobal);
				if (items.contains(readLong(chunkRow))) {
					result.set(chunkFirstRow + localRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(final Set<Object> _items,
			final IIntIterator rowsToProcess,
			final int chunkStart,
			final IRowMapping localToGlobal,
			final int limit,
			final IBitmap result) {
		// Same filtering of probes as the other set searches: nulls are skipped and out-of-range
		// values are dropped before the iterator is touched.
		final TLongHashSet items = new TLongHashSet(_items.size());

		for (final Object boxedItem : _items) {
			if (boxedItem == null) {
				continue;
			}

			final long item = (Long) boxedItem;
			if (inRange(item)) {
				items.add(item);
			}
		}

		if (items.isEmpty()) {
			return;
		}

		int localRow;
		int rowToProcess;
		final int physicalSize = getPhysicalSize(localToGlobal);
		if (limit == 0) {
			// Same peek-then-next walk as the iterator form of findRowsEqualTo; membership is
			// tested on the long at the mapped row.
			while (rowsToProcess.hasNext() && (rowToProcess = rowsToProcess.peek() - chunkStart) < physicalSize) {
				localRow = localRow(rowToProcess, localToGlobal);
				rowToProcess = rowsToProcess.next();
				if (items.contains(readLong(localRow))) {
					result.set(rowToProcess);
				}
			}

		} else {
			int resultSize = result.cardinality();
			while (rowsToProcess.hasNext() && (rowToProcess = rowsToProcess.peek() - chunkStart) < physicalSize) {
				localRow = localRow(rowToProcess, localToGlobal);
				rowToProcess = rowsToProcess.next();
				if (items.contains(readLong(localRow))) {
					result.set(rowToProcess);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object _match,
			final IChunkLong version,
			final int chunkFirstRow,
			final int chunkLastRow,
			final IRowMapping localToGlobal,
			final int limit,
			final IBitmap result) {
		if (_match == null) {
			return;
		}

		final long match = (Long) _match;

		if (!inRange(match)) {
			return;
		}

		int localRow = 0;

		if (limit == 0) {
			for (; localRow < chunkLastRow; ++localRow) {
				final long versionValue = version.readLong(localRow);
				// In this transaction form only rows with a non-negative version are considered;
				// no epoch comparison is made.
				if (versionValue >= 0) {
					final int chunkRow = localRow(localRow, localToGlobal);
					if (equals(chunkRow, match)) {
						result.set(chunkFirstRow + localRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; localRow < chunkLastRow; ++localRow) {
				final long versionValue = version.readLong(localRow);
				if (versionValue >= 0) {
					final int chunkRow = localRow(localRow, localToGlobal);
					if (equals(chunkRow, match)) {
						result.set(chunkFirstRow + localRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object _match,
			final IChunkLong version,
			final IBitmap deletions,
			final int chunkFirstRow,
			final int chunkLastRow,
			final IRowMapping localToGlobal,
			final int limit,
			final IBitmap result) {
		if (_match == null) {
			return;
		}

		final long match = (Long) _match;

		if (!inRange(match)) {
			return;
		}

		int localRow = 0;

		if (limit == 0) {
			for (; localRow < chunkLastRow; ++localRow) {
				// Deletions are indexed by absolute row, so the bitmap is checked against
				// chunkFirstRow plus the local row.
				int globalRow = chunkFirstRow + localRow;
				final long versionValue = version.readLong(localRow);
				// The && short-circuits, so the deletion bitmap is consulted only for rows whose
				// version is non-negative, and the row is mapped only after both checks pass.
				if (versionValue >= 0 && !deletions.get(globalRow)) {
					final int chunkRow = localRow(localRow, localToGlobal);
					if (equals(chunkRow, match)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; localRow < chunkLastRow; ++localRow) {
				int globalRow = chunkFirstRow + localRow;
				final long versionValue = version.readLong(localRow);
				if (versionValue >= 0 && !deletions.get(globalRow)) {
					final int chunkRow = localRow(localRow, localToGlobal);
					if (equals(chunkRow, match)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object _match,
			final IIntIterator rowsToProcess,
			final IBitmap deletions,
			final int chunkStart,
			final IRowMapping localToGlobal,
			final int limit,
			final IBitmap result) {
		if (_match == null) {
			return;
		}

		final long match = (Long) _match;

		if (!inRange(match)) {
			return;
		}
		int localRow;
		int rowToProcess;
		final int physicalSize = getPhysicalSize(localToGlobal);
		if (limit == 0) {
			// This iterator form takes no version chunk; rows are filtered only by the deletion
			// bitmap, using the absolute row id returned by next.
			while (rowsToProcess.hasNext() && (rowToProcess = rowsToProcess.peek() - chunkStart) < physicalSize) {
				localRow = localRow(rowToProcess, localToGlobal);
				rowToProcess = rowsToProcess.next();
				// The deletion check comes first, so deleted rows are never read from native
				// memory.
				if (!deletions.get(rowToProcess) && equals(localRow, match)) {
					result.set(rowToProcess);
				}
			}

		} else {
			int resultSize = result.cardinality();
			while (rowsToProcess.hasNext() && (rowToProcess = rowsToProcess.peek() - chunkStart) < physicalSize) {
				localRow = localRow(rowToProcess, localToGlobal);
				rowToProcess = rowsToProcess.next();
				if (!deletions.get(rowToProcess) && equals(localRow, match)) {
					result.set(rowToProcess);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> _items,
			final IChunkLong version,
			final int chunkFirstRow,
			final int chunkLastRow,
			final IRowMapping localToGlobal,
			final int limit,
			final IBitmap result) {
		final TLongHashSet items = new TLongHashSet(_items.size());

		// Fill the hashSet with valid items, skipping null and out of range ones
		for (final Object boxedItem : _items) {
			if (boxedItem == null) {
				continue;
			}

			final long item = (Long) boxedItem;
			if (inRange(item)) {
				items.add(item);
			}
		}

		if (items.isEmpty()) {
			return;
		}

		int localRow = 0;

		if (limit == 0) {
			for (; localRow < chunkLastRow; ++localRow) {
				final long versionValue = version.readLong(localRow);
				if (versionValue >= 0) {
					final int chunkRow = localRow(localRow, localToGlobal);
					// Rows with a negative version are skipped before the mapped value is looked
					// up in the set.
					if (items.contains(readLong(chunkRow))) {
						result.set(chunkFirstRow + localRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; localRow < chunkLastRow; ++localRow) {
				final long versionValue = version.readLong(localRow);
				if (versionValue >= 0) {
					final int chunkRow = localRow(localRow, localToGlobal);
					if (items.contains(readLong(chunkRow))) {
						result.set(chunkFirstRow + localRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> _items,
			final IChunkLong version,
			final IBitmap deletions,
			final int chunkFirstRow,
			final int chunkLastRow,
			final IRowMapping localToGlobal,
			final int limit,
			final IBitmap result) {
		final TLongHashSet items = new TLongHashSet(_items.size());

		// Fill the hashSet with valid items, skipping null and out of range ones
		for (final Object boxedItem : _items) {
			if (boxedItem == null) {
				continue;
			}

			final long item = (Long) boxedItem;
			if (inRange(item)) {
				items.add(item);
			}
		}

		if (items.isEmpty()) {
			return;
		}

		int localRow = 0;

		if (limit == 0) {
			for (; localRow < chunkLastRow; ++localRow) {
				int globalRow = chunkFirstRow + localRow;
				final long versionValue = version.readLong(localRow);
				// Combines the two filters: non-negative version and not present in the deletion
				// bitmap at the absolute row.
				if (versionValue >= 0 && !deletions.get(globalRow)) {
					final int chunkRow = localRow(localRow, localToGlobal);
					if (items.contains(readLong(chunkRow))) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; localRow < chunkLastRow; ++localRow) {
				int globalRow = chunkFirstRow + localRow;
				final long versionValue = version.readLong(localRow);
				if (versionValue >= 0 && !deletions.get(globalRow)) {
					final int chunkRow = localRow(localRow, localToGlobal);
					if (items.contains(readLong(chunkRow))) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> _items,
			final IIntIterator rowsToProcess,
			final IBitmap deletions,
			final int chunkStart,
			final IRowMapping localToGlobal,
			final int limit,
			final IBitmap result) {
		final TLongHashSet items = new TLongHashSet(_items.size());

		for (final Object boxedItem : _items) {
			if (boxedItem == null) {
				continue;
			}

			final long item = (Long) boxedItem;
			if (inRange(item)) {
				items.add(item);
			}
		}

		if (items.isEmpty()) {
			return;
		}

		int localRow;
		int rowToProcess;
		final int physicalSize = getPhysicalSize(localToGlobal);
		if (limit == 0) {
			while (rowsToProcess.hasNext() && (rowToProcess = rowsToProcess.peek() - chunkStart) < physicalSize) {
				localRow = localRow(rowToProcess, localToGlobal);
				rowToProcess = rowsToProcess.next();
				// The deletion test on the absolute row precedes the set lookup on the mapped
				// row's value.
				if (!deletions.get(rowToProcess) && items.contains(readLong(localRow))) {
					result.set(rowToProcess);
				}
			}

		} else {
			int resultSize = result.cardinality();
			while (rowsToProcess.hasNext() && (rowToProcess = rowsToProcess.peek() - chunkStart) < physicalSize) {
				localRow = localRow(rowToProcess, localToGlobal);
				rowToProcess = rowsToProcess.next();
				if (!deletions.get(rowToProcess) && items.contains(readLong(localRow))) {
					result.set(rowToProcess);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public IChunk<Long> compress(
			final IRowMapping rowMapping,
			final int[] elementsMapping,
			final int newChunkSize,
			final IChunkFactory<Long> defaultChunkCreator) {
		// Compression is handed to the shared utility, which reads from this chunk and builds the
		// new chunk with the provided factory.
		return ChunkCompressionUtil.compressChunkLong(this, rowMapping, elementsMapping, newChunkSize, defaultChunkCreator);
	}

	/**
	 * Replaces this chunk by a serialization proxy.
	 *
	 * @return the object to serialize.
	 * @throws ObjectStreamException if the replacement fails
	 */
	Object writeReplace() throws ObjectStreamException {
		// Java serialization writes the returned proxy instead of this object, so native memory is
		// never serialized directly.
		return new Serializer(this);
	}

	/**
	 * Serialization proxy writing the capacity of the chunk followed by each of its values.
	 */
	private static class Serializer implements Externalizable {


		/** The chunk. */
		DirectChunkLong chunk;

		/**
		 * Constructor used for deserialization.
		 */
		public Serializer() {
			// Do nothing
		}

		/**
		 * Creates a new serialization proxy instance.
		 *
		 * @param chunk the chunk
		 */
		Serializer(final DirectChunkLong chunk) {
			// Keeps the chunk so that writeExternal can read its values.
			this.chunk = chunk;
		}

		/**
		 * Replaces this proxy by the deserialized chunk.
		 *
		 * @return the chunk to deserialize
		 * @throws ObjectStreamException if the resolution fails
		 */
		Object readResolve() throws ObjectStreamException {
			// Called after readExternal has filled chunk, so the deserialized graph receives a new
			// DirectChunkLong and not the proxy.
			return this.chunk;
		}

		@Override
		public void writeExternal(final ObjectOutput out) throws IOException {
			final DirectChunkLong chunk = this.chunk;

			// Serialize the chunk size
			final int length = chunk.capacity();
			// The stream layout is one int capacity followed by that many longs; a capacity of
			// 1024 writes one int and 1024 longs.
			out.writeInt(length);

			// Serialize each element of the chunk
			for (int i = 0; i < length; ++i) {
				// Values are written in position order, and readExternal restores them in the same
				// order.
				out.writeLong(chunk.readLong(i));
			}
		}

		/**
		 * Rebuilds the chunk from the stream: it reads the length, allocates a new chunk with the
		 * default native allocator from Chunks, then fills it. A stored length of zero or less
		 * makes computeSize throw IllegalArgumentException.
		 */
		@Override
		public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
			// Deserialize the chunk size
			final int length = in.readInt();
			// Create a new chunk of the correct size
			final DirectChunkLong chunk = new DirectChunkLong(length, Chunks.allocator().getNativeMemoryAllocator());
			// Deserialize each element of the chunk
			for (int i = 0; i < length; ++i) {
				// Positions 0 to length - 1 fit within the new chunk's capacity, so each writeLong
				// stays inside the fresh allocation.
				chunk.writeLong(i, in.readLong());
			}
			// Set only after every value has been read, so readResolve returns a fully populated
			// chunk.
			this.chunk = chunk;
		}
	}

}
