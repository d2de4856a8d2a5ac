/*
 * Stores one column of float values in a plain on-heap array and answers lookups over it. Writes
 * of int, long or boxed values are converted to float before they are stored, and reads widen the
 * stored float back. Every find method scans the rows of one chunk, turns each chunk row into an
 * array index through localRow with the row mapping, and sets the matching global row in the
 * result bitmap. The variants differ in how rows are picked: by version and epoch, by a
 * non-negative version, by a deletions bitmap, or by a filter iterator instead of a contiguous
 * range. A non-zero limit stops a scan once the result bitmap holds that many bits.
 */
package com.selsaren.chunk.array.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;

import gnu.trove.set.hash.TFloatHashSet;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;

/**
 * Holds primitives only, so it has no null marker: isNull is always false, and a cell that was
 * never written reads as 0.
 */
public class ArrayChunkFloat extends AChunk<Float> implements IChunkFloat, Serializable {
	private static final long serialVersionUID = -8491694791436131862L;

	/**
	 * Backing store indexed by physical row; the array passed to the constructor is kept as given,
	 * so later writes through this chunk show up in it.
	 */
	protected final float[] data;

	public ArrayChunkFloat(int size) {
		this(new float[size]);
	}

	public ArrayChunkFloat(float[] data) {
		this.data = data;
	}

	public ArrayChunkFloat(int size, float initialValue) {
		this(size);
		// A new float array already holds zeros, so filling is only needed for a non-zero initial
		// value.
		if (initialValue != 0) {
			fill(initialValue);
		}
	}

	@Override
	public boolean isDead() {
		// An on-heap array has nothing to release early, so the chunk never reports itself dead.
		return false;
	}

	@Override
	public int capacity() {
		return this.data.length;
	}

	@Override
	public Float read(int position) {
		return this.readFloat(position);
	}

	@Override
	public float readFloat(int position) {
		return this.data[position];
	}

	@Override
	public double readDouble(int position) {
		// Widening float to double is exact, so this returns the stored value unchanged.
		return this.readFloat(position);
	}

	@Override
	public void write(int position, final Object value) {
		// The value must be a Float: any other boxed type throws ClassCastException, and null
		// throws NullPointerException on unboxing.
		this.writeFloat(position, (Float) value);
	}

	@Override
	public void writeInt(int position, final int value) {
		// Ints above 2^24 in magnitude round to the nearest float, for example 16777217 is stored
		// as 16777216.0f.
		this.writeFloat(position, value);
	}

	@Override
	public void writeLong(int position, long value) {
		// The long is converted to float, so large values lose precision in the same way as in
		// writeInt.
		this.writeFloat(position, value);
	}

	@Override
	public void writeFloat(int position, float value) {
		this.data[position] = value;
	}

	@Override
	public void addFloat(int position, final float addedValue) {
		// Adds in place with float rounding, so adding 1 to 16777216.0f leaves it unchanged.
		this.data[position] += addedValue;
	}

	@Override
	public boolean isNull(int position) {
		return false;
	}

	@Override
	public void reset() {
		// Nothing to reset for an on-heap array
	}

	/**
	 * @return The action to perform when the memory used by this chunk has to be freed.
	 */
	@Override
	public Runnable destroy() {
		// There is no native memory to free, so the shared empty cleaner is returned.
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// rowsMapping holds flattened (from, to) pairs, so it needs at least 2 * numRows entries;
		// for example {3,0,5,1} with numRows 2 copies row 3 to destination row 0 and row 5 to row
		// 1.
		int j = 0;
		for (int i = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeFloat(to, destinationColumn, this.readFloat(from));
		}
	}

	@Override
	public void fill(float value) {
		Arrays.fill(this.data, value);
	}

	@Override
	public boolean equals(int position, float value) {
		// Uses float ==, so a NaN never matches (not even a NaN), and 0.0f matches -0.0f.
		return value == this.readFloat(position);
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// All storage is the Java array, so nothing is counted off-heap.
		return 0L;
	}

	/**
	 * For 1000 cells, this gives 40 + 4 * 1000 = 4040 bytes.
	 */
	@Override
	protected long getOnHeapMemoryUsed() {
		// Fixed overhead plus a per-cell estimate
		return 40L + 4L * this.data.length;
	}

	/**
	 * A row passes the version test if its version is non-negative, or if it is negative and
	 * strictly below ~epoch. For example, with epoch 5, ~epoch is -6: version -7 passes and
	 * version -6 fails.
	 */
	@Override
	public void findRowsEqualTo(Object value,
			final long epoch,
			IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			IBitmap result) {
		// A null value matches nothing, and a value rejected by inRange skips the scan entirely.
		if (value == null) return;
		final float match = (Float) value;
		int chunkRow = 0;
		if (!this.inRange(match)) return;
		final long negEpoch = ~epoch;
		// A limit of 0 means no limit, so this branch needs no counter.
		if (limit == 0){
			while (chunkRow < chunkLimit) {
				// The version chunk is indexed by the unmapped chunk row, while the value is read
				// at the mapped row returned by localRow.
				final long rowVersion = version.readLong(chunkRow);

				if ((rowVersion >= 0l || negEpoch > rowVersion)
						&& equals(localRow(chunkRow, mapping), match))
					result.set(chunkBase + chunkRow);

				chunkRow ++;
			}
		} else {
			// The count starts from the bits already in result, so the limit covers the whole
			// result; with 8 bits set and limit 10, the scan returns after two new matches.
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);

				if ((rowVersion >= 0l || negEpoch > rowVersion)
						&& equals(localRow(chunkRow, mapping), match)) {

					result.set(chunkBase + chunkRow);
					resultSize ++;

					if (resultSize >= limit)
						return;
				}

				chunkRow ++;
			}
		}
	}

	/**
	 * Has no version chunk, so each row below chunkLimit is checked on its value alone.
	 */
	@Override
	public void findRowsEqualTo(Object value,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			IBitmap result) {
		if (value == null) return;
		final float match = (Float) value;
		int chunkRow = 0;
		if (!this.inRange(match)) return;
		if (limit == 0){
			while (chunkRow < chunkLimit) {
				if (equals(localRow(chunkRow, mapping), match))
					result.set(chunkBase + chunkRow);

				chunkRow ++;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				if (equals(localRow(chunkRow, mapping), match)) {

					result.set(chunkBase + chunkRow);
					resultSize ++;

					if (resultSize >= limit)
						return;
				}

				chunkRow ++;
			}
		}
	}

	/**
	 * Walks only the global rows the filter yields. peek is used first, so the first row at or
	 * beyond this chunk's physical size stays in the iterator. For example, with chunkBase 1024
	 * and capacity 1024, row 2050 gives chunkRow 1026 and ends the loop without being consumed.
	 */
	@Override
	public void findRowsEqualTo(Object value,
			IIntIterator filter,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			IBitmap result) {
		if (value == null) return;
		final float match = (Float) value;
		if (!this.inRange(match)) return;
		// Bounds the filter walk by the physical size from the mapping, not by a chunkLimit.
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
		int globalRow;

		if (limit == 0){
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();

				if (equals(localRow(chunkRow, mapping), match))
					result.set(globalRow);
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();

				if (equals(localRow(chunkRow, mapping), match)) {
					result.set(globalRow);
					resultSize ++;

					if (resultSize >= limit)
						return;
				}
			}
		}
	}

	/**
	 * Matches rows whose value is in the given set, with the same version and epoch test as the
	 * single-value version scan.
	 */
	@Override
	public void findRowsInSet(Set<Object> values,
			final long epoch,
			IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			IBitmap result) {
		// Null entries and values rejected by inRange are dropped; any non-Float entry throws
		// ClassCastException. The set is sized to the input so that it does not rehash while
		// filling.
		final TFloatHashSet match = new TFloatHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final float v = (Float) value;
				if (this.inRange(v)) {
					match.add(v);
				}
			}
		}

		// An empty set, including one where every input was null or out of range, can match
		// nothing, so no rows are scanned.
		if (match.isEmpty()) return;

		int chunkRow = 0;
		final long negEpoch = ~epoch;
		if (limit == 0){
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);

				if ((rowVersion >= 0l || negEpoch > rowVersion)
						&& match.contains(readFloat(localRow(chunkRow, mapping))))
					result.set(chunkBase + chunkRow);

				chunkRow ++;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);

				if ((rowVersion >= 0l || negEpoch > rowVersion)
						&& match.contains(readFloat(localRow(chunkRow, mapping)))) {

					result.set(chunkBase + chunkRow);
					resultSize ++;

					if (resultSize >= limit)
						return;
				}

				chunkRow ++;
			}
		}
	}

	/**
	 * Set lookup over rows below chunkLimit with no version check.
	 */
	@Override
	public void findRowsInSet(Set<Object> values,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			IBitmap result) {
		final TFloatHashSet match = new TFloatHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final float v = (Float) value;
				if (this.inRange(v)) {
					match.add(v);
				}
			}
		}

		if (match.isEmpty()) return;

		int chunkRow = 0;
		if (limit == 0){
			while (chunkRow < chunkLimit) {
				if (match.contains(readFloat(localRow(chunkRow, mapping))))
					result.set(chunkBase + chunkRow);

				chunkRow ++;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				if (match.contains(readFloat(localRow(chunkRow, mapping)))) {

					result.set(chunkBase + chunkRow);
					resultSize ++;

					if (resultSize >= limit)
						return;
				}

				chunkRow ++;
			}
		}
	}

	/**
	 * Set lookup over the rows yielded by the filter, bounded by the physical size as in the
	 * filter variant of findRowsEqualTo.
	 */
	@Override
	public void findRowsInSet(Set<Object> values,
			IIntIterator filter,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			IBitmap result) {
		final TFloatHashSet match = new TFloatHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final float v = (Float) value;
				if (this.inRange(v)) {
					match.add(v);
				}
			}
		}

		if (match.isEmpty()) return;

		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
		int globalRow;

		if (limit == 0){
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();

				if (match.contains(readFloat(localRow(chunkRow, mapping))))
					result.set(globalRow);
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();

				if (match.contains(readFloat(localRow(chunkRow, mapping)))) {
					result.set(globalRow);
					resultSize ++;

					if (resultSize >= limit)
						return;
				}
			}
		}
	}

	/**
	 * Keeps only rows whose version is non-negative; unlike the epoch variant, every negative
	 * version is skipped.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object value,
			IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			IBitmap result) {
		if (value == null) return;
		final float match = (Float) value;
		if (!this.inRange(match)) return;
		int chunkRow = 0;
		if (limit == 0){
			while (chunkRow < chunkLimit) {
				if (version.readLong(chunkRow) >= 0 && equals(localRow(chunkRow, mapping), match))
					result.set(chunkBase + chunkRow);

				chunkRow ++;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				if (version.readLong(chunkRow) >= 0 && equals(localRow(chunkRow, mapping), match)) {

					result.set(chunkBase + chunkRow);
					resultSize ++;

					if (resultSize >= limit)
						return;
				}

				chunkRow ++;
			}
		}
	}

	/**
	 * Adds a deletions bitmap keyed by global row: a row set there is skipped even if its version
	 * and value match.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object value,
			IChunkLong version,
			IBitmap deletions,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			IBitmap result) {
		if (value == null) return;
		final float match = (Float) value;
		if (!this.inRange(match)) return;
		int chunkRow = 0;
		if (limit == 0){
			while (chunkRow < chunkLimit) {
				final int globalRow = chunkBase + chunkRow;

				if (version.readLong(chunkRow) >= 0
						&& !deletions.get(globalRow)
						&& equals(localRow(chunkRow, mapping), match))
					result.set(globalRow);

				chunkRow ++;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final int globalRow = chunkBase + chunkRow;

				if (version.readLong(chunkRow) >= 0
						&& !deletions.get(globalRow)
						&& equals(localRow(chunkRow, mapping), match)) {

					result.set(globalRow);
					resultSize ++;

					if (resultSize >= limit)
						return;
				}

				chunkRow ++;
			}
		}
	}

	/**
	 * Filter-driven: there is no version check here, only the deletions bitmap and the value test.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object value,
			IIntIterator filter,
			IBitmap deletions,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			IBitmap result) {
		if (value == null) return;
		final float match = (Float) value;
		if (!this.inRange(match)) return;
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
		int globalRow;

		if (limit == 0){
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();

				if (!deletions.get(globalRow) && equals(localRow(chunkRow, mapping), match))
					result.set(globalRow);
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();

				if (!deletions.get(globalRow) && equals(localRow(chunkRow, mapping), match)) {
					result.set(globalRow);
					resultSize ++;

					if (resultSize >= limit)
						return;
				}
			}
		}
	}

	/**
	 * Set lookup that keeps only rows with a non-negative version.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values,
			IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			IBitmap result) {
		final TFloatHashSet match = new TFloatHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final float v = (Float) value;
				if (this.inRange(v)) {
					match.add(v);
				}
			}
		}

		if (match.isEmpty()) return;

		int chunkRow = 0;
		if (limit == 0){
			while (chunkRow < chunkLimit) {
				if (version.readLong(chunkRow) >= 0 && match.contains(readFloat(localRow(chunkRow, mapping))))
					result.set(chunkBase + chunkRow);

				chunkRow ++;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				if (version.readLong(chunkRow) >= 0 && match.contains(readFloat(localRow(chunkRow, mapping)))) {

					result.set(chunkBase + chunkRow);
					resultSize ++;

					if (resultSize >= limit)
						return;
				}

				chunkRow ++;
			}
		}
	}

	/**
	 * Set lookup that needs a non-negative version and a global row not set in deletions.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values,
			IChunkLong version,
			IBitmap deletions,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			IBitmap result) {
		final TFloatHashSet match = new TFloatHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final float v = (Float) value;
				if (this.inRange(v)) {
					match.add(v);
				}
			}
		}

		if (match.isEmpty()) return;

		int chunkRow = 0;
		if (limit == 0){
			while (chunkRow < chunkLimit) {
				final int globalRow = chunkBase + chunkRow;

				if (version.readLong(chunkRow) >= 0
						&& !deletions.get(globalRow)
						&& match.contains(readFloat(localRow(chunkRow, mapping))))
					result.set(globalRow);

				chunkRow ++;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final int globalRow = chunkBase + chunkRow;

				if (version.readLong(chunkRow) >= 0
						&& !deletions.get(globalRow)
						&& match.contains(readFloat(localRow(chunkRow, mapping)))) {

					result.set(globalRow);
					resultSize ++;

					if (resultSize >= limit)
						return;
				}

				chunkRow ++;
			}
		}
	}

	/**
	 * Filter-driven set lookup that skips rows set in deletions and does no version check.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values,
			IIntIterator filter,
			IBitmap deletions,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			IBitmap result) {
		final TFloatHashSet match = new TFloatHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final float v = (Float) value;
				if (this.inRange(v)) {
					match.add(v);
				}
			}
		}

		if (match.isEmpty()) return;

		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
		int globalRow;

		if (limit == 0){
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();

				if (!deletions.get(globalRow) && match.contains(readFloat(localRow(chunkRow, mapping))))
					result.set(globalRow);
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();

				if (!deletions.get(globalRow) && match.contains(readFloat(localRow(chunkRow, mapping)))) {
					result.set(globalRow);
					resultSize ++;

					if (resultSize >= limit)
						return;
				}
			}
		}
	}

	/**
	 * Delegates to ChunkCompressionUtil with this chunk as the source, so the returned chunk may
	 * be of another implementation.
	 */
	@Override
	public IChunk<Float> compress(IRowMapping mapping,
			int[] arrayMapping,
			int newChunkSize,
			IChunkFactory<Float> defaultChunkCreator) {
		return ChunkCompressionUtil.compressChunkFloat(this,
				mapping,
				arrayMapping,
				newChunkSize,
				defaultChunkCreator);
	}
}
