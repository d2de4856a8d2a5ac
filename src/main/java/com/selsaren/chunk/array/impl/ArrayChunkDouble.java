/*
 * Stores a column chunk of doubles in a plain on-heap array and answers point reads, writes and
 * row searches against it. Each search first reduces the wanted value or set to doubles, dropping
 * nulls and values that inRange rejects. It then scans either a contiguous range of chunk rows or
 * the rows a filter iterator yields. Each row is mapped through localRow and the row mapping to an
 * array index, and matching global rows are set in the result bitmap. Range scans may also gate
 * rows by a version chunk, an epoch or a deletions bitmap, and a non-zero limit caps the result's
 * total cardinality.
 */
package com.selsaren.chunk.array.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;

import gnu.trove.set.hash.TDoubleHashSet;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;

/**
 * Efficient implementation of a writable chunk backed by a double array
 * 
 */
public class ArrayChunkDouble extends AChunk<Double> implements IChunkDouble, Serializable {
	private static final long serialVersionUID = -8491694791436131862L;
	/** The underlying array storage */
	protected final double[] data;

	/**
	 * Creates a chunk with a new array storage of the given size
	 * @param size 
	 */
	public ArrayChunkDouble(final int size) {
		// Java zero-initialises the new array, so a fresh chunk reads 0.0 at every position.
		this(new double[size]);
	}

	/**
	 * Creates a new chunk on the given data array
	 * @param data
	 */
	public ArrayChunkDouble(final double[] data) {
		// The array is kept as given, not copied, so the caller and this chunk see each other's
		// writes, and capacity is its length.
		this.data = data;
	}
	
	/**
	 * Constructor that fills the underlying array storage with the given initial value
	 * @param size
	 * @param initialValue
	 */
	public ArrayChunkDouble(final int size, final double initialValue) {
		this(size);
		// init array
		if(initialValue != 0) {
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
	public Double read(final int position) {
		return this.readDouble(position);
	}

	@Override
	public double readDouble(final int position) {
		return this.data[position];
	}

	@Override
	public void write(final int position, final Object value) {
		// The value must be a Double: a null fails on unboxing, and another boxed type such as
		// Integer fails the cast.
		this.writeDouble(position, (Double) value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		writeDouble(position, value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		// Widening to double is exact only up to 2^53 in magnitude; larger longs are rounded to
		// the nearest double.
		writeDouble(position, value);
	}

	@Override
	public void writeFloat(final int position, final float value) {
		writeDouble(position, value);
	}

	@Override
	public void writeDouble(final int position, final double value) {
		this.data[position] = value;
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		this.data[position] += addedValue;
	}

	@Override
	public boolean isNull(final int position) {
		// The array has no null marker, so every position reports non-null, including
		// never-written ones that read 0.0.
		return false;
	}

	@Override
	public void reset() {
		// nothing to do
	}
	
	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// rowsMapping holds numRows interleaved (source, destination) pairs, so it needs at least
		// 2*numRows entries; e.g. {0,5,3,7} with numRows 2 copies row 0 to destination row 5 and
		// row 3 to row 7.
		for (int i = 0, j = 0 ; i < numRows ; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeDouble(to, destinationColumn, readDouble(from));
		}
	}

	@Override
	public void fill(double value) {
		Arrays.fill(data, value);		
	}
	
	@Override
	public boolean equals(int position, double value) {
		// Uses primitive ==, so NaN never matches, not even NaN, and -0.0 matches 0.0.
		return value == readDouble(position);
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// object and array headers, plus eight bytes per value
		return 40L + 8L * data.length;
	}

	@Override
	public void findRowsEqualTo(final Object value, final long epoch, final IChunkLong version, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		// A null value matches nothing, consistent with isNull being false everywhere.
		if(value == null) {
			return;
		}
		final double match = (double) value;

		// A value that inRange rejects returns before any scan, leaving result untouched.
		if(!inRange(match)) {
			return;
		}
		// ~epoch equals -epoch-1; computing it once keeps the complement out of the per-row test.
		final long negEpoch = ~epoch;
		int chunkRow = 0;
		// A limit of 0 means no cap; the two loops are otherwise identical, which keeps the cap
		// check out of the unlimited path.
		if(limit == 0) {
			for(; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				// A row passes when its version is non-negative, or when it is negative and its
				// complement exceeds epoch; e.g. epoch 5 gives negEpoch -6, so version -7
				// (complement 6) passes while -6 (complement 5) does not.
				if(rowVersion >= 0 || negEpoch > rowVersion) {
					// localRow turns the chunk row into an array index through the mapping, while
					// the bit set below uses the unmapped chunk row offset by chunkBase.
					final int localRow = localRow(chunkRow, mapping);
					if(equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			// The cap counts bits already in result and is tested only after a new bit is set;
			// e.g. cardinality 3 with limit 5 stops after two more matches, and cardinality 5
			// still adds one row before returning.
			int resultSize = result.cardinality();
			for(; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if(rowVersion >= 0 || negEpoch > rowVersion) {
					final int localRow = localRow(chunkRow, mapping);
					if(equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						if(++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(final Object value, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		if(value == null) {
			return;
		}
		final double match = (double) value;

		if(!inRange(match)) {
			return;
		}

		// Unlike the epoch variant, every row below chunkLimit is tested, with no version gating.
		int chunkRow = 0;
		if(limit == 0) {
			for(; chunkRow < chunkLimit; chunkRow++) {
				final int localRow = localRow(chunkRow, mapping);
				if(equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for(; chunkRow < chunkLimit; chunkRow++) {
				final int localRow = localRow(chunkRow, mapping);
				if(equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
					if(++resultSize >= limit) {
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
		final double match = (Double) value;

		if(!inRange(match)) {
			return;
		}

		// Filtered rows are searched only below this physical size; the first row at or past it
		// ends the loop.
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
		if(limit != 0) {
			int resultSize = result.cardinality();
			// peek comes before next so the first row past this chunk stays in the iterator for
			// whoever reads it next; rows must arrive in ascending order, since a chunk row that
			// follows a larger one is never visited.
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				// The global row comes straight from the iterator, so result receives it as
				// yielded rather than rebuilt from chunkBase.
				final int globalRow = filter.next();
				if(equals(localRow, match)) {
					result.set(globalRow);
					if(++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if(equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		}
	}
	
	@Override
	public void findRowsInSet(final Set<Object> values, final long epoch, final IChunkLong version, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		// The primitive set keeps only non-null values that pass inRange; each element must be a
		// Double for the cast to succeed.
		final TDoubleHashSet match = new TDoubleHashSet(values.size());
		for(final Object value : values) {
			if(value != null) {
				final double val = (double) value;
				if(inRange(val)) {
					match.add(val);
				}
			}
		}

		// Also covers an empty input set or one made only of nulls and out-of-range values: result
		// is left untouched.
		if(match.isEmpty()) {
			return;
		}

		int chunkRow = 0;
		final long negEpoch = ~epoch;

		if(limit == 0) {
			for(; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if(rowVersion >= 0 || negEpoch > rowVersion) {
					final int localRow = localRow(chunkRow, mapping);
					if(match.contains(readDouble(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for(; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if(rowVersion >= 0 || negEpoch > rowVersion) {
					final int localRow = localRow(chunkRow, mapping);
					if(match.contains(readDouble(localRow))) {
						result.set(chunkBase + chunkRow);
						if(++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		final TDoubleHashSet match = new TDoubleHashSet(values.size());
		for(final Object value : values) {
			if(value != null) {
				final double val = (double) value;
				if(inRange(val)) {
					match.add(val);
				}
			}
		}

		if(match.isEmpty()) {
			return;
		}

		// No version gating: every chunk row below chunkLimit is probed against the set.
		int chunkRow = 0;
		if(limit == 0) {
			for(; chunkRow < chunkLimit; chunkRow++) {
				final int localRow = localRow(chunkRow, mapping);
				if(match.contains(readDouble(localRow))) {
					result.set(chunkBase + chunkRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for(; chunkRow < chunkLimit; chunkRow++) {
				final int localRow = localRow(chunkRow, mapping);
				if(match.contains(readDouble(localRow))) {
					result.set(chunkBase + chunkRow);
					if(++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(final Set<Object> values, IIntIterator filter, final int chunkBase, final IRowMapping mapping, final int limit, final IBitmap result) {
		final TDoubleHashSet match = new TDoubleHashSet(values.size());
		for(final Object value : values) {
			if(value != null) {
				final double val = (double) value;
				if(inRange(val)) {
					match.add(val);
				}
			}
		}

		if(match.isEmpty()) {
			return;
		}

		// The same ascending-order rule as the filtered single-value search holds here.
		final int capacity = getPhysicalSize(mapping);

		int chunkRow;
		if(limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if(match.contains(readDouble(localRow))) {
					result.set(globalRow);
					if(++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if(match.contains(readDouble(localRow))) {
					result.set(globalRow);
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		if(value == null) {
			return;
		}
		final double match = (double) value;

		if(!inRange(match)) {
			return;
		}

		int chunkRow = 0;
		if(limit == 0) {
			for(; chunkRow < chunkLimit; chunkRow++) {
				// Only rows with a non-negative version are considered; negative versions are
				// skipped with no epoch test.
				if(version.readLong(chunkRow) >= 0) {
					final int localRow = localRow(chunkRow, mapping);
					if(equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for(; chunkRow < chunkLimit; chunkRow++) {
				if(version.readLong(chunkRow) >= 0) {
					final int localRow = localRow(chunkRow, mapping);
					if(equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						if(++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version, final IBitmap deletions, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		if(value == null) {
			return;
		}
		final double match = (double) value;

		if(!inRange(match)) {
			return;
		}
		int chunkRow = 0;
		if(limit == 0) {
			for(; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				// Deletions are indexed by global row, so chunkBase + chunkRow is computed before
				// the check and reused for the result bit.
				if(version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if(equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for(; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				if(version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if(equals(localRow, match)) {
						result.set(globalRow);
						if(++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IIntIterator filter, final IBitmap deletions, final int chunkBase, final IRowMapping mapping, final int limit, final IBitmap result) {
		if(value == null) {
			return;
		}
		final double match = (double) value;

		if(!inRange(match)) {
			return;
		}

		final int capacity = getPhysicalSize(mapping);

		int chunkRow;
		if(limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				// This variant gates only by the filter and deletions; the deletions test runs
				// first, so deleted rows skip the value comparison.
				if(!deletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);
					if(++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if(!deletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		final TDoubleHashSet match = new TDoubleHashSet(values.size());
		for(final Object value : values) {
			if(value != null) {
				final double val = (double) value;
				if(inRange(val)) {
					match.add(val);
				}
			}
		}

		if(match.isEmpty()) {
			return;
		}

		int chunkRow = 0;
		if(limit == 0) {
			for(; chunkRow < chunkLimit; chunkRow++) {
				// Same gating as the single-value transaction search: non-negative versions only,
				// no epoch.
				if(version.readLong(chunkRow) >= 0) {
					final int localRow = localRow(chunkRow, mapping);
					if(match.contains(readDouble(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for(; chunkRow < chunkLimit; chunkRow++) {
				if(version.readLong(chunkRow) >= 0) {
					final int localRow = localRow(chunkRow, mapping);
					if(match.contains(readDouble(localRow))) {
						result.set(chunkBase + chunkRow);
						if(++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version, final IBitmap deletions, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		final TDoubleHashSet match = new TDoubleHashSet(values.size());
		for(final Object value : values) {
			if(value != null) {
				final double val = (double) value;
				if(inRange(val)) {
					match.add(val);
				}
			}
		}

		if(match.isEmpty()) {
			return;
		}

		int chunkRow = 0;
		if(limit == 0) {
			for(; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				// Both must hold: a non-negative version and no bit for the global row in
				// deletions.
				if(version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if(match.contains(readDouble(localRow))) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for(; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				if(version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if(match.contains(readDouble(localRow))) {
						result.set(globalRow);
						if(++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, IIntIterator filter, final IBitmap deletions, final int chunkBase, final IRowMapping mapping, final int limit, final IBitmap result) {
		final TDoubleHashSet match = new TDoubleHashSet(values.size());
		for(final Object value : values) {
			if(value != null) {
				final double val = (double) value;
				if(inRange(val)) {
					match.add(val);
				}
			}
		}

		if(match.isEmpty()) {
			return;
		}

		final int capacity = getPhysicalSize(mapping);

		int chunkRow;
		if(limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				// next has already run, so a deleted or non-matching row is still consumed from
				// the filter.
				if(!deletions.get(globalRow) && match.contains(readDouble(localRow))) {
					result.set(globalRow);
					if(++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if(!deletions.get(globalRow) && match.contains(readDouble(localRow))) {
					result.set(globalRow);
				}
			}
		}
	}
	
	@Override
	public IChunk<Double> compress(IRowMapping mapping, int[] arrayMapping, int newChunkSize, IChunkFactory<Double> defaultChunkCreator) {
		// Hands this chunk, both mappings, the new size and the factory to the utility, which
		// builds the chunk returned.
		return ChunkCompressionUtil.compressChunkDouble(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}
}
