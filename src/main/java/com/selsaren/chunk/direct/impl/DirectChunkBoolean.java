/*
 * Stores one boolean per position as a single bit in native memory, packed 64 positions to each
 * long word, and scans those bits for rows equal to a value or contained in a set. A position
 * selects its word with position >>> 6 and its bit with position & 63, and reads and writes go
 * through UNSAFE at the inherited address over the inherited byte size. Each scan walks the
 * chunk's local rows, either all rows below chunkLimit or the rows supplied by a filter iterator.
 * It may skip rows by their version value or by a deletions bitmap. It maps each row through an
 * IRowMapping to the bit it reads, sets matching global rows in a result bitmap, and stops once
 * that bitmap reaches a nonzero limit. Java serialization swaps the chunk for a nested
 * Externalizable that writes the raw bytes and rebuilds a chunk of the same byte size.
 */
package com.selsaren.chunk.direct.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.store.IChunkFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Direct chunk supporting boolean.
 */
public final class DirectChunkBoolean extends ADirectChunk<Boolean> implements IChunkBoolean, Serializable {

	/**
	 * Bits per word as a power of two: 1 << 6 = 64 positions share one long.
	 */
	protected static final int PACK_ORDER = 6;

	/**
	 * chunkSize counts positions, that is bits; the super constructor receives the byte count from
	 * computeSize, not chunkSize itself.
	 */
	public DirectChunkBoolean(final int chunkSize, final INativeMemoryAllocator allocator) {
		super(computeSize(chunkSize), (byte) 0, allocator);
	}

	/**
	 * Rounds the position count up to whole 64-bit words and returns the size in bytes. Example:
	 * 100 positions gives 100 >>> 6 = 1 word, 1 << 6 = 64 differs from 100 so it becomes 2 words,
	 * returned as 16 bytes; 128 positions gives exactly 2 words, also 16 bytes; 0 gives 0.
	 */
	public static int computeSize(final int chunkSize) {
		int words = chunkSize >>> PACK_ORDER; // equivalent to /64
		if (words << PACK_ORDER != chunkSize) { // equivalent to chunkSize % 64 != 0
			words++;
		}
		return words << 3; // equivalent to *8
	}

	@Override
	public int capacity() {
		// size holds bytes, so the bit capacity is always a multiple of 64 and can exceed the
		// chunkSize given to the constructor: asking for 100 positions yields a capacity of 128.
		return this.size << 3; // equivalent to 8*size;
	}

	@Override
	public boolean isDead() {
		// Every bit pattern is a valid value; no position is marked dead.
		return false;
	}

	@Override
	public boolean isNull(final int position) {
		// No null is encoded, so every position reads as true or false.
		return false;
	}

	@Override
	public Boolean read(final int position) {
		return readBoolean(position);
	}

	@Override
	public boolean readBoolean(final int position) {
		// Example position 130: word 130 >>> 6 = 2 at byte offset 16, and bit 130 & 63 = 2 within
		// the long read from there.
		assert 0 <= position && position < capacity();
		final int pos = position >>> PACK_ORDER;// equivalent to / 64

		final int offset = pos << 3;// equivalent to 8 * pos

		final int shift = position & 63;
		final long bucket = UNSAFE.getLong(this.address + offset);

		return 1L == ((bucket >>> shift) & 1);
	}

	@Override
	public void writeBoolean(final int position, final boolean value) {
		assert 0 <= position && position < capacity();
		final int pos = position >>> PACK_ORDER;// equivalent to / 64
		final int offset = pos << 3;// equivalent to 8 * pos
		final int shift = position & 63;
		// The whole word is read, the target bit cleared by the mask, the new bit ORed in, and the
		// word written back, so the other 63 positions keep their values. Example position 3 with
		// true: the mask clears bit 3 and bit is 8.
		final long mask = ~(1L << shift); // reset the bit in mask
		final long bit = value ? 1L << shift : 0L;
		final long before = UNSAFE.getLong(this.address + offset);
		final long after = (before & mask) | bit;
		UNSAFE.putLong(this.address + offset, after);
	}

	@Override
	public void write(final int position, final Object value) {
		// The argument is cast and unboxed, so a null value throws NullPointerException.
		writeBoolean(position, (Boolean) value);
	}

	@Override
	public boolean equals(final int position, final boolean value) {
		return readBoolean(position) == value;
	}

	@Override
	public void fill(final boolean value) {
		// setMemory covers all size bytes, so filling with true also sets the padding bits past
		// the requested chunkSize, such as positions 100 to 127 of a 100-position chunk.
		if (value) {
			UNSAFE.setMemory(this.address, this.size, (byte) 0b11111111);
		} else {
			UNSAFE.setMemory(this.address, this.size, (byte) 0b00000000);
		}
	}

	@Override
	public void reset() {
		// After reset every position, padding included, reads false.
		fill(false);
	}

	@Override
	public void transfer(final IWritableTable destination,
			final int destinationColumn,
			final int[] rowsMapping,
			final int numRows) {
		// rowsMapping holds pairs, source position then destination row, so 2 * numRows entries
		// are read. Example: {3, 0, 7, 1} with numRows 2 copies position 3 to row 0 and position 7
		// to row 1 of destinationColumn.
		int j = 0;
		for (int i = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeBoolean(to, destinationColumn, readBoolean(from));
		}
	}

	@Override
	public void findRowsEqualTo(final Object value,
			final long epoch,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// A null value, or one that inRange rejects, matches nothing and leaves result unchanged.
		if (value == null) {
			return;
		}
		final boolean match = (Boolean) value;
		if (!inRange(match)) {
			return;
		}

		int localRow = 0;
		// Rows with a non-negative version always pass the test below; a negative version r passes
		// only when ~epoch > r. Example epoch 5: negEpoch is -6, so r = -7 passes while r = -6 or
		// -5 is skipped.
		final long negEpoch = ~epoch;

		// A limit of 0 means no cap: every matching row in [0, chunkLimit) is set.
		if (limit == 0) {
			while (localRow < chunkLimit) {
				final long rowVersion = version.readLong(localRow);

				if (rowVersion >= 0 || negEpoch > rowVersion) {
					// The local row is translated through mapping to the bit position that is
					// read, but result receives chunkBase + localRow, not the mapped index.
					final int index = localRow(localRow, mapping);
					if (equals(index, match)) {
						result.set(chunkBase + localRow);
					}
				}
				localRow++;
			}
		} else {
			// The count starts from the bitmap's current cardinality, so limit caps the total bits
			// in result, not the matches in this chunk. With 3 bits already set and limit 5, the
			// scan stops after two more matches; a match already present in result still advances
			// the count.
			int resultSize = result.cardinality();
			while (localRow < chunkLimit) {
				final long rowVersion = version.readLong(localRow);
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					final int index = localRow(localRow, mapping);
					if (equals(index, match)) {
						result.set(chunkBase + localRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
				localRow++;
			}
		}
	}

	/**
	 * Same scan as the versioned overload, except every row in [0, chunkLimit) is eligible and no
	 * version is read.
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
		final boolean match = (Boolean) value;
		if (!inRange(match)) {
			return;
		}

		int localRow = 0;
		if (limit == 0) {
			while (localRow < chunkLimit) {
				final int index = localRow(localRow, mapping);
				if (equals(index, match)) {
					result.set(chunkBase + localRow);
				}
				localRow++;
			}
		} else {
			int resultSize = result.cardinality();
			while (localRow < chunkLimit) {
				final int index = localRow(localRow, mapping);
				if (equals(index, match)) {
					result.set(chunkBase + localRow);
					if (++resultSize >= limit) {
						break;
					}
				}
				localRow++;
			}
		}
	}

	@Override
	public void findRowsEqualTo(
			final Object value,
			final IIntIterator filter,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		if (value == null) {
			return;
		}
		final boolean match = (Boolean) value;
		if (!inRange(match)) {
			return;
		}

		// The filter yields global rows; a row is handled only while its local row, filter.peek()
		// - chunkBase, is below getPhysicalSize(mapping).
		final int capacity = getPhysicalSize(mapping);

		int localRow;
		int index;
		int globalRow;

		if (limit != 0) {
			int resultSize = result.cardinality();

			while (filter.hasNext()) {
				// The row is peeked before next, so the first row beyond this chunk stays in the
				// iterator and the loop ends there. Example: chunkBase 256 with physical size 128
				// and filter row 390 gives local 134, so 390 is not consumed.
				localRow = filter.peek() - chunkBase;
				if (localRow < capacity) {
					index = localRow(localRow, mapping);
					// result is set at the global row taken from the filter itself.
					globalRow = filter.next();

					if (equals(index, match)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				} else {
					break;
				}
			}
		} else {
			while (filter.hasNext()) {
				localRow = filter.peek() - chunkBase;
				if (localRow < capacity) {
					index = localRow(localRow, mapping);
					globalRow = filter.next();
					if (equals(index, match)) {
						result.set(globalRow);
					}
				} else {
					break;
				}
			}
		}
	}

	@Override
	public void findRowsInSet(final Set<Object> values,
			final long epoch,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// Only non-null elements that inRange accepts are kept; if none remain nothing is scanned.
		// A set holding both true and false matches every eligible row.
		final HashSet<Boolean> match = new HashSet<>(values.size());
		for (final Object v : values) {
			if (v != null) {
				final boolean val = (Boolean) v;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		int localRow = 0;
		final long negEpoch = ~epoch;

		if (limit == 0) {
			while (localRow < chunkLimit) {
				final long rowVersion = version.readLong(localRow);

				if (rowVersion >= 0 || negEpoch > rowVersion) {
					final int index = localRow(localRow, mapping);
					// read boxes the bit into a Boolean for the set lookup.
					if (match.contains(read(index))) {
						result.set(chunkBase + localRow);
					}
				}
				localRow++;
			}
		} else {
			int resultSize = result.cardinality();
			while (localRow < chunkLimit) {
				final long rowVersion = version.readLong(localRow);

				if (rowVersion >= 0 || negEpoch > rowVersion) {
					final int index = localRow(localRow, mapping);
					if (match.contains(read(index))) {
						result.set(chunkBase + localRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
				localRow++;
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
		// Same candidate set as the versioned overload, applied to every row in [0, chunkLimit)
		// with no version check.
		final HashSet<Boolean> match = new HashSet<>(values.size());
		for (final Object v : values) {
			if (v != null) {
				final boolean val = (Boolean) v;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		int localRow = 0;

		if (limit == 0) {
			while (localRow < chunkLimit) {
				final int index = localRow(localRow, mapping);
				if (match.contains(read(index))) {
					result.set(chunkBase + localRow);
				}
				localRow++;
			}
		} else {
			int resultSize = result.cardinality();
			while (localRow < chunkLimit) {
				final int index = localRow(localRow, mapping);
				if (match.contains(read(index))) {
					result.set(chunkBase + localRow);
					if (++resultSize >= limit) {
						break;
					}
				}
				localRow++;
			}
		}
	}

	@Override
	public void findRowsInSet(
			final Set<Object> values,
			final IIntIterator filter,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {

		final HashSet<Boolean> match = new HashSet<>(values.size());
		for (final Object v : values) {
			if (v != null) {
				final boolean val = (Boolean) v;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		// Rows stop being read once the peeked local row reaches this physical size, leaving that
		// row in the filter.
		final int capacity = getPhysicalSize(mapping);

		int localRow;
		int index;
		int globalRow;

		if (limit != 0) {
			int resultSize = result.cardinality();

			while (filter.hasNext()) {
				localRow = filter.peek() - chunkBase;
				if (localRow < capacity) {
					index = localRow(localRow, mapping);
					globalRow = filter.next();

					if (match.contains(read(index))) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				} else {
					break;
				}
			}
		} else {
			while (filter.hasNext()) {
				localRow = filter.peek() - chunkBase;
				if (localRow < capacity) {
					index = localRow(localRow, mapping);
					globalRow = filter.next();
					if (match.contains(read(index))) {
						result.set(globalRow);
					}
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Accepts only rows whose version is non-negative; a negative version is skipped whatever its
	 * value, and no epoch is involved.
	 */
	@Override
	public void findRowsInTransactionEqualTo(final Object value,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		if (value == null) {
			return;
		}
		final boolean match = (Boolean) value;
		if (!inRange(match)) {
			return;
		}

		int localRow = 0;
		if (limit == 0) {
			while (localRow < chunkLimit) {
				if (version.readLong(localRow) >= 0) {
					final int index = localRow(localRow, mapping);
					if (equals(index, match)) {
						result.set(chunkBase + localRow);
					}
				}
				localRow++;
			}
		} else {
			int resultSize = result.cardinality();
			while (localRow < chunkLimit) {
				if (version.readLong(localRow) >= 0) {
					final int index = localRow(localRow, mapping);
					if (equals(index, match)) {
						result.set(chunkBase + localRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
				localRow++;
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value,
			final IChunkLong version,
			final IBitmap deletions,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		if (value == null) {
			return;
		}
		final boolean match = (Boolean) value;
		if (!inRange(match)) {
			return;
		}

		int localRow = 0;
		int globalRow;

		if (limit == 0) {
			while (localRow < chunkLimit) {
				globalRow = chunkBase + localRow;
				// deletions is indexed by global row, so a row set there is skipped even when its
				// version is non-negative.
				if (version.readLong(localRow) >= 0 && !deletions.get(globalRow)) {
					final int index = localRow(localRow, mapping);
					if (equals(index, match)) {
						result.set(globalRow);
					}
				}
				localRow++;
			}
		} else {
			int resultSize = result.cardinality();
			while (localRow < chunkLimit) {
				globalRow = chunkBase + localRow;
				if (version.readLong(localRow) >= 0 && !deletions.get(globalRow)) {
					final int index = localRow(localRow, mapping);
					if (equals(index, match)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
				localRow++;
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final Object value,
			final IIntIterator filter,
			final IBitmap deletions,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		if (value == null) {
			return;
		}
		final boolean match = (Boolean) value;
		if (!inRange(match)) {
			return;
		}

		// This filter variant checks deletions but reads no version values.
		final int capacity = getPhysicalSize(mapping);

		int localRow;
		int index;
		int globalRow;

		if (limit != 0) {
			int resultSize = result.cardinality();

			while (filter.hasNext()) {
				localRow = filter.peek() - chunkBase;
				if (localRow < capacity) {
					index = localRow(localRow, mapping);
					globalRow = filter.next();

					// The deletions check comes first, so a deleted row's bit is never read.
					if (!deletions.get(globalRow) && equals(index, match)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				} else {
					break;
				}
			}
		} else {
			while (filter.hasNext()) {
				localRow = filter.peek() - chunkBase;
				if (localRow < capacity) {
					index = localRow(localRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && equals(index, match)) {
						result.set(globalRow);
					}
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Set-membership counterpart of the version-only transaction scan: only rows with a
	 * non-negative version are tested.
	 */
	@Override
	public void findRowsInTransactionInSet(final Set<Object> values,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		final HashSet<Boolean> match = new HashSet<>(values.size());
		for (final Object v : values) {
			if (v != null) {
				final boolean val = (Boolean) v;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		int localRow = 0;

		if (limit == 0) {
			while (localRow < chunkLimit) {
				if (version.readLong(localRow) >= 0) {
					final int index = localRow(localRow, mapping);
					if (match.contains(read(index))) {
						result.set(chunkBase + localRow);
					}
				}
				localRow++;
			}
		} else {
			int resultSize = result.cardinality();
			while (localRow < chunkLimit) {
				if (version.readLong(localRow) >= 0) {
					final int index = localRow(localRow, mapping);
					if (match.contains(read(index))) {
						result.set(chunkBase + localRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
				localRow++;
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(
			final Set<Object> values,
			final IChunkLong version,
			final IBitmap deletions,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// A row must have a non-negative version and be absent from deletions before its value is
		// looked up in the set.
		final HashSet<Boolean> match = new HashSet<>(values.size());
		for (final Object v : values) {
			if (v != null) {
				final boolean val = (Boolean) v;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		int localRow = 0;
		int globalRow;

		if (limit == 0) {
			while (localRow < chunkLimit) {
				globalRow = chunkBase + localRow;
				if (version.readLong(localRow) >= 0 && !deletions.get(globalRow)) {
					final int index = localRow(localRow, mapping);
					if (match.contains(read(index))) {
						result.set(globalRow);
					}
				}
				localRow++;
			}
		} else {
			int resultSize = result.cardinality();
			while (localRow < chunkLimit) {
				globalRow = chunkBase + localRow;
				if (version.readLong(localRow) >= 0 && !deletions.get(globalRow)) {
					final int index = localRow(localRow, mapping);
					if (match.contains(read(index))) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
				localRow++;
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(
			final Set<Object> values,
			final IIntIterator filter,
			final IBitmap deletions,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		final HashSet<Boolean> match = new HashSet<>(values.size());
		for (final Object v : values) {
			if (v != null) {
				final boolean val = (Boolean) v;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		// Filter-driven set scan: rows are tested against deletions and the set, with no version
		// check, until the peeked row leaves this chunk.
		final int capacity = getPhysicalSize(mapping);

		int localRow;
		int index;
		int globalRow;

		if (limit != 0) {
			int resultSize = result.cardinality();

			while (filter.hasNext()) {
				localRow = filter.peek() - chunkBase;
				if (localRow < capacity) {
					index = localRow(localRow, mapping);
					globalRow = filter.next();

					if (!deletions.get(globalRow) && match.contains(read(index))) {
						result.set(globalRow);

						if (++resultSize >= limit) {
							break;
						}
					}
				} else {
					break;
				}
			}
		} else {
			while (filter.hasNext()) {
				localRow = filter.peek() - chunkBase;
				if (localRow < capacity) {
					index = localRow(localRow, mapping);
					globalRow = filter.next();

					if (!deletions.get(globalRow) && match.contains(read(index))) {
						result.set(globalRow);
					}
				} else {
					break;
				}
			}
		}
	}

	@Override
	public IChunk<Boolean> compress(
			final IRowMapping mapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<Boolean> defaultChunkCreator) {
		// Compression is delegated, passing this chunk together with both mappings, the new size
		// and the factory for the replacement chunk.
		return ChunkCompressionUtil.compressChunkBoolean(
				this,
				mapping,
				arrayMapping,
				newChunkSize,
				defaultChunkCreator);
	}

	/**
	 * Java serialization hook: the stream carries a Serializer in place of this chunk, so the
	 * native memory contents are written explicitly rather than as fields.
	 */
	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	/**
	 * Externalizable requires the public no-arg constructor; readExternal fills chunk, and
	 * readResolve hands it back so deserializing yields a DirectChunkBoolean.
	 */
	private static class Serializer implements Externalizable {

		DirectChunkBoolean chunk;

		public Serializer() {
		}

		Serializer(final DirectChunkBoolean chunk) {
			this.chunk = chunk;
		}

		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}

		/** {@inheritDoc} */
		@Override
		public void writeExternal(final ObjectOutput out) throws IOException {
			final DirectChunkBoolean chunk = this.chunk;
			final long size = chunk.size;

			// Stream layout: the byte count as a long, then each byte of native memory in address
			// order.
			out.writeLong(size);
			for (long i = 0L; i < size; i++) {
				out.writeByte(ADirectChunk.UNSAFE.getByte(chunk.address + i));
			}
		}

		/** {@inheritDoc} */
		@Override
		public void readExternal(final ObjectInput in)
				throws IOException, ClassNotFoundException {
			final long size = in.readLong();

			// size << 3 turns the byte count back into positions, and because that is a multiple
			// of 64, computeSize maps it back to exactly size bytes. Example: size 16 gives 128
			// positions, 2 words, 16 bytes.
			final DirectChunkBoolean chunk =
					new DirectChunkBoolean((int) (size << 3), Chunks.allocator().getNativeMemoryAllocator());
			for (int i = 0; i < size; i++) {
				ADirectChunk.UNSAFE.putByte(chunk.address + i, in.readByte());
			}
			this.chunk = chunk;
		}

	}

}
