/*
 * Stores a fixed-capacity column of 32-bit floats in native memory, and reads and writes each slot
 * through UNSAFE at address plus four times the position. Boxed, int and long writes are narrowed
 * to float and funnelled into writeFloat, and every reader goes through readFloat. The findRows*
 * scans walk the rows of one chunk and map each row to its physical slot with localRow. Each
 * compares the slot with one value or with a primitive float set, and sets matching global rows
 * (chunkBase plus row) in a shared result bitmap, optionally stopping once that bitmap holds limit
 * bits. Versioned scans filter rows by an epoch, and transaction scans keep non-negative versions
 * and can drop rows found in a deletions bitmap. Java serialization swaps the chunk for a
 * Serializer that streams the capacity and each float, then rebuilds a fresh chunk on read.
 */
package com.selsaren.chunk.direct.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.store.IChunkFactory;

import gnu.trove.set.hash.TFloatHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

public class DirectChunkFloat extends ADirectChunk<Float> implements IChunkFloat, Serializable {

	private static final long serialVersionUID = -8491694791436131862L;

	/** The order of the number of byte required to store a single element of this chunk. */
	protected static final int ELEMENT_SIZE_ORDER = 2;

	/**
	 * Creates a new empty chunk of the given size.
	 *
	 * @param chunkSize the number of elements to be stored in the chunk
	 * @param allocator the allocator of the native memory backing the chunk
	 */
	public DirectChunkFloat(int chunkSize, INativeMemoryAllocator allocator) {
		// The base class is sized in bytes, not elements: 1024 floats become 4096 bytes after
		// computeSize validates the count.
		super(computeSize(chunkSize), allocator);
	}

	/**
	 * "Computes" the size of the chunk with the current chunk size parameter. It normally only multiplies
	 * by 4 (since it is floats), but this method checks for an overflow.
	 *
	 * @param chunkSize the number of elements to be stored in the chunk
	 *
	 * @return the size of the chunk to be used when initializing the super class.
	 */
	public static int computeSize(int chunkSize) {
		// The shift by ELEMENT_SIZE_ORDER multiplies by four. For example, 1 << 29 shifts to 1 <<
		// 31, which wraps to Integer.MIN_VALUE and is rejected below. A chunkSize of 0 yields 0
		// and is rejected too, so no zero-byte chunk is built here.
		int chunkSizeInBytes = chunkSize << ELEMENT_SIZE_ORDER;
		if (chunkSizeInBytes <= 0) {
			throw new IllegalArgumentException(
					"Overflow: the input chunkSize should be smaller than MAX_INT / 4. Got "
					+ chunkSize
					+ "."
			);
		}
		return chunkSizeInBytes;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	/**
	 * No null marker exists in the layout; every slot holds some float, so no position reports
	 * null.
	 */
	@Override
	public boolean isNull(int position) {
		return false;
	}

	@Override
	public int capacity() {
		// Converts the byte size back to an element count, e.g. 4096 bytes >>> 2 gives 1024
		// floats.
		return this.size >>> 2;
	}

	@Override
	public Float read(int position) {
		return readFloat(position);
	}

	@Override
	public float readFloat(int position) {
		// Assertions run only when enabled, so out-of-range positions otherwise reach raw memory
		// unchecked.
		assert 0 <= position && position < this.capacity();
		// The byte offset is computed in long arithmetic before being added to the base address;
		// position 3 reads the four bytes at address + 12.
		return this.UNSAFE.getFloat(this.address + ((long) position << 2));
	}

	@Override
	public double readDouble(int position) {
		// Widening float to double is exact, so this returns the stored value unchanged.
		return readFloat(position);
	}

	@Override
	public void write(int position, Object value) {
		// Unboxing a null value throws NullPointerException, and a value that is not a Float
		// throws ClassCastException.
		writeFloat(position, (Float) value);
	}

	@Override
	public void writeInt(int position, int value) {
		// Ints above 2^24 in magnitude may round: 16777217 is stored as 16777216.
		writeFloat(position, (float) value);
	}

	@Override
	public void writeLong(int position, long value) {
		// Longs are rounded to the nearest float, so large values lose low-order digits just as
		// ints do.
		writeFloat(position, (float) value);
	}

	@Override
	public void writeFloat(int position, float value) {
		assert 0 <= position && position < this.capacity();
		this.UNSAFE.putFloat(this.address + ((long) position << 2), value);
	}

	@Override
	public void addFloat(int position, float addedValue) {
		// The sum is computed in float and rounded before being stored back in the same slot.
		writeFloat(position, readFloat(position) + addedValue);
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// rowsMapping holds (from, to) pairs
		for (int i = 0, j = 0; i < numRows; i++) {

			// rowsMapping is a flat array of pairs read two at a time, so it must hold at least 2
			// * numRows entries; {5, 0, 7, 1} with numRows 2 copies row 5 to row 0 and row 7 to
			// row 1.
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];

			destination.writeFloat(to, destinationColumn, this.readFloat(from));
		}
	}

	@Override
	public void fill(float value) {
		// Zero goes through the base class's byte-wise initialize with byte 0, since a float whose
		// four bytes are all zero is +0.0f. Because -0f == 0f in Java, a fill with -0f takes this
		// path as well.
		if (value == 0f) {
			this.initialize((byte) value);
		} else {
			// Any other value is written slot by slot over the whole capacity, not just over rows
			// in use.
			int nbValues = this.capacity();
			for (int i = 0; i < nbValues; i++) {
				writeFloat(i, value);
			}
		}
	}

	@Override
	public boolean equals(int position, float value) {
		// Uses float ==, so a NaN argument never matches any slot, and +0.0f and -0.0f match each
		// other.
		return value == this.readFloat(position);
	}

	@Override
	public void findRowsEqualTo(Object value, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		// A null value matches no row, and the result bitmap is left untouched.
		if (value == null) {
			return;
		}

		float match = (Float) value;
		// Scanning starts at chunk row 0 and stops before chunkLimit; rows are chunk-relative
		// until chunkBase is added.
		final int chunkRow = 0;

		/*
		 * If the value is not supported, do nothing
		 */
		if (!inRange(match)) {
			return;
		}

		// ~epoch equals -epoch - 1. A row passes if its version is non-negative or strictly below
		// that value. With epoch 5, negEpoch is -6: a version of -7 passes, while -6 and -5 are
		// skipped.
		final long negEpoch = ~epoch;

		// A limit of 0 means no cap, so the loop skips the cardinality bookkeeping.
		if (limit == 0) {
			// Quick path
			for (int i = chunkRow; i < chunkLimit; i++) {
				// The version chunk is indexed by chunk row, while the value is read at the mapped
				// local row.
				final long rowVersion = version.readLong(i);

				if (rowVersion >= 0L || negEpoch > rowVersion) {
					final int localRow = localRow(i, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + i);
					}
				}
			}
		} else {
			// The counter starts from bits already in the result, so earlier matches count toward
			// the limit. With limit 10 and 8 bits set, the scan returns after 2 new matches, and
			// it still adds one match before returning even if the bitmap is already full.
			int resultSize = result.cardinality();
			for (int i = chunkRow; i < chunkLimit; i++) {
				final long rowVersion = version.readLong(i);

				if (rowVersion >= 0L || negEpoch > rowVersion) {
					final int localRow = localRow(i, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + i);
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
		if (value == null) {
			return;
		}

		final float match = (Float) value;
		final int chunkRow = 0;

		/*
		 * If the value is not supported, do nothing
		 */
		if (!inRange(match)) {
			return;
		}

		if (limit == 0) {
			// Quick path
			for (int i = chunkRow; i < chunkLimit; i++) {
				final int localRow = localRow(i, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + i);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int i = chunkRow; i < chunkLimit; i++) {
				final int localRow = localRow(i, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + i);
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

		final float match = (Float) value;

		/*
		 * If the value is not supported, do nothing
		 */
		if (!inRange(match)) {
			return;
		}

		// Rows at or beyond this physical size belong past this chunk and end the scan.
		final int capacity = getPhysicalSize(mapping);

		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				// peek is used before next so that a row lying past this chunk stays in the
				// iterator for the caller's next chunk. With chunkBase 1024 and capacity 1024, a
				// peeked row of 2050 gives chunkRow 1026 and stops the loop without consuming it.
				final int chunkRow = filter.peek() - chunkBase;
				// The scan stops at the first out-of-range row, so any rows the filter yields
				// after it are not examined in this call.
				if (chunkRow >= capacity) {
					break;
				}

				final int localRow = localRow(chunkRow, mapping);
				// The row is consumed only after the bounds check, and its global index is what
				// goes into the result.
				final int globalRow = filter.next();
				if (equals(localRow, match)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			// Quick path
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}

				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		// Builds a primitive float set sized for the input. Null elements and values failing
		// inRange are dropped individually rather than ending the search.
		final TFloatHashSet match = new TFloatHashSet(values.size());
		for (Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		// When every supplied value was null or unsupported, the scan is skipped and the result is
		// left as it was.
		if (match.isEmpty()) {
			// Nothing to search
			return;
		}
		final int chunkRow = 0;
		final long negEpoch = ~epoch;

		if (limit == 0) {
			// Quick path
			for (int i = chunkRow; i < chunkLimit; i++) {
				final long rowVersion = version.readLong(i);

				if (rowVersion >= 0L || negEpoch > rowVersion) {
					final int localRow = localRow(i, mapping);
					// Each visible row costs one slot read and one hash lookup, whatever the
					// number of searched values.
					if (match.contains(readFloat(localRow))) {
						result.set(chunkBase + i);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int i = chunkRow; i < chunkLimit; i++) {
				final long rowVersion = version.readLong(i);

				if (rowVersion >= 0L || negEpoch > rowVersion) {
					final int localRow = localRow(i, mapping);
					if (match.contains(readFloat(localRow))) {
						result.set(chunkBase + i);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result)
	{
		final TFloatHashSet match = new TFloatHashSet(values.size());
		for (Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if (match.isEmpty()) {
			// Nothing to search
			return;
		}

		final int chunkRow = 0;

		if (limit == 0) {
			// Quick path
			for (int i = chunkRow; i < chunkLimit; i++) {
				final int localRow = localRow(i, mapping);
				if (match.contains(readFloat(localRow))) {
					result.set(chunkBase + i);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int i = chunkRow; i < chunkLimit; i++) {
				final int localRow = localRow(i, mapping);
				if (match.contains(readFloat(localRow))) {
					result.set(chunkBase + i);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		final TFloatHashSet match = new TFloatHashSet(values.size());
		for (Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if (match.isEmpty()) {
			// Nothing to search
			return;
		}

		// As in the filtered equality scan, peeked rows past this physical size end the loop
		// without being consumed.
		final int capacity = getPhysicalSize(mapping);

		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}

				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (match.contains(readFloat(localRow))) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			// Quick path
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}

				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (match.contains(readFloat(localRow))) {
					result.set(globalRow);
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		if (value == null) {
			return;
		}

		final float match = (Float) value;
		final int chunkRow = 0;

		/*
		 * If the value is not supported, do nothing
		 */
		if (!inRange(match)) {
			return;
		}

		if (limit == 0) {
			// Quick path
			for (int i = chunkRow; i < chunkLimit; i++) {
				final long rowVersion = version.readLong(i);

				if (rowVersion >= 0L) {
					final int localRow = localRow(i, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + i);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int i = chunkRow; i < chunkLimit; i++) {
				final long rowVersion = version.readLong(i);

				if (rowVersion >= 0L) {
					final int localRow = localRow(i, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + i);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		if (value == null) {
			return;
		}

		final float match = (Float) value;
		final int chunkRow = 0;

		/*
		 * If the value is not supported, do nothing
		 */
		if (!inRange(match)) {
			return;
		}

		if (limit == 0) {
			// Quick path
			for (int i = chunkRow; i < chunkLimit; i++) {
				// The global row is computed first because the deletions bitmap is indexed by
				// global row, not chunk row.
				final int globalRow = chunkBase + i;
				final long rowVersion = version.readLong(i);

				// Through short-circuiting, deletions is consulted only for rows whose version is
				// non-negative.
				if (rowVersion >= 0L && !deletions.get(globalRow)) {
					final int localRow = localRow(i, mapping);
					if (equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int i = chunkRow; i < chunkLimit; i++) {
				final int globalRow = chunkBase + i;
				final long rowVersion = version.readLong(i);

				if (rowVersion >= 0L && !deletions.get(globalRow)) {
					final int localRow = localRow(i, mapping);
					if (equals(localRow, match)) {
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
	public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		if (value == null) {
			return;
		}

		final float match = (Float) value;

		/*
		 * If the value is not supported, do nothing
		 */
		if (!inRange(match)) {
			return;
		}

		final int capacity = getPhysicalSize(mapping);

		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}

				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				// The deletion check runs before the slot read, so deleted rows are never
				// compared.
				if (!deletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			// Quick path
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}

				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (!deletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		final TFloatHashSet match = new TFloatHashSet(values.size());
		for (Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if (match.isEmpty()) {
			// Nothing to search
			return;
		}

		final int chunkRow = 0;

		if (limit == 0) {
			// Quick path
			for (int i = chunkRow; i < chunkLimit; i++) {
				final long rowVersion = version.readLong(i);

				if (rowVersion >= 0L) {
					final int localRow = localRow(i, mapping);
					if (match.contains(readFloat(localRow))) {
						result.set(chunkBase + i);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int i = chunkRow; i < chunkLimit; i++) {
				final long rowVersion = version.readLong(i);

				if (rowVersion >= 0L) {
					final int localRow = localRow(i, mapping);
					if (match.contains(readFloat(localRow))) {
						result.set(chunkBase + i);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		final TFloatHashSet match = new TFloatHashSet(values.size());
		for (Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if (match.isEmpty()) {
			// Nothing to search
			return;
		}

		final int chunkRow = 0;

		if (limit == 0) {
			// Quick path
			for (int i = chunkRow; i < chunkLimit; i++) {
				final int globalRow = chunkBase + i;
				final long rowVersion = version.readLong(i);

				if (rowVersion >= 0L && !deletions.get(globalRow)) {
					final int localRow = localRow(i, mapping);
					if (match.contains(readFloat(localRow))) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int i = chunkRow; i < chunkLimit; i++) {
				final int globalRow = chunkBase + i;
				final long rowVersion = version.readLong(i);

				if (rowVersion >= 0L && !deletions.get(globalRow)) {
					final int localRow = localRow(i, mapping);
					if (match.contains(readFloat(localRow))) {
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
	public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		final TFloatHashSet match = new TFloatHashSet(values.size());
		for (Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if (match.isEmpty()) {
			// Nothing to search
			return;
		}

		final int capacity = getPhysicalSize(mapping);

		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}

				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (!deletions.get(globalRow) && match.contains(readFloat(localRow))) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			// Quick path
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}

				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (!deletions.get(globalRow) && match.contains(readFloat(localRow))) {
					result.set(globalRow);
				}
			}
		}
	}

	@Override
	public IChunk<Float> compress(IRowMapping mapping, int[] arrayMapping, int newChunkSize, IChunkFactory<Float> defaultChunkCreator) {
		// Compression is delegated entirely to the shared helper, which receives this chunk and
		// the caller's mapping arguments.
		return ChunkCompressionUtil.compressChunkFloat(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	/**
	 * Java serialization writes a Serializer in place of this chunk, so the native memory itself
	 * is never serialized.
	 */
	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	private static class Serializer implements Externalizable {
		DirectChunkFloat chunk;

		/**
		 * Externalizable requires a public no-argument constructor, which deserialization uses
		 * before calling readExternal.
		 */
		public Serializer() {}

		Serializer(DirectChunkFloat chunk) {
			this.chunk = chunk;
		}

		/**
		 * After readExternal has filled chunk, deserialization hands back the rebuilt
		 * DirectChunkFloat instead of the Serializer.
		 */
		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			DirectChunkFloat chunk = this.chunk;
			int length = chunk.capacity();
			// The stream format is an int element count followed by that many floats, in position
			// order.
			out.writeInt(length);

			for (int i = 0; i < length; i++) {
				out.writeFloat(chunk.readFloat(i));
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			int length = in.readInt();
			// The new chunk takes its memory from the allocator returned by Chunks. Its length
			// passes through computeSize, so a count of zero or one that wraps negative is
			// rejected there.
			DirectChunkFloat chunk = new DirectChunkFloat(length, Chunks.allocator().getNativeMemoryAllocator());
			for (int i = 0; i < length; i++) {
				chunk.writeFloat(i, in.readFloat());
			}
			this.chunk = chunk;
		}

	}

}
