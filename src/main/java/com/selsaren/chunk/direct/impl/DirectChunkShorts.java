/*
 * Keeps a fixed number of unsigned 16-bit integers in native memory, two bytes per position
 * starting at the chunk's base address, and reads them back as 0 to 65535. The find methods scan
 * the chunk's rows, read the value at the position that localRow returns for each row through the
 * row mapping, and set matching global rows (chunkBase plus chunk row, or the filter's row) in a
 * result bitmap. Variants differ in how rows are made eligible: an epoch test on a version chunk,
 * a non-negative version, a deletions bitmap, or an iterator of candidate rows. A nonzero limit
 * caps the result bitmap's total cardinality. Java serialization swaps the chunk for a proxy that
 * writes the chunk size followed by the raw bytes and rebuilds a new chunk from them.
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

public final class DirectChunkShorts extends ADirectChunkPrimitiveInteger implements Serializable {

	private static final long serialVersionUID = 8545748168013416222L;

	/**
	 * Shift applied to a position to get its byte offset: position 5 sits at offset 5 << 1 = 10,
	 * so each value takes two bytes.
	 */
	protected static final int ELEMENT_SIZE_ORDER = 1;

	public DirectChunkShorts(int chunkSize, INativeMemoryAllocator allocator) {
		// The superclass receives the byte size, not the element count, so a chunk of 1024 values
		// reserves 2048 bytes.
		super(chunkSize, computeSize(chunkSize), allocator);
	}

	/**
	 * Converts an element count to bytes, rejecting any result that is not positive. 1024 gives
	 * 2048; 0 gives 0 and throws; 2^30 shifts to 2^31, which overflows to a negative int and
	 * throws.
	 */
	public static int computeSize(int chunkSize) {
		final int chunkSizeInBytes = chunkSize << ELEMENT_SIZE_ORDER;
		if (chunkSizeInBytes <= 0) {
			throw new IllegalArgumentException("Overflow: the input chunkSize should be smaller than MAX_INT / "
					+ (1 << ELEMENT_SIZE_ORDER) + ". Got " + chunkSize + ".");
		}
		return chunkSizeInBytes;
	}

	@Override
	public boolean isDead() {
		// Always reports the chunk as live.
		return false;
	}

	@Override
	public boolean isNull(int position) {
		// No position is ever reported null; every stored 16-bit pattern reads back as a number.
		return false;
	}

	@Override
	public int readInt(int position) {
		// The position must lie in [0, capacity()), checked only when assertions are enabled. The
		// 0xFFFF mask turns the sign-extended short back into its unsigned value, so stored bits
		// 0xFFFF read as 65535 rather than -1.
		assert 0 <= position && position < capacity();
		// Values are stored as unsigned 16-bit integers
		return 0xFFFF & UNSAFE.getShort(address + (position << ELEMENT_SIZE_ORDER));
	}

	@Override
	public Integer read(int position) {
		// Boxes the unsigned value; the long, float and double readers below widen the same int.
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
		// A null value throws NullPointerException on unboxing, and a value that is not an Integer
		// throws ClassCastException.
		writeInt(position, (Integer)value);
	}

	@Override
	public void writeInt(int position, int value) {
		assert 0 <= position && position < capacity();
		// The cast keeps only the low 16 bits. Writing 70000 stores 4464 (70000 - 65536), and
		// writing -1 stores 0xFFFF, which reads back as 65535, so only values in [0, 65535]
		// round-trip.
		UNSAFE.putShort(address + (position << ELEMENT_SIZE_ORDER), (short) value);
	}

	@Override
	public int getBoundary() {
		// 65535, the largest value readInt can return; inRange uses it as the upper bound.
		return (1 << 16) - 1;
	}

	@Override
	public int getOrder() {
		// Bit width per value, passed to the allocator when building the sparse chunk factory.
		return 16;
	}

	@Override
	protected boolean inRange(int value) {
		// The find methods use this to give up early on match values that no stored entry can
		// equal, such as -1 or 70000.
		return value >= 0 && value <= getBoundary();
	}

	@Override
	public void findRowsEqualTo(Object object, final long epoch, final IChunkLong version, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit,
			final IBitmap result) {
		// A null match value never matches, so the result bitmap is left unchanged.
		if (object == null) {
			return;
		}

		// The cast unboxes an Integer; any other boxed type throws ClassCastException.
		final int match = (int)object;
		int chunkRow = 0;

		if (!inRange(match)) {
			return;
		}

		// A row is visible when its version is non-negative, or when it is negative and negEpoch >
		// rowVersion, which holds exactly when ~rowVersion > epoch. With epoch 5, negEpoch is -6:
		// rowVersion -7 (~ gives 6) passes, while -6 and -5 do not.
		final long negEpoch = ~epoch;

		// A limit of 0 means no cap, so this loop skips the cardinality bookkeeping.
		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);
				if ((rowVersion >= 0) || (negEpoch > rowVersion)) {
					final int localRow = localRow(chunkRow, mapping);

					if (equals(localRow, match)) {
						// The bit set is the global row chunkBase + chunkRow, even though the
						// value was read from the mapped local position.
						result.set(chunkBase + chunkRow);
					}
				}
				++chunkRow;
			}
		} else {
			// The count starts from bits already in the bitmap, so the limit covers earlier chunks
			// too. With 8 bits already set and limit 10, the scan stops after two more matches.
			int resultSize = result.cardinality();

			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);
				if ((rowVersion >= 0) || (negEpoch > rowVersion)) {
					final int localRow = localRow(chunkRow, mapping);

					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
				++chunkRow;
			}
		}

	}

	@Override
	public void findRowsEqualTo(Object object, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		if (object == null) {
			return;
		}

		final int match = (int)object;
		int chunkRow = 0;

		if (!inRange(match)) {
			return;
		}

		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				final int localRow = localRow(chunkRow, mapping);

				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
				}
				++chunkRow;
			}
		} else {
			int resultSize = result.cardinality();

			while (chunkRow < chunkLimit) {
				final int localRow = localRow(chunkRow, mapping);

				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}
				++chunkRow;
			}
		}

	}

	@Override
	public void findRowsEqualTo(Object object, final IIntIterator filter, final int chunkBase, final IRowMapping mapping, final int limit, final IBitmap result) {
		if (object == null) {
			return;
		}

		final int match = (int)object;
		int chunkRow;

		if (!inRange(match)) {
			return;
		}

		// Rows are taken from the filter only while they fall inside this chunk's physical size
		// for the mapping.
		final int capacity = getPhysicalSize(mapping);

		if (limit == 0) {
			// The loop peeks before it consumes, so the first row past this chunk stays in the
			// filter. With chunkBase 1000 and capacity 500, a peeked 1600 gives chunkRow 600 and
			// ends the loop without advancing the filter.
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);

				// The filter is advanced whether or not the value matches, and this consumed row
				// is the one set in the result.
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
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}

			}
		}

	}

	@Override
	public void findRowsInSet(Set<Object> set, final long epoch, final IChunkLong version, final int chunkBase, final int chunkLimit, final IRowMapping mapping,
			final int limit, final IBitmap result) {
		// Builds a primitive int set of the candidates, dropping nulls and out-of-range values
		// because no stored entry can equal them. For example, {3, null, 70000} becomes {3}.
		final TIntHashSet match = new TIntHashSet(set.size());
		for (final Object object : set) {
			if (object != null) {
				final int val = (int)object;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		// With no usable candidates nothing can match, so the scan is skipped entirely.
		if (match.isEmpty()) {
			return;
		}

		int chunkRow = 0;
		final long negEpoch = ~epoch;

		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);
				if ((rowVersion >= 0) || (negEpoch > rowVersion)) {
					final int localRow = localRow(chunkRow, mapping);

					// A single hash lookup on the unsigned stored value replaces a comparison
					// against each candidate.
					if (match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
				++chunkRow;
			}
		} else {
			int resultSize = result.cardinality();

			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);
				if ((rowVersion >= 0) || (negEpoch > rowVersion)) {
					final int localRow = localRow(chunkRow, mapping);

					if (match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
				++chunkRow;
			}
		}

	}

	@Override
	public void findRowsInSet(Set<Object> set, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		final TIntHashSet match = new TIntHashSet(set.size());
		for (final Object object : set) {
			if (object != null) {
				final int val = (int)object;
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
				++chunkRow;
			}
		} else {
			int resultSize = result.cardinality();

			while (chunkRow < chunkLimit) {
				final int localRow = localRow(chunkRow, mapping);

				if (match.contains(readInt(localRow))) {
					result.set(chunkBase + chunkRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}
				++chunkRow;
			}
		}

	}

	@Override
	public void findRowsInSet(Set<Object> set, final IIntIterator filter, final int chunkBase, final IRowMapping mapping, final int limit, final IBitmap result) {
		final TIntHashSet match = new TIntHashSet(set.size());
		for (final Object object : set) {
			if (object != null) {
				final int val = (int)object;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if (match.isEmpty()) {
			return;
		}

		int chunkRow;
		final int capacity = getPhysicalSize(mapping);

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
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}

			}
		}

	}

	@Override
	public void findRowsInTransactionEqualTo(Object object, final IChunkLong version, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit,
			final IBitmap result) {
		if (object == null) {
			return;
		}

		final int match = (int)object;

		if (!inRange(match)) {
			return;
		}

		int chunkRow = 0;

		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				if (version.readLong(chunkRow) >= 0) {
					final int localRow = localRow(chunkRow, mapping);

					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
				++chunkRow;
			}
		} else {
			int resultSize = result.cardinality();

			while (chunkRow < chunkLimit) {
				if (version.readLong(chunkRow) >= 0) {
					final int localRow = localRow(chunkRow, mapping);

					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
				++chunkRow;
			}
		}

	}

	@Override
	public void findRowsInTransactionEqualTo(Object object, final IChunkLong version, final IBitmap deletions, final int chunkBase, final int chunkLimit, final IRowMapping mapping,
			final int limit, final IBitmap result) {
		if (object == null) {
			return;
		}

		final int match = (int)object;

		if (!inRange(match)) {
			return;
		}

		int chunkRow = 0;

		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				// The global row is computed first because the deletions bitmap is indexed by
				// global row, not chunk row.
				final int globalRow = chunkBase + chunkRow;
				if ((version.readLong(chunkRow) >= 0) && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);

					if (equals(localRow, match)) {
						result.set(globalRow);
					}
				}
				++chunkRow;
			}
		} else {
			int resultSize = result.cardinality();

			while (chunkRow < chunkLimit) {
				final int globalRow = chunkBase + chunkRow;
				if ((version.readLong(chunkRow) >= 0) && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);

					if (equals(localRow, match)) {
						result.set(globalRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
				++chunkRow;
			}
		}

	}

	@Override
	public void findRowsInTransactionEqualTo(Object object, final IIntIterator filter, final IBitmap deletions, final int chunkBase, final IRowMapping mapping, final int limit,
			final IBitmap result) {
		if (object == null) {
			return;
		}

		final int match = (int)object;

		if (!inRange(match)) {
			return;
		}

		int chunkRow;
		final int capacity = getPhysicalSize(mapping);

		if (limit == 0) {
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);

				final int globalRow = filter.next();
				// The deletions test comes first, so deleted rows never trigger a read.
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
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}

			}
		}

	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> set, final IChunkLong version, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit,
			final IBitmap result) {
		final TIntHashSet match = new TIntHashSet(set.size());
		for (final Object object : set) {
			if (object != null) {
				final int val = (int)object;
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
				if (version.readLong(chunkRow) >= 0) {
					final int localRow = localRow(chunkRow, mapping);

					if (match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
				++chunkRow;
			}
		} else {
			int resultSize = result.cardinality();

			while (chunkRow < chunkLimit) {
				if (version.readLong(chunkRow) >= 0) {
					final int localRow = localRow(chunkRow, mapping);

					if (match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
				++chunkRow;
			}
		}

	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> set, final IChunkLong version, final IBitmap deletions, final int chunkBase, final int chunkLimit, final IRowMapping mapping,
			final int limit, final IBitmap result) {
		final TIntHashSet match = new TIntHashSet(set.size());
		for (final Object object : set) {
			if (object != null) {
				final int val = (int)object;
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
				if ((version.readLong(chunkRow) >= 0) && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);

					if (match.contains(readInt(localRow))) {
						result.set(globalRow);
					}
				}
				++chunkRow;
			}
		} else {
			int resultSize = result.cardinality();

			while (chunkRow < chunkLimit) {
				final int globalRow = chunkBase + chunkRow;
				if ((version.readLong(chunkRow) >= 0) && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);

					if (match.contains(readInt(localRow))) {
						result.set(globalRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
				++chunkRow;
			}
		}

	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> set, final IIntIterator filter, final IBitmap deletions, final int chunkBase, final IRowMapping mapping, final int limit,
			final IBitmap result) {
		final TIntHashSet match = new TIntHashSet(set.size());
		for (final Object object : set) {
			if (object != null) {
				final int val = (int)object;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if (match.isEmpty()) {
			return;
		}

		int chunkRow;
		final int capacity = getPhysicalSize(mapping);

		if (limit == 0) {
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);

				final int globalRow = filter.next();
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
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}

			}
		}

	}

	/* Sparse */

	@Override
	public IChunkFactory<Integer> getChunkCreatorForSparse(IChunkFactory<Integer> defaultChunkCreator) {
		// Builds a factory that reuses the default's allocator, transient flag and allocation
		// settings, but allocates positive-integer chunks of 16 bits per value.
		return new ChunkFactory<>(defaultChunkCreator.getChunkAllocator(), defaultChunkCreator.isTransient(), defaultChunkCreator.getAllocationSettings(),
				(allocator, settings, size) -> allocator.allocateChunkPositiveInteger(size, getOrder()));
	}

	/**
	 * Java serialization writes the Serializer proxy in place of this chunk, since its values live
	 * in native memory rather than in fields.
	 */
	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	/**
	 * Proxy whose stream form is the chunk size followed by the chunk's raw bytes.
	 */
	private static class Serializer implements Externalizable {

		DirectChunkShorts chunk;

		/**
		 * Externalizable requires this public no-argument constructor so that readExternal can
		 * fill in the instance.
		 */
		public Serializer() {
		}

		Serializer(DirectChunkShorts chunk) {
			this.chunk = chunk;
		}

		/**
		 * After readExternal has rebuilt the chunk, deserialization hands back that chunk instead
		 * of the proxy.
		 */
		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			final DirectChunkShorts chunk = this.chunk;
			final int chunkSize = chunk.chunkSize;
			// The size comes first so that the reader can allocate a chunk of the same size before
			// copying bytes.
			out.writeInt(chunkSize);
			// Copies chunk.size bytes one at a time from native memory, with no interpretation of
			// the 16-bit values.
			for (long i = 0L; i < chunk.size; i++) {
				out.writeByte(UNSAFE.getByte(chunk.address + i));
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			final int chunkSize = in.readInt();
			// Allocates a fresh chunk through the shared allocator; its size follows from the
			// chunk size read from the stream, as on the writing side.
			final DirectChunkShorts chunk = new DirectChunkShorts(chunkSize, Chunks.allocator().getNativeMemoryAllocator());
			// Fills the new chunk byte for byte in the same order as writeExternal wrote them.
			for (int i = 0; i < chunk.size; i++) {
				UNSAFE.putByte(chunk.address + i, in.readByte());
			}
			this.chunk = chunk;
		}

	}

}
