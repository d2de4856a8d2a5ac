/*
 * Stores an integer column limited to 0 and 1 as packed bits, 64 rows per long, and serves the
 * chunk read, write and search operations on it. A row is located by dividing its index by 64 for
 * the array slot and taking the remainder as the bit position, and every wider read widens
 * readInt. All search methods follow one pattern: drop a null or out-of-range query value, filter
 * rows by versions or deletions where given, translate each row through the mapping, and set
 * matching positions in the caller's bitmap, stopping early once a nonzero maxCount is reached.
 * Serialization writes the size followed by the raw longs, and reading rebuilds the array length
 * from that size.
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

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Set;

/**
 * Integer chunk holding only the values 0 and 1, stored as bits in an array of longs.
 */
public final class ArrayChunkBits extends AChunkPrimitiveInteger implements Externalizable {
	/** Bits are stored here, in groups of 64 (using one long). One bit per value. */
	protected long[] data;

	/** Size of this chunk. */
	protected int chunkSize;

	/**
	 * Zero-arg constructor needed to support serialization with {@link Externalizable}.
	 * Should not be used for regular instantiation.
	 */
	public ArrayChunkBits() {
		// Called from deserialization
	}

	/**
	 * Allocates enough longs for size bits, all zero, so every row reads 0 until it is written.
	 */
	public ArrayChunkBits(final int size) {
		final int length = computeArrayLength(size);
		this.data = new long[length];
		this.chunkSize = size;
	}

	/**
	 * Rounds up to whole 64-bit words: 100 gives 100 >>> 6 = 1, and because 1 << 6 = 64 differs
	 * from 100 the result becomes 2; 128 gives exactly 2 and 0 gives 0.
	 */
	protected static int computeArrayLength(int size) {
		int length = size >>> 6;
		if ((length << 6) != size) {
			length++;
		}
		return length;
	}

	@Override
	public boolean isDead() { return false;}

	@Override
	public int capacity() {
		return chunkSize;
	}

	/**
	 * There is no null marker, so no row is ever null.
	 */
	@Override
	public boolean isNull(int row) { return false; }

	/**
	 * A boundary of 1 makes inRange accept only 0 and 1.
	 */
	@Override
	public int getBoundary() { return 1; }

	/**
	 * This order of 1 is also what getChunkCreatorForSparse passes on.
	 */
	@Override
	public int getOrder() { return 1; }

	/**
	 * Row 70 is read from data[70 >>> 6] = data[1] at bit 70 & 63 = 6, and masking with 1 leaves 0
	 * or 1; the row is not compared with chunkSize, only the array bound limits it.
	 */
	@Override
	public int readInt(final int row) {
		final int pos = row >>> 6;
		final int shift = row & 63;
		final long bucket = data[pos];
		return (int) ((bucket >>> shift) & 1L);
	}

	@Override
	public Integer read(final int row) { return readInt(row); }

	@Override
	public long readLong(final int row) { return readInt(row); }

	@Override
	public float readFloat(final int row) { return readInt(row); }

	@Override
	public double readDouble(final int row) { return readInt(row); }

	/**
	 * Unboxes to int, so a null value throws NullPointerException and a non-Integer throws
	 * ClassCastException.
	 */
	@Override
	public void write(final int row, final Object value) {
		writeInt(row, (int) value);
	}

	/**
	 * The mask clears the row's bit before v is ORed in at the same position; v must be 0 or 1,
	 * because any higher bit of v would land on the following rows of that long. For row 5 and v
	 * 1, the mask clears bit 5 and the bit added is 32.
	 */
	@Override
	public void writeInt(final int row, final int v) {
		final int pos = row >>> 6;
		final int shift = row & 63;
		final long mask = ~(1L << shift);
		final long bit = (long) v << shift;
		data[pos] = (data[pos] & mask) | bit;
	}

	/**
	 * Any nonzero v sets every bit of every long to 1, including the spare bits after chunkSize in
	 * the last long.
	 */
	@Override
	public void fill(final int v) {
		if (v == 0) {
			Arrays.fill(data, 0);
		} else {
			Arrays.fill(data, -1L);
		}
	}

	@Override
	public void reset() {
		// Do nothing
	}

	/**
	 * No off-heap memory is held, so there is nothing to release.
	 */
	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	protected long getOffHeapMemoryUsed() { return 0; }

	/**
	 * Estimate: 16 bytes for this object, a further fixed 24, and the long[] at 8 plus 8 per
	 * element; a 100-row chunk with 2 longs gives 16 + 24 + 24 = 64.
	 */
	@Override
	protected long getOnHeapMemoryUsed() {
		long footprint = 16L; // this
		footprint += 24L;
		footprint += 8L + 8L * data.length; // long[]
		return footprint;
	}

	@Override
	protected boolean inRange(final int v) {
		return v >= 0 && v <= getBoundary();
	}

	/**
	 * Scans chunk-relative rows 0 to len-1, keeps those whose version passes the visibility test,
	 * and sets base + r where the mapped row holds value.
	 */
	@Override
	public void findRowsEqualTo(final Object value, final long during, final IChunkLong versions, final int base, final int len, final IRowMapping mapping, final int maxCount, final IBitmap bitmapToUpdate) {
		// No row is null, so a null query can never match.
		if (value == null) {
			return;
		}
		final int v = (int) value;
		// Only 0 and 1 can be stored, so any other value matches nothing.
		if (!inRange(v)) {
			return;
		}
		// A row passes when its version is non-negative, or when it is negative and ~during > ver:
		// with during 5, dur is -6, so ver -7 passes and ver -6 or -3 fails.
		final long dur = ~during;

		// A maxCount of 0 means no limit.
		if (maxCount == 0) {
			for (int r = 0; r < len; r++) {
				final long ver = versions.readLong(r);

				if (ver >= 0 || dur > ver) {
					// Values are read at the mapped row, but the bitmap is set at the unmapped
					// position base + r.
					final int r2 = localRow(r, mapping);
					if (equals(r2, v)) {
						bitmapToUpdate.set(base + r);
					}
				}
			}
		} else {
			// The limit includes bits already set before this call, and count also rises when a
			// matching bit was already set.
			int count = bitmapToUpdate.cardinality();
			for (int r = 0; r < len; r++) {
				final long ver = versions.readLong(r);

				if (ver >= 0 || dur > ver) {
					final int r2 = localRow(r, mapping);
					if (equals(r2, v)) {
						bitmapToUpdate.set(base + r);
						count++;
						if (count >= maxCount) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Same search with no version filter; every row from 0 to len-1 is tested.
	 */
	@Override
	public void findRowsEqualTo(final Object value, final int base, final int len, final IRowMapping mapping, final int maxCount, final IBitmap bitmapToUpdate) {
		if (value == null) {
			return;
		}
		final int v = (int) value;
		if (!inRange(v)) {
			return;
		}

		if (maxCount == 0) {
			for (int r = 0; r < len; r++) {
				final int r2 = localRow(r, mapping);
				if (equals(r2, v)) {
					bitmapToUpdate.set(base + r);
				}
			}
		} else {
			int count = bitmapToUpdate.cardinality();
			for (int r = 0; r < len; r++) {
				final int r2 = localRow(r, mapping);
				if (equals(r2, v)) {
					bitmapToUpdate.set(base + r);
					count++;
					if (count >= maxCount) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(final Object value, final IIntIterator selection, final int base, final IRowMapping mapping, final int maxCount, final IBitmap bitmapToUpdate) {
		if (value == null) {
			return;
		}
		final int v = (int) value;
		if (!inRange(v)) {
			return;
		}
		// Selection holds absolute positions; only those from base to below base + n belong to
		// this chunk, where n is the physical size under the mapping.
		final int n = getPhysicalSize(mapping);

		if (maxCount == 0) {
			// The first selected position beyond this chunk ends the loop; it is only peeked at,
			// not taken with next.
			while (selection.hasNext() && selection.peek() - base < n) {
				final int r = selection.peek() - base;
				final int r2 = localRow(r, mapping);

				// next is called after r is derived from peek, and its result t is the absolute
				// position that gets set.
				final int t = selection.next();
				if (equals(r2, v)) {
					bitmapToUpdate.set(t);
				}
			}
		} else {
			int count = bitmapToUpdate.cardinality();
			while (selection.hasNext() && selection.peek() - base < n) {
				final int r = selection.peek() - base;
				final int r2 = localRow(r, mapping);

				final int t = selection.next();
				if (equals(r2, v)) {
					bitmapToUpdate.set(t);

					count++;
					if (count >= maxCount) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final long during, final IChunkLong versions, final int base, final int len, final IRowMapping mapping, final int maxCount, final IBitmap bitmapToUpdate) {

		// Builds a primitive set from the query values, dropping nulls and anything other than 0
		// and 1; a non-Integer element throws ClassCastException when unboxed.
		final TIntSet valueSet = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int v = (int) value;
				if (inRange(v)) {
					valueSet.add(v);
				}
			}
		}
		// A set such as {null, 7} leaves nothing that could match.
		if (valueSet.isEmpty()) {
			return;
		}

		final long dur = ~during;

		if (maxCount == 0) {
			for (int r = 0; r < len; r++) {
				final long ver = versions.readLong(r);

				if (ver >= 0 || dur > ver) {
					final int r2 = localRow(r, mapping);
					// The row's bit, 0 or 1, is tested for membership.
					if (valueSet.contains(readInt(r2))) {
						bitmapToUpdate.set(base + r);
					}
				}
			}
		} else {
			int count = bitmapToUpdate.cardinality();
			for (int r = 0; r < len; r++) {
				final long ver = versions.readLong(r);

				if (ver >= 0 || dur > ver) {
					final int r2 = localRow(r, mapping);
					if (valueSet.contains(readInt(r2))) {
						bitmapToUpdate.set(base + r);
						count++;
						if (count >= maxCount) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Set search without a version filter, over rows 0 to len-1.
	 */
	@Override
	public void findRowsInSet(final Set<Object> values, final int base, final int len, final IRowMapping mapping, final int maxCount, final IBitmap bitmapToUpdate) {
		final TIntSet valueSet = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int v = (int) value;
				if (inRange(v)) {
					valueSet.add(v);
				}
			}
		}
		if (valueSet.isEmpty()) {
			return;
		}

		if (maxCount == 0) {
			for (int r = 0; r < len; r++) {
				final int r2 = localRow(r, mapping);
				if (valueSet.contains(readInt(r2))) {
					bitmapToUpdate.set(base + r);
				}
			}
		} else {
			int count = bitmapToUpdate.cardinality();
			for (int r = 0; r < len; r++) {
				final int r2 = localRow(r, mapping);
				if (valueSet.contains(readInt(r2))) {
					bitmapToUpdate.set(base + r);

					count++;
					if (count >= maxCount) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Set search over selected positions, bounded by the physical size as in the equality variant.
	 */
	@Override
	public void findRowsInSet(final Set<Object> values, final IIntIterator selection, final int base, final IRowMapping mapping, final int maxCount, final IBitmap bitmapToUpdate) {
		final TIntSet valueSet = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int v = (int) value;
				if (inRange(v)) {
					valueSet.add(v);
				}
			}
		}
		if (valueSet.isEmpty()) {
			return;
		}
		final int n = getPhysicalSize(mapping);

		if (maxCount == 0) {
			while (selection.hasNext() && selection.peek() - base < n) {
				final int r = selection.peek() - base;
				final int r2 = localRow(r, mapping);

				final int t = selection.next();

				if (valueSet.contains(readInt(r2))) {
					bitmapToUpdate.set(t);
				}
			}
		} else {
			int count = bitmapToUpdate.cardinality();
			while (selection.hasNext() && selection.peek() - base < n) {
				final int r = selection.peek() - base;
				final int r2 = localRow(r, mapping);

				final int t = selection.next();
				if (valueSet.contains(readInt(r2))) {
					bitmapToUpdate.set(t);

					count++;
					if (count >= maxCount) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Unlike the during variant, only non-negative versions count; every negative version is
	 * skipped.
	 */
	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong versions, final int base, final int len, final IRowMapping mapping, final int maxCount, final IBitmap bitmapToUpdate) {
		if (value == null) {
			return;
		}
		final int v = (int) value;
		if (!inRange(v)) {
			return;
		}

		if (maxCount == 0) {
			for (int r = 0; r < len; r++) {
				final long ver = versions.readLong(r);

				if (ver >= 0) {
					final int r2 = localRow(r, mapping);
					if (equals(r2, v)) {
						bitmapToUpdate.set(base + r);
					}
				}
			}
		} else {
			int count = bitmapToUpdate.cardinality();
			for (int r = 0; r < len; r++) {
				final long ver = versions.readLong(r);

				if (ver >= 0) {
					final int r2 = localRow(r, mapping);
					if (equals(r2, v)) {
						bitmapToUpdate.set(base + r);
						count++;
						if (count >= maxCount) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong versions, final IBitmap deletions, final int base, final int len, final IRowMapping mapping, final int maxCount,
			final IBitmap bitmapToUpdate) {
		if (value == null) {
			return;
		}
		final int v = (int) value;
		if (!inRange(v)) {
			return;
		}

		if (maxCount == 0) {
			for (int r = 0; r < len; r++) {
				// t is the absolute position used for both the deletions lookup and the result,
				// while versions is read at the chunk-relative r.
				final int t = base + r;

				final long ver = versions.readLong(r);

				if (ver >= 0 && !deletions.get(t)) {
					final int r2 = localRow(r, mapping);
					if (equals(r2, v)) {
						bitmapToUpdate.set(t);
					}
				}
			}
		} else {
			int count = bitmapToUpdate.cardinality();
			for (int r = 0; r < len; r++) {
				final int t = base + r;

				final long ver = versions.readLong(r);

				if (ver >= 0 && !deletions.get(t)) {
					final int r2 = localRow(r, mapping);
					if (equals(r2, v)) {
						bitmapToUpdate.set(t);
						count++;
						if (count >= maxCount) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IIntIterator selection, final IBitmap deletions, final int base, final IRowMapping mapping, final int maxCount,
			final IBitmap bitmapToUpdate) {
		if (value == null) {
			return;
		}
		final int v = (int) value;
		if (!inRange(v)) {
			return;
		}

		// There is no version chunk here; only the deletions bitmap, read at the absolute
		// position, filters rows.
		final int n = getPhysicalSize(mapping);
		if (maxCount == 0) {
			while (selection.hasNext() && selection.peek() - base < n) {
				final int r = selection.peek() - base;
				final int r2 = localRow(r, mapping);

				final int t = selection.next();
				if (!deletions.get(t)) {
					if (equals(r2, v)) {
						bitmapToUpdate.set(t);
					}
				}
			}
		} else {
			int count = bitmapToUpdate.cardinality();
			while (selection.hasNext() && selection.peek() - base < n) {
				final int r = selection.peek() - base;
				final int r2 = localRow(r, mapping);

				final int t = selection.next();
				if (!deletions.get(t)) {
					if (equals(r2, v)) {
						bitmapToUpdate.set(t);
						count++;
						if (count >= maxCount) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Set variant of the transaction search: non-negative versions only, with no deletions check.
	 */
	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong versions, final int base, final int len, final IRowMapping mapping, final int maxCount, final IBitmap bitmapToUpdate) {

		final TIntSet valueSet = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int v = (int) value;
				if (inRange(v)) {
					valueSet.add(v);
				}
			}
		}
		if (valueSet.isEmpty()) {
			return;
		}

		if (maxCount == 0) {
			for (int r = 0; r < len; r++) {
				final long ver = versions.readLong(r);

				if (ver >= 0) {
					final int r2 = localRow(r, mapping);
					if (valueSet.contains(readInt(r2))) {
						bitmapToUpdate.set(base + r);
					}
				}
			}
		} else {
			int count = bitmapToUpdate.cardinality();
			for (int r = 0; r < len; r++) {
				final long ver = versions.readLong(r);

				if (ver >= 0) {
					final int r2 = localRow(r, mapping);
					if (valueSet.contains(readInt(r2))) {
						bitmapToUpdate.set(base + r);
						count++;
						if (count >= maxCount) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong versions, final IBitmap deletions, final int base, final int len, final IRowMapping mapping, final int maxCount, final IBitmap bitmapToUpdate) {

		final TIntSet valueSet = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int v = (int) value;
				if (inRange(v)) {
					valueSet.add(v);
				}
			}
		}
		if (valueSet.isEmpty()) {
			return;
		}

		if (maxCount == 0) {
			for (int r = 0; r < len; r++) {
				// Deletions and the result both use t, while versions uses r.
				final int t = base + r;
				final long ver = versions.readLong(r);

				if (ver >= 0 && !deletions.get(t)) {
					final int r2 = localRow(r, mapping);
					if (valueSet.contains(readInt(r2))) {
						bitmapToUpdate.set(t);
					}
				}
			}
		} else {
			int count = bitmapToUpdate.cardinality();
			for (int r = 0; r < len; r++) {
				final int t = base + r;

				final long ver = versions.readLong(r);

				if (ver >= 0 && !deletions.get(t)) {
					final int r2 = localRow(r, mapping);
					if (valueSet.contains(readInt(r2))) {
						bitmapToUpdate.set(t);

						count++;
						if (count >= maxCount) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IIntIterator selection, final IBitmap deletions, final int base, final IRowMapping mapping, final int maxCount,
			final IBitmap bitmapToUpdate) {

		final TIntSet valueSet = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int v = (int) value;
				if (inRange(v)) {
					valueSet.add(v);
				}
			}
		}
		if (valueSet.isEmpty()) {
			return;
		}

		// Bounds the selection to this chunk exactly as the other selection-driven searches do.
		final int n = getPhysicalSize(mapping);
		if (maxCount == 0) {
			while (selection.hasNext() && selection.peek() - base < n) {
				final int r = selection.peek() - base;
				final int r2 = localRow(r, mapping);

				final int t = selection.next();
				if (!deletions.get(t)) {
					if (valueSet.contains(readInt(r2))) {
						bitmapToUpdate.set(t);
					}
				}
			}
		} else {
			int count = bitmapToUpdate.cardinality();
			while (selection.hasNext() && selection.peek() - base < n) {
				final int r = selection.peek() - base;
				final int r2 = localRow(r, mapping);

				final int t = selection.next();
				if (!deletions.get(t)) {
					if (valueSet.contains(readInt(r2))) {
						bitmapToUpdate.set(t);
						count++;
						if (count >= maxCount) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public IChunkFactory<Integer> getChunkCreatorForSparse(final IChunkFactory<Integer> defaultChunkCreator) {
		// Keeps the default factory's allocator, transient flag and settings, but creates
		// positive-integer chunks of this chunk's order, 1.
		return new ChunkFactory<>(defaultChunkCreator.getChunkAllocator(), defaultChunkCreator.isTransient(), defaultChunkCreator.getAllocationSettings(), (allocator, settings, chunkSize) -> allocator.allocateChunkPositiveInteger(chunkSize, getOrder()));
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Format: chunkSize as an int, then every long of data in index order, so a 100-row chunk
		// writes one int and two longs.
		out.writeInt(chunkSize);
		for (int i = 0; i < data.length; i++) {
			out.writeLong(data[i]);
		}
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		chunkSize = in.readInt();
		// The long count is recomputed from chunkSize, not read from the stream, which matches
		// what writeExternal wrote for an array built by the size constructor.
		final int length = computeArrayLength(chunkSize);
		data = new long[length];
		for (int i = 0; i < length; i++) {
			data[i] = in.readLong();
		}
	}


}
