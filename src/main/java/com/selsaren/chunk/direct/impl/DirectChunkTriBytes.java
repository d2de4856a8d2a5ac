/*
 * Stores non-negative integers up to 2^24 - 1 in native memory at three bytes per row, lowest byte
 * first, and reads and writes them through UNSAFE at address + 3 * position. The other read
 * methods widen that value to int, long, float or double. Each find method scans chunk rows,
 * either 0 to chunkLimit or the global rows a filter iterator yields minus chunkBase. It maps each
 * row through localRow, compares the stored value with one value or a TIntHashSet of in-range
 * values, and sets the global row in the result bitmap; version and deletions inputs can exclude
 * rows first. Java serialization goes through a proxy that writes chunkSize and then the raw
 * bytes, and reading rebuilds the chunk from them.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

import gnu.trove.set.hash.TIntHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

/**
 * {@link com.selsaren.chunk.IChunk} implementation of {@link java.lang.Integer}, limited to
 * {@code [0, (2^24) - 1]}, using only 3 bytes.
 */
public final class DirectChunkTriBytes extends ADirectChunkPrimitiveInteger
        implements Serializable
{
	private static final long serialVersionUID = 7861026540351347405L;
	/**
	 * Masks the low byte after sign extension: a stored byte 0xFF reads as -1 in Java, and -1 &
	 * 0xFF gives 255.
	 */
	protected static final int R = 0xFF;
	/**
	 * Keeps only bits 8 to 15 of the shifted middle byte, dropping the sign bits that a negative
	 * byte spreads above them.
	 */
	protected static final int G = 0xFF00;
	/**
	 * Keeps only bits 16 to 23 of the shifted high byte, so readInt never returns a negative
	 * value.
	 */
	protected static final int B = 0xFF0000;
	protected static final int ELEMENT_SIZE = 3;

	/**
	 * The native byte size handed to the superclass is three times chunkSize, checked by
	 * computeSize.
	 */
	public DirectChunkTriBytes(int chunkSize, INativeMemoryAllocator allocator) {
		super(chunkSize, computeSize(chunkSize), allocator);
	}

	/**
	 * Multiplies in int arithmetic. A chunkSize of 0 or below, or a product that wraps to a
	 * non-positive int, throws; for example, 1024 rows give 3072 bytes.
	 */
	public static int computeSize(int chunkSize) {
		final int chunkSizeInBytes = chunkSize * ELEMENT_SIZE;
		if (chunkSizeInBytes <= 0) {
			throw new IllegalArgumentException(
					"Overflow: the input chunkSize should be smaller than MAX_INT / " + ELEMENT_SIZE + ". Got " + chunkSize + ".");
		}
		return chunkSizeInBytes;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	/**
	 * Every position holds a value, because the three-byte encoding has no null marker.
	 */
	@Override
	public boolean isNull(int position) {
		return false;
	}

	@Override
	public int readInt(int position) {
		// The check runs only when assertions are enabled, so an out-of-range position otherwise
		// reads arbitrary native memory.
		assert 0 <= position && position < this.capacity() : "Position is " + position;
		// address is a long, so the three additions happen in long arithmetic and cannot overflow
		// int even for large positions.
		final long bytePos = this.address + position + position + position;
		final byte red = UNSAFE.getByte(bytePos);
		final byte green = UNSAFE.getByte(bytePos + 1);
		final byte blue = UNSAFE.getByte(bytePos + 2);
		// Example: the bytes 0x34, 0x12, 0xAB give 0x34 | 0x1200 | 0xAB0000 = 0xAB1234 = 11211316,
		// even though 0xAB is the negative byte -85.
		return (red & R) | ((green << 8) & G) | ((blue << 16) & B);
	}

	@Override
	public Integer read(int position) {
		return readInt(position);
	}

	@Override
	public long readLong(int position) {
		return readInt(position);
	}

	@Override
	public float readFloat(int position) {
		return readInt(position);
	}

	@Override
	public double readDouble(int position) {
		return readInt(position);
	}

	@Override
	public void write(int position, Object value) {
		// Unboxes through an Integer cast, so a value of another type throws ClassCastException
		// and null throws NullPointerException.
		writeInt(position, (int) value);
	}

	@Override
	public void writeInt(int position, int value) {
		assert 0 <= position && position < this.capacity();

		// Same row addressing as readInt. No inRange check is made here.
		final long bytePos = this.address + position + position + position;
		// Only the low 24 bits are kept. Writing 16777217 stores 1, and writing -1 reads back as
		// 16777215.
		UNSAFE.putByte(bytePos, (byte) value);
		UNSAFE.putByte(bytePos + 1, (byte) (value >>> 8));
		UNSAFE.putByte(bytePos + 2, (byte) (value >>> 16));
	}

	@Override
	public int getBoundary() {
		// 2^24 - 1 = 16777215, the largest value three bytes can hold.
		return 0b11111111_11111111_11111111;
	}

	@Override
	public int getOrder() {
		// 24 bits, also used as the order requested from the allocator in
		// getChunkCreatorForSparse.
		return 3 * Byte.SIZE;
	}

	@Override
	protected boolean inRange(int value) {
		// Every find method uses this to skip values no stored row can equal, such as -1 or
		// 16777216, before scanning.
		return value >= 0 && value <= this.getBoundary();
	}

	@Override
	public void findRowsEqualTo(Object value, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit,
			IBitmap result) {
		// Rows are chunk-relative from 0; result bits are chunk-relative rows plus chunkBase.
		int chunkRow = 0;
		if (value == null) {
			return;
		}
		final int match = (int) value;
		if (!this.inRange(match)) {
			return;
		}
		// A row passes if its version is non-negative, or if it is negative and below ~epoch. With
		// epoch 5, ~epoch is -6: a version of -7 (that is, ~6) passes, while -6 (~5) and -3 (~2)
		// do not.
		final long negEpoch = ~epoch;
		// A limit of 0 means no cap, and the loop skips the count entirely.
		if (limit == 0) {
			for (; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					// Equality is tested at the mapped position, but the result bit uses the
					// unmapped chunk row.
					final int localRow = this.localRow(chunkRow, mapping);
					if (this.equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			// Counting starts from the bits already in result, for example from earlier chunks.
			// Each match adds one even if its bit was already set, so the scan can stop before
			// result truly holds limit bits.
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					final int localRow = this.localRow(chunkRow, mapping);
					if (this.equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(Object value, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		int chunkRow = 0;
		if (value == null) {
			return;
		}
		final int match = (int) value;
		if (!this.inRange(match)) {
			return;
		}
		// Same scan as the versioned overload, without any visibility test on rows.
		if (limit == 0) {
			for (; chunkRow < chunkLimit; ++chunkRow) {
				final int localRow = this.localRow(chunkRow, mapping);
				if (this.equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; ++chunkRow) {
				final int localRow = this.localRow(chunkRow, mapping);
				if (this.equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(Object value, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		if (value == null) {
			return;
		}
		final int match = (int) value;
		if (!this.inRange(match)) {
			return;
		}
		// The filter is global and sorted as the loop assumes. Scanning stops at the first row
		// whose offset from chunkBase reaches this physical size.
		final int capacity = this.getPhysicalSize(mapping);
		if (limit != 0) {
			int resultSize = result.cardinality();
			// peek is checked before next, so the first row past this chunk stays unconsumed in
			// the iterator for the caller's next chunk.
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int localRow = this.localRow(chunkRow, mapping);
				// next is called only after localRow, and the global row from the filter is what
				// gets set.
				final int globalRow = filter.next();
				if (this.equals(localRow, match)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int localRow = this.localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (this.equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit,
			IBitmap result) {
		// A primitive int set avoids boxing each stored value during the scan.
		final TIntHashSet match = new TIntHashSet(values.size());

		for (final Object value : values) {
			// Null and out-of-range members are dropped, so {3, null, -1, 16777216} becomes {3}. A
			// non-Integer member throws ClassCastException.
			if (value != null) {
				final int val = (int) value;
				if (this.inRange(val)) {
					match.add(val);
				}
			}
		}
		// If no usable value remains, the method returns without reading any row or changing
		// result.
		if (match.isEmpty()) {
			return;
		}

		int chunkRow = 0;
		final long negEpoch = ~epoch;
		if (limit == 0) {
			for (; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					final int localRow = this.localRow(chunkRow, mapping);
					// The value is decoded at the mapped position and then looked up in the set.
					if (match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					final int localRow = this.localRow(chunkRow, mapping);
					if (match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		// Same set preparation as the versioned overload; rows are scanned with no visibility
		// test.
		final TIntHashSet match = new TIntHashSet(values.size());

		for (final Object value : values) {
			if (value != null) {
				final int val = (int) value;
				if (this.inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		int chunkRow = 0;
		if (limit == 0) {
			for (; chunkRow < chunkLimit; ++chunkRow) {
				final int localRow = this.localRow(chunkRow, mapping);
				if (match.contains(readInt(localRow))) {
					result.set(chunkBase + chunkRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; ++chunkRow) {
				final int localRow = this.localRow(chunkRow, mapping);
				if (match.contains(readInt(localRow))) {
					result.set(chunkBase + chunkRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		final TIntHashSet match = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int val = (int) value;
				if (this.inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}
		// From here the filter walk matches findRowsEqualTo with an iterator, testing set
		// membership instead of equality.
		final int capacity = this.getPhysicalSize(mapping);
		if (limit != 0) {
			int resultSize = result.cardinality();
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int localRow = this.localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (match.contains(readInt(localRow))) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int localRow = this.localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (match.contains(readInt(localRow))) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Unlike the epoch overloads, only rows whose version is non-negative are considered; every
	 * negative version is skipped.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit,
			IBitmap result) {
		if (value == null) {
			return;
		}
		final int match = (int) value;
		if (!this.inRange(match)) {
			return;
		}

		int chunkRow = 0;
		if (limit == 0) {
			for (; chunkRow < chunkLimit; ++chunkRow) {
				if (version.readLong(chunkRow) >= 0) {
					final int localRow = this.localRow(chunkRow, mapping);
					if (this.equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; ++chunkRow) {
				if (version.readLong(chunkRow) >= 0) {
					final int localRow = this.localRow(chunkRow, mapping);
					if (this.equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping,
			int limit, IBitmap result) {
		if (value == null) {
			return;
		}
		final int match = (int) value;
		if (!this.inRange(match)) {
			return;
		}

		int chunkRow = 0;
		if (limit == 0) {
			for (; chunkRow < chunkLimit; ++chunkRow) {
				// The deletions bitmap is indexed by global row, so the global row is computed
				// before the test.
				final int globalRow = chunkBase + chunkRow;
				// Version and deletion checks come before localRow, so excluded rows are never
				// mapped or read.
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
					final int localRow = this.localRow(chunkRow, mapping);
					if (this.equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; ++chunkRow) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
					final int localRow = this.localRow(chunkRow, mapping);
					if (this.equals(localRow, match)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * This overload reads no version chunk; only the deletions bitmap excludes filtered rows.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit,
			IBitmap result) {
		if (value == null) {
			return;
		}
		final int match = (int) value;
		if (!this.inRange(match)) {
			return;
		}

		final int capacity = this.getPhysicalSize(mapping);
		if (limit != 0) {
			int resultSize = result.cardinality();
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int localRow = this.localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				// Deleted rows are still consumed from the iterator by next, so the walk moves
				// past them.
				if (!deletions.get(globalRow) && this.equals(localRow, match)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int localRow = this.localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (!deletions.get(globalRow) && this.equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Set version of findRowsInTransactionEqualTo: set members are filtered as in findRowsInSet,
	 * and only rows with a non-negative version are matched.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit,
			IBitmap result) {
		final TIntHashSet match = new TIntHashSet(values.size());

		for (final Object value : values) {
			if (value != null) {
				final int val = (int) value;
				if (this.inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		int chunkRow = 0;
		if (limit == 0) {
			for (; chunkRow < chunkLimit; ++chunkRow) {
				if (version.readLong(chunkRow) >= 0) {
					final int localRow = this.localRow(chunkRow, mapping);

					if (match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; ++chunkRow) {
				if (version.readLong(chunkRow) >= 0) {
					final int localRow = this.localRow(chunkRow, mapping);

					if (match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result) {
		// Combines the non-negative version test with the deletions bitmap, like the equal-to
		// overload with deletions.
		final TIntHashSet match = new TIntHashSet(values.size());

		for (final Object value : values) {
			if (value != null) {
				final int val = (int) value;
				if (this.inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		int chunkRow = 0;
		if (limit == 0) {
			for (; chunkRow < chunkLimit; ++chunkRow) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
					final int localRow = this.localRow(chunkRow, mapping);

					if (match.contains(readInt(localRow))) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; ++chunkRow) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
					final int localRow = this.localRow(chunkRow, mapping);

					if (match.contains(readInt(localRow))) {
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
	public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit,
			IBitmap result) {
		// Iterator walk with deletions and no version test, as in the equal-to overload with a
		// filter.
		final TIntHashSet match = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int val = (int) value;
				if (this.inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		final int capacity = this.getPhysicalSize(mapping);
		if (limit != 0) {
			int resultSize = result.cardinality();
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int localRow = this.localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				// The deletion check runs first and short-circuits the read for deleted rows.
				if (!deletions.get(globalRow) && match.contains(readInt(localRow))) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int localRow = this.localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (!deletions.get(globalRow) && match.contains(readInt(localRow))) {
					result.set(globalRow);
				}
			}
		}
	}

	@Override
	public IChunkFactory<Integer> getChunkCreatorForSparse(IChunkFactory<Integer> defaultChunkCreator) {
		// Copies the allocator, transient flag and allocation settings from the given factory and
		// swaps only the creation function. New chunks come from allocateChunkPositiveInteger with
		// this chunk's order of 24.
		return new ChunkFactory<>(defaultChunkCreator.getChunkAllocator(),
				defaultChunkCreator.isTransient(),
				defaultChunkCreator.getAllocationSettings(),
				(allocator, settings, size) ->
					allocator.allocateChunkPositiveInteger(size, getOrder()));
	}

	/* - - - - - - - - * Serialization * - - - - - - - - */

	Object writeReplace() throws ObjectStreamException {
		// Java serialization writes a Serializer in place of this chunk, since the values sit in
		// native memory and not in Java fields.
		return new Serializer(this);
	}

	/**
	 * Externalizable proxy: the stream carries chunkSize followed by every native byte, and
	 * readResolve turns the proxy back into the rebuilt chunk.
	 */
	private static class Serializer implements Externalizable {
		DirectChunkTriBytes chunk;

		/**
		 * Externalizable needs a public no-argument constructor; readExternal fills in the chunk
		 * afterwards.
		 */
		public Serializer() {}

		Serializer(DirectChunkTriBytes chunk) {
			this.chunk = chunk;
		}

		/**
		 * Deserialization returns the rebuilt DirectChunkTriBytes instead of the proxy.
		 */
		Object readResolve() throws ObjectStreamException {
			return chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Size
			final DirectChunkTriBytes chunk = this.chunk;
			// Only chunkSize is written as a header. The reader derives the byte count again by
			// building a chunk of the same size.
			int chunkSize = chunk.chunkSize;
			out.writeInt(chunkSize);

			// Data
			for (long i = 0; i < chunk.size; i++) {
				// Raw bytes are copied one at a time in address order, so the stream keeps the
				// three-byte little-endian layout as it is.
				out.writeByte(UNSAFE.getByte(chunk.address + i));
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			// Size
			int chunkSize = in.readInt();

			// Allocation
			final DirectChunkTriBytes chunk = new DirectChunkTriBytes(
					chunkSize,
					Chunks.allocator().getNativeMemoryAllocator());

			// Copy from in to chunk
			for (int i = 0; i < chunk.size; i++) {
				// Reads exactly chunk.size bytes in the order they were written. A stream holding
				// fewer bytes fails with an IOException partway through the copy.
				UNSAFE.putByte(chunk.address + i, in.readByte());
			}
			// Stores the rebuilt chunk so that readResolve can return it.
			this.chunk = chunk;
		}
	}
}
