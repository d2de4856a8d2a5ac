/*
 * Stores nullable 32-bit ints in native memory by pairing a non-nullable DirectChunkInteger, held
 * as underlying, with per-row null flags kept by the base class (markNull, markNotNull, isNull).
 * Reads check the flag first and writes set or clear it before touching the value. The search
 * methods walk rows through a row mapping, keep rows whose version stamp or deleted bit lets them
 * through, and set matching global row ids in a result bitmap, stopping early once the bitmap
 * reaches an expected count. Compression either hands off to a helper or copies into a plain
 * integer chunk wrapped in a SparseChunk. For Java serialization a nested Externalizable replaces
 * the chunk and writes the capacity, the flags, then only the non-null values.
 */
package com.selsaren.chunk.direct.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkNullable;
import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.chunk.impl.SparseChunk;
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
 * Nullable {@link IChunkPrimitiveInteger} implementation managing native memory.
 * 
 * @see ADirectChunkNullable
 */
public class DirectChunkIntegerNullable extends ADirectChunkNullable<Integer> implements IChunkPrimitiveInteger, Serializable, IChunkNullable<Integer> {
	private static final long serialVersionUID = -8491694791436131862L;
	
	/**
	 * The value chunk and the null flags are both sized by capacity and share the same allocator,
	 * so every row index valid for one is valid for the other.
	 */
	public DirectChunkIntegerNullable(int capacity, INativeMemoryAllocator allocator) {
		super(new DirectChunkInteger(capacity, allocator), capacity, allocator);
	}
	
	@Override
	public boolean isDead() {
		return false;
	}
	
	@Override
	public Integer read(final int index) {
		// Checking the flag first matters because readInt on a null row returns whatever int the
		// underlying chunk still holds, so read is the only accessor that reports null.
		return this.isNull(index) ? null : readInt(index);
	}
	

	@Override
	public int readInt(final int index) {
		// Ignores the null flags entirely; each search method below calls isNull before relying on
		// this value.
		return this.underlying.readInt(index);
	}

	@Override
	public long readLong(final int index) {
		// Widens the raw int, so a null row yields its leftover stored value here as well.
		return readInt(index);
	}
	
	@Override
	public float readFloat(final int index) {
		return readInt(index);
	}

	@Override
	public double readDouble(final int index) {
		return readInt(index);
	}

	@Override
	public void write(final int index, final Object value) {
		// A null only sets the flag; the stored int is left as it was and reappears if the flag is
		// later cleared by writeInt.
		if (value == null) {
			markNull(index);
			return;
		}
		// The cast and unboxing throw ClassCastException for any value that is not an Integer.
		writeInt(index, (Integer)value);
	}
	
	@Override
	public void writeInt(final int index, final int value) {
		// The flag is cleared before the value is written, so after this call the row always reads
		// back as non-null.
		markNotNull(index);
		this.underlying.writeInt(index, value);
	}
	
	@Override
	public void addInt(final int index, final int addedValue) {
		// A null row counts as zero: adding 5 to a null row stores 5 and clears the flag.
		// Otherwise the sum wraps as Java int arithmetic does, so Integer.MAX_VALUE plus 1 stores
		// Integer.MIN_VALUE.
		if (this.isNull(index)) {
			writeInt(index, addedValue);
		} else {
			writeInt(index, readInt(index) + addedValue);
		}
	}
	
	@Override
	public void fill(final int value) {
		// Going through writeInt for each row means every row in the chunk ends up non-null, not
		// just holding the value.
		final int capacity = capacity();
		for (int k = 0; k < capacity; k++) {
			writeInt(k, value);
		}
	}

	@Override
	public boolean equals(final int index, final int reference) {
		// Compares the raw stored int, so a null row whose leftover value equals reference also
		// returns true; the searches guard with isNull first.
		return readInt(index) == reference;
	}
	
	@Override
	public void transfer(final IWritableTable writableTable, final int fieldIndex, final int[] arrayMapping, final int size) {
		// arrayMapping is a flat list of (old row, new row) pairs and size counts pairs, so it
		// needs 2 * size entries. For example {3, 0, 7, 1} with size 2 copies row 3 to row 0 and
		// row 7 to row 1.
		for (int k = 0, i = 0; i < size; i++) {
			final int oldIndex = arrayMapping[k++];
			final int newIndex = arrayMapping[k++];
			// Null rows are written as null so the null survives the transfer instead of leaking
			// the leftover raw int.
			if (this.isNull(oldIndex)) {
				writableTable.write(newIndex, fieldIndex, null);
			} else {
				final int v = readInt(oldIndex);
				writableTable.writeInt(newIndex, fieldIndex, v);
			}
		}
	}
	
	@Override
	public void copyInto(final int index, final IWritableCell cell) {
		// The null check keeps the stale raw value of a null row from reaching the cell.
		if (isNull(index)) {
			cell.writeNull();
		} else {
			cell.writeInt(readInt(index));
		}
	}
	
	@Override
	public void writeFromCell(final int index, final IReadableCell cell) {
		// Routing nulls through write marks the flag without changing the stored int, matching how
		// write handles a null value.
		if (cell.isNull()) {
			write(index, null);
		} else {
			writeInt(index, cell.readInt());
		}
	}
	
	@Override
	public int getBoundary() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getOrder() {
		return 31;
	}

	/**
	 * Position i runs from 0 to limit, is mapped to a physical row by localRow, and a hit sets
	 * global id offset + i. A row passes the version filter when its stamp v is non-negative, or
	 * negative and above ~epoch. For example, with epoch 5, ~epoch is -6, so v = -7 passes and v =
	 * -4 is skipped.
	 */
	@Override
	public void findRowsEqualTo(
			Object value,
			long epoch,
			IChunkLong version,
			int offset,
			int limit,
			IRowMapping rowMapping,
			int expected,
			IBitmap result) {
		int i = 0;
		final long inverseEpoch = ~epoch;
		// expected == 0 means no cap; any other value stops the scan once the result bitmap holds
		// that many bits.
		if (expected == 0) {
			if (value != null) {
				// A non-Integer value throws ClassCastException here, before any row is read.
				final int underlyingValue = (Integer) value;
				for (; i < limit; i++) {
					final long v = version.readLong(i);
					if (v >= 0 || inverseEpoch > v) {
						final int index = localRow(i, rowMapping);
						// The isNull guard must come first because equals reads the raw int, which
						// a null row still holds.
						if (!this.isNull(index) && equals(index, underlyingValue)) {
							result.set(offset + i);
						}
					}
				}
			} else {
				for (; i < limit; i++) {
					final long v = version.readLong(i);
					if (v >= 0 || inverseEpoch > v) {
						final int index = localRow(i, rowMapping);
						if (this.isNull(index)) {
							result.set(offset + i);
						}
					}
				}
			}
		} else {
			// The count starts from bits already in result, so earlier matches count toward
			// expected. If result already holds expected bits or more, the first match is still
			// set before the method returns.
			int currentSize = result.cardinality();
			if (value != null) {
				final int underlyingValue = (Integer) value;
				for (; i < limit; i++) {
					final long v = version.readLong(i);
					if (v >= 0 || inverseEpoch > v) {
						final int index = localRow(i, rowMapping);
						if (!isNull(index) && equals(index, underlyingValue)) {
							result.set(offset + i);
							if (++currentSize >= expected) {
								return;
							}
						}
					}
				}
			} else {
				for (; i < limit; i++) {
					final long v = version.readLong(i);
					if (v >= 0 || inverseEpoch > v) {
						final int index = localRow(i, rowMapping);
						if (this.isNull(index)) {
							result.set(offset + i);
							if (++currentSize >= expected) {
								return;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Same matching as the version-aware overload, but every position in [0, limit) is considered
	 * with no version filter.
	 */
	@Override
	public void findRowsEqualTo(
			Object value,
			int offset,
			int limit,
			IRowMapping rowMapping,
			int expected,
			IBitmap result) {
		int i = 0;
		if (expected == 0) {
			if (value != null) {
				final int underlyingValue = (Integer) value;
				for (; i < limit; i++) {
					final int index = localRow(i, rowMapping);
					if (!this.isNull(index) && equals(index, underlyingValue)) {
						result.set(offset + i);
					}
				}
			} else {
				for (; i < limit; i++) {
					final int index = localRow(i, rowMapping);
					if (this.isNull(index)) {
						result.set(offset + i);
					}
				}
			}
		} else {
			int currentSize = result.cardinality();
			if (value != null) {
				final int underlyingValue = (Integer) value;
				for (; i < limit; i++) {
					final int index = localRow(i, rowMapping);
					if (!isNull(index) && equals(index, underlyingValue)) {
						result.set(offset + i);
						if (++currentSize >= expected) {
							return;
						}
					}
				}
			} else {
				for (; i < limit; i++) {
					final int index = localRow(i, rowMapping);
					if (this.isNull(index)) {
						result.set(offset + i);
						if (++currentSize >= expected) {
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Row ids come from the iterator rather than a contiguous range. Each id minus offset gives
	 * the local position, and the loop stops at the first id whose position is not below the
	 * chunk's physical size.
	 */
	@Override
	public void findRowsEqualTo(
			Object value,
			IIntIterator rows,
			int offset,
			IRowMapping rowMapping,
			int expected,
			IBitmap result) {
		// The physical size depends on the row mapping, so it is taken from getPhysicalSize
		// instead of capacity.
		final int size = getPhysicalSize(rowMapping);
		if (expected == 0) {
			if (value != null) {
				final int underlyingValue = (Integer) value;
				int i;
				int rowId;
				// The bound is checked with peek, and next is called only after it passes, so an
				// id beyond this chunk is never consumed here. A hit sets the iterator's own id,
				// not offset + i.
				while (rows.hasNext() && (i = rows.peek() - offset) < size) {
					final int index = localRow(i, rowMapping);
					rowId = rows.next();
					if (!this.isNull(index) && equals(index, underlyingValue)) {
						result.set(rowId);
					}
				}
			} else {
				int i;
				int rowId;
				while (rows.hasNext() && (i = rows.peek() - offset) < size) {
					final int index = localRow(i, rowMapping);
					rowId = rows.next();
					if (this.isNull(index)) {
						result.set(rowId);
					}
				}
			}
		} else {
			int currentSize = result.cardinality();
			if (value != null) {
				final int underlyingValue = (Integer) value;
				int i;
				int rowId;
				while (rows.hasNext() && (i = rows.peek() - offset) < size) {
					final int index = localRow(i, rowMapping);
					rowId = rows.next();
					if (!this.isNull(index) && equals(index, underlyingValue)) {
						result.set(rowId);
						if (++currentSize >= expected) {
							return;
						}
					}
				}
			} else {
				int i;
				int rowId;
				while (rows.hasNext() && (i = rows.peek() - offset) < size) {
					final int index = localRow(i, rowMapping);
					rowId = rows.next();
					if (this.isNull(index)) {
						result.set(rowId);
						if (++currentSize >= expected) {
							return;
						}
					}
				}
			}
		}
	}

	
	/**
	 * Non-null values that pass inRange are unboxed into a TIntHashSet for primitive lookups;
	 * others are dropped. A null anywhere in the set only sets hasNulls.
	 */
	@Override
	public void findRowsInSet(final Set<Object> values, final long epoch, final IChunkLong version, final int offset, final int limit, final IRowMapping rowMapping, final int expected, final IBitmap result) {
		final TIntHashSet underlyingValues = new TIntHashSet(values.size());
		boolean hasNulls = false;
		for (final Object v : values) {
			if (v != null) {
				final int val = (Integer) v;
				if (this.inRange(val)) {
					underlyingValues.add(val);
				}
			} else {
				hasNulls = true;
			}
		}

		// With no usable value and no null there is nothing to match, so result is left untouched
		// and no row is read.
		if (underlyingValues.isEmpty() && !hasNulls) {
			return;
		}
		int i = 0;
		final long inverseEpoch = ~epoch;
		if (expected == 0) {
			// The null case is split into separate loops so the flag is not retested per row.
			// Without nulls, null rows are rejected before contains, since their leftover raw int
			// might be in the set.
			if (!hasNulls) {
				for (; i < limit; i++) {
					final long v = version.readLong(i);
					if (v >= 0 || inverseEpoch > v) {
						final int index = localRow(i, rowMapping);
						if (!this.isNull(index) && underlyingValues.contains(readInt(index))) {
							result.set(offset + i);
						}
					}
				}
			} else {
				for (; i < limit; i++) {
					final long v = version.readLong(i);
					if (v >= 0 || inverseEpoch > v) {
						final int index = localRow(i, rowMapping);
						// The short-circuit means a null row matches at once and readInt is only
						// called for non-null rows.
						if (this.isNull(index) || underlyingValues.contains(readInt(index))) {
							result.set(offset + i);
						}
					}
				}
			}
		} else {
			// As in the equality searches, bits already in result count toward expected, and the
			// loop returns right after the bit that reaches it.
			int currentSize = result.cardinality();
			if (!hasNulls) {
				for (; i < limit; i++) {
					final long v = version.readLong(i);
					if (v >= 0 || inverseEpoch > v) {
						final int index = localRow(i, rowMapping);
						if (!isNull(index) && underlyingValues.contains(readInt(index))) {
							result.set(offset + i);
							if (++currentSize >= expected) {
								return;
							}
						}
					}
				}
			} else {
				for (; i < limit; i++) {
					final long v = version.readLong(i);
					if (v >= 0 || inverseEpoch > v) {
						final int index = localRow(i, rowMapping);
						if (this.isNull(index) || underlyingValues.contains(readInt(index))) {
							result.set(offset + i);
							if (++currentSize >= expected) {
								return;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Same set matching as the version-aware overload, with every position in [0, limit)
	 * considered.
	 */
	@Override
	public void findRowsInSet(final Set<Object> values, final int offset, final int limit, final IRowMapping rowMapping, final int expected, final IBitmap result) {
		final TIntHashSet underlyingValues = new TIntHashSet(values.size());
		boolean hasNulls = false;
		for (final Object v : values) {
			if (v != null) {
				final int val = (Integer) v;
				if (this.inRange(val)) {
					underlyingValues.add(val);
				}
			} else {
				hasNulls = true;
			}
		}

		if (underlyingValues.isEmpty() && !hasNulls) {
			return;
		}
		int i = 0;
		if (expected == 0) {
			if (!hasNulls) {
				for (; i < limit; i++) {
					final int index = localRow(i, rowMapping);
					if (!this.isNull(index) && underlyingValues.contains(readInt(index))) {
						result.set(offset + i);
					}
				}
			} else {
				for (; i < limit; i++) {
					final int index = localRow(i, rowMapping);
					if (this.isNull(index) || underlyingValues.contains(readInt(index))) {
						result.set(offset + i);
					}
				}
			}
		} else {
			int currentSize = result.cardinality();
			if (!hasNulls) {
				for (; i < limit; i++) {
					final int index = localRow(i, rowMapping);
					if (!isNull(index) && underlyingValues.contains(readInt(index))) {
						result.set(offset + i);
						if (++currentSize >= expected) {
							return;
						}
					}
				}
			} else {
				for (; i < limit; i++) {
					final int index = localRow(i, rowMapping);
					if (this.isNull(index) || underlyingValues.contains(readInt(index))) {
						result.set(offset + i);
						if (++currentSize >= expected) {
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Set matching over iterator-supplied row ids. The bound is checked with peek, and next is
	 * called only after the id is known to fall inside this chunk.
	 */
	@Override
	public void findRowsInSet(final Set<Object> values, final IIntIterator rows, final int offset, final IRowMapping rowMapping, final int expected, final IBitmap result) {
		final TIntHashSet underlyingValues = new TIntHashSet(values.size());
		boolean hasNulls = false;
		for (final Object v : values) {
			if (v != null) {
				final int val = (Integer) v;
				if (this.inRange(val)) {
					underlyingValues.add(val);
				}
			} else {
				hasNulls = true;
			}
		}

		if (underlyingValues.isEmpty() && !hasNulls) {
			return;
		}
		// Computed only after the early return, so an empty search never asks the mapping for its
		// size.
		final int size = getPhysicalSize(rowMapping);
		if (expected == 0) {
			if (!hasNulls) {
				int i;
				int rowId;
				while (rows.hasNext() && (i = rows.peek() - offset) < size) {
					final int index = localRow(i, rowMapping);
					rowId = rows.next();
					if (!this.isNull(index) && underlyingValues.contains(readInt(index))) {
						result.set(rowId);
					}
				}
			} else {
				int i;
				int rowId;
				while (rows.hasNext() && (i = rows.peek() -offset) < size) {
					final int index = localRow(i, rowMapping);
					rowId = rows.next();
					if (this.isNull(index) || underlyingValues.contains(readInt(index))) {
						result.set(rowId);
					}
				}
			}
		} else {
			int currentSize = result.cardinality();
			if (!hasNulls) {
				int i;
				int rowId;
				while (rows.hasNext() && (i = rows.peek() -offset) < size) {
					final int index = localRow(i, rowMapping);
					rowId = rows.next();
					if (!isNull(index) && underlyingValues.contains(readInt(index))) {
						result.set(rowId);
						if (++currentSize >= expected) {
							return;
						}
					}
				}
			} else {
				int i;
				int rowId;
				while (rows.hasNext() && (i = rows.peek() -offset) < size) {
					final int index = localRow(i, rowMapping);
					rowId = rows.next();
					if (this.isNull(index) || underlyingValues.contains(readInt(index))) {
						result.set(rowId);
						if (++currentSize >= expected) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Unlike findRowsEqualTo, only rows with a non-negative version stamp pass; any negative stamp
	 * is skipped whatever its value, since no epoch is compared.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, int offset, int limit, IRowMapping rows, int expected, IBitmap result) {
		int i = 0;
		if (expected == 0) {
			if (value != null) {
				final int underlyingValue = (Integer) value;
				for (; i < limit; i++) {
					final long v = version.readLong(i);
					if (v >= 0) {
						final int index = localRow(i, rows);
						if (!this.isNull(index) && equals(index, underlyingValue)) {
							result.set(offset + i);
						}
					}
				}
			} else {
				for (; i < limit; i++) {
					final long v = version.readLong(i);
					if (v >= 0) {
						final int index = localRow(i, rows);
						if (this.isNull(index)) {
							result.set(offset + i);
						}
					}
				}
			}
		} else {
			int currentSize = result.cardinality();
			if (value != null) {
				final int underlyingValue = (Integer) value;
				for (; i < limit; i++) {
					final long v = version.readLong(i);
					if (v >= 0) {
						final int index = localRow(i, rows);
						if (!isNull(index) && equals(index, underlyingValue)) {
							result.set(offset + i);
							if (++currentSize >= expected) {
								return;
							}
						}
					}
				}
			} else {
				for (; i < limit; i++) {
					final long v = version.readLong(i);
					if (v >= 0) {
						final int index = localRow(i, rows);
						if (this.isNull(index)) {
							result.set(offset + i);
							if (++currentSize >= expected) {
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds a deleted bitmap indexed by global id offset + i. A row with a non-negative stamp is
	 * still skipped if its bit is set there.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deleted, int offset, int limit, IRowMapping rows, int expected, IBitmap result) {
		int i = 0;
		if (expected == 0) {
			if (value != null) {
				final int underlyingValue = (Integer) value;
				for (; i < limit; i++) {
					final int globalIndex = offset + i;
					final long v = version.readLong(i);
					// Version and deleted bit are tested before localRow, so filtered rows never
					// reach the mapping or the null flags.
					if (v >= 0 && !deleted.get(globalIndex)) {
						final int index = localRow(i, rows);
						if (!this.isNull(index) && equals(index, underlyingValue)) {
							result.set(globalIndex);
						}
					}
				}
			} else {
				for (; i < limit; i++) {
					final int globalIndex = offset + i;
					final long v = version.readLong(i);
					if (v >= 0 && !deleted.get(globalIndex)) {
						final int index = localRow(i, rows);
						if (this.isNull(index)) {
							result.set(globalIndex);
						}
					}
				}
			}
		} else {
			int currentSize = result.cardinality();
			if (value != null) {
				final int underlyingValue = (Integer) value;
				for (; i < limit; i++) {
					final int globalIndex = offset + i;
					final long v = version.readLong(i);
					if (v >= 0 && !deleted.get(globalIndex)) {
						final int index = localRow(i, rows);
						if (!isNull(index) && equals(index, underlyingValue)) {
							result.set(globalIndex);
							if (++currentSize >= expected) {
								return;
							}
						}
					}
				}
			} else {
				for (; i < limit; i++) {
					final int globalIndex = offset + i;
					final long v = version.readLong(i);
					if (v >= 0 && !deleted.get(globalIndex)) {
						final int index = localRow(i, rows);
						if (this.isNull(index)) {
							result.set(globalIndex);
							if (++currentSize >= expected) {
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * No version chunk is consulted; each id from the iterator is filtered only by its own bit in
	 * deleted, then by null flag and value.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object value, IIntIterator rowIds, IBitmap deleted, int offset, IRowMapping rows, int expected, IBitmap result) {
		final int size = getPhysicalSize(rows);
		if (expected == 0) {
			if (value != null) {
				final int underlyingValue = (Integer) value;
				int i;
				int rowId;
				while (rowIds.hasNext() && (i = rowIds.peek() - offset) < size) {
					final int index = localRow(i, rows);
					rowId = rowIds.next();
					// deleted is indexed by the iterator's global row id, not by the local
					// position i.
					if (!deleted.get(rowId) && !this.isNull(index) && equals(index, underlyingValue)) {
						result.set(rowId);
					}
				}
			} else {
				int i;
				int rowId;
				while (rowIds.hasNext() && (i = rowIds.peek() - offset) < size) {
					final int index = localRow(i, rows);
					rowId = rowIds.next();
					if (!deleted.get(rowId) && this.isNull(index)) {
						result.set(rowId);
					}
				}
			}
		} else {
			int currentSize = result.cardinality();
			if (value != null) {
				final int underlyingValue = (Integer) value;
				int i;
				int rowId;
				while (rowIds.hasNext() && (i = rowIds.peek() - offset) < size) {
					final int index = localRow(i, rows);
					rowId = rowIds.next();
					if (!deleted.get(rowId) && !isNull(index) && equals(index, underlyingValue)) {
						result.set(rowId);
						if (++currentSize >= expected) {
							return;
						}
					}
				}
			} else {
				int i;
				int rowId;
				while (rowIds.hasNext() && (i = rowIds.peek() - offset) < size) {
					final int index = localRow(i, rows);
					rowId = rowIds.next();
					if (!deleted.get(rowId) && this.isNull(index)) {
						result.set(rowId);
						if (++currentSize >= expected) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Set variant of the transaction search. canContainNull plays the role hasNulls plays in
	 * findRowsInSet, and only non-negative version stamps pass.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int offset, int limit, IRowMapping rows, int expected, IBitmap result) {
		final TIntHashSet underlyingValues = new TIntHashSet(values.size());
		boolean canContainNull = false;
		for (final Object v : values) {
			if (v != null) {
				final int val = (Integer) v;
				if (this.inRange(val)) {
					underlyingValues.add(val);
				}
			} else {
				canContainNull = true;
			}
		}

		// Returns with result untouched when the set yields neither an in-range value nor a null.
		if (underlyingValues.isEmpty() && !canContainNull) {
			return;
		}
		int i = 0;
		if (expected == 0) {
			if (!canContainNull) {
				for (; i < limit; i++) {
					final long v = version.readLong(i);
					if (v >= 0) {
						final int index = localRow(i, rows);
						if (!this.isNull(index) && underlyingValues.contains(readInt(index))) {
							result.set(offset + i);
						}
					}
				}
			} else {
				for (; i < limit; i++) {
					final long v = version.readLong(i);
					if (v >= 0) {
						final int index = localRow(i, rows);
						if (this.isNull(index) || underlyingValues.contains(readInt(index))) {
							result.set(offset + i);
						}
					}
				}
			}
		} else {
			int currentSize = result.cardinality();
			if (!canContainNull) {
				for (; i < limit; i++) {
					final long v = version.readLong(i);
					if (v >= 0) {
						final int index = localRow(i, rows);
						if (!isNull(index) && underlyingValues.contains(readInt(index))) {
							result.set(offset + i);
							if (++currentSize >= expected) {
								return;
							}
						}
					}
				}
			} else {
				for (; i < limit; i++) {
					final long v = version.readLong(i);
					if (v >= 0) {
						final int index = localRow(i, rows);
						if (this.isNull(index) || underlyingValues.contains(readInt(index))) {
							result.set(offset + i);
							if (++currentSize >= expected) {
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Combines the set match with both filters: non-negative stamp and a clear deleted bit at
	 * offset + i.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deleted, int offset, int limit, IRowMapping rows, int expected, IBitmap result) {
		final TIntHashSet underlyingValues = new TIntHashSet(values.size());
		boolean canContainNull = false;
		for (final Object v : values) {
			if (v != null) {
				final int val = (Integer) v;
				if (this.inRange(val)) {
					underlyingValues.add(val);
				}
			} else {
				canContainNull = true;
			}
		}

		if (underlyingValues.isEmpty() && !canContainNull) {
			return;
		}
		int i = 0;
		if (expected == 0) {
			if (!canContainNull) {
				for (; i < limit; i++) {
					final int globalIndex = offset + i;
					final long v = version.readLong(i);
					if (v >= 0 && !deleted.get(globalIndex)) {
						final int index = localRow(i, rows);
						if (!this.isNull(index) && underlyingValues.contains(readInt(index))) {
							result.set(globalIndex);
						}
					}
				}
			} else {
				for (; i < limit; i++) {
					final int globalIndex = offset + i;
					final long v = version.readLong(i);
					if (v >= 0 && !deleted.get(globalIndex)) {
						final int index = localRow(i, rows);
						if (this.isNull(index) || underlyingValues.contains(readInt(index))) {
							result.set(globalIndex);
						}
					}
				}
			}
		} else {
			int currentSize = result.cardinality();
			if (!canContainNull) {
				for (; i < limit; i++) {
					final int globalIndex = offset + i;
					final long v = version.readLong(i);
					if (v >= 0 && !deleted.get(globalIndex)) {
						final int index = localRow(i, rows);
						if (!isNull(index) && underlyingValues.contains(readInt(index))) {
							result.set(globalIndex);
							if (++currentSize >= expected) {
								return;
							}
						}
					}
				}
			} else {
				for (; i < limit; i++) {
					final int globalIndex = offset + i;
					final long v = version.readLong(i);
					if (v >= 0 && !deleted.get(globalIndex)) {
						final int index = localRow(i, rows);
						if (this.isNull(index) || underlyingValues.contains(readInt(index))) {
							result.set(globalIndex);
							if (++currentSize >= expected) {
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Iterator-driven set search filtered only by the deleted bitmap, with deleted indexed by each
	 * global row id.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IIntIterator rows, IBitmap deleted, int offset, IRowMapping rowMapping, int expected, IBitmap result) {
		final TIntHashSet underlyingValues = new TIntHashSet(values.size());
		boolean canContainNull = false;
		for (final Object v : values) {
			if (v != null) {
				final int val = (Integer) v;
				if (this.inRange(val)) {
					underlyingValues.add(val);
				}
			} else {
				canContainNull = true;
			}
		}

		if (underlyingValues.isEmpty() && !canContainNull) {
			return;
		}
		final int size = getPhysicalSize(rowMapping);
		if (expected == 0) {
			if (!canContainNull) {
				int i;
				int rowId;
				while (rows.hasNext() && (i = rows.peek() - offset) < size) {
					final int index = localRow(i, rowMapping);
					rowId = rows.next();
					if (!deleted.get(rowId) && !this.isNull(index) && underlyingValues.contains(readInt(index))) {
						result.set(rowId);
					}
				}
			} else {
				int i;
				int rowId;
				while (rows.hasNext() && (i = rows.peek() -offset) < size) {
					final int index = localRow(i, rowMapping);
					rowId = rows.next();
					// The parentheses make the deleted check apply to both the null match and the
					// value match; without them a deleted null row would be set.
					if (!deleted.get(rowId) && (this.isNull(index) || underlyingValues.contains(readInt(index)))) {
						result.set(rowId);
					}
				}
			}
		} else {
			int currentSize = result.cardinality();
			if (!canContainNull) {
				int i;
				int rowId;
				while (rows.hasNext() && (i = rows.peek() -offset) < size) {
					final int index = localRow(i, rowMapping);
					rowId = rows.next();
					if (!deleted.get(rowId) && !isNull(index) && underlyingValues.contains(readInt(index))) {
						result.set(rowId);
						if (++currentSize >= expected) {
							return;
						}
					}
				}
			} else {
				int i;
				int rowId;
				while (rows.hasNext() && (i = rows.peek() -offset) < size) {
					final int index = localRow(i, rowMapping);
					rowId = rows.next();
					if (!deleted.get(rowId) && (this.isNull(index) || underlyingValues.contains(readInt(index)))) {
						result.set(rowId);
						if (++currentSize >= expected) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public IChunk<Integer> compress(final IRowMapping rowMapping, final int[] mapping, final int newCapacity, final IChunkFactory<Integer> chunkCreator) {
		// All compression logic, including null handling, is done by
		// ChunkCompressionUtil.compressChunkInteger.
		return ChunkCompressionUtil.compressChunkInteger(this, rowMapping, mapping, newCapacity, chunkCreator);
	}
	
	@Override
	public IChunk<Integer> compressAsNotNullable(final IRowMapping rowMapping, final int[] mapping, final int newCapacity, final IChunkFactory<Integer> chunkCreator) {
		// The comparison is by reference to the shared identity instance. In that case the
		// underlying value chunk is returned as is, so the null flags are dropped and null rows
		// expose their leftover ints.
		if (rowMapping == IdentityRowMapping.INSTANCE) {
			return this.underlying;
		} else {
			// Keeps the caller's allocator, transient flag and allocation settings, but its create
			// callback always calls allocateChunkInteger with false as the second argument instead
			// of the caller's own creation logic.
			final IChunkFactory<Integer> notNullableCreator = new ChunkFactory<>(chunkCreator.getChunkAllocator(), chunkCreator.isTransient(), chunkCreator.getAllocationSettings(), (allocator, settings, size) -> allocator.allocateChunkInteger(size, false));

			final IChunk<Integer> chunk = notNullableCreator.createChunk(newCapacity);
			// mapping holds (old, new) row pairs back to back, so mapping.length / 2 is the pair
			// count passed to transfer.
			Chunks.bind(this, chunk).transfer(mapping, mapping.length / 2);
			// The copied values are exposed through rowMapping by wrapping them in a SparseChunk
			// rather than returned bare.
			return new SparseChunk<Integer>(chunk, rowMapping);
		}
	}
	
	/**
	 * Java serialization writes a Serializer in place of this object, so the chunk's native memory
	 * is never handed to the default object stream.
	 */
	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}
	
	/**
	 * Carries a chunk through Java serialization; readResolve returns the chunk rebuilt by
	 * readExternal.
	 */
	private static class Serializer implements Externalizable {
		/**
		 * Set by the one-argument constructor before writing, and by readExternal after reading.
		 */
		DirectChunkIntegerNullable chunk;
		
		/** @see Externalizable */
		public Serializer() {}
		
		Serializer(DirectChunkIntegerNullable chunk) {
			super();
			this.chunk = chunk;
		}
		
		/**
		 * Deserialization yields the rebuilt DirectChunkIntegerNullable instead of this wrapper.
		 */
		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			DirectChunkIntegerNullable chunk = this.chunk;
			// Stream layout is the capacity, the null flags, then one int per non-null row in
			// index order. For capacity 3 with row 1 null that is 3, the flags, then the values of
			// rows 0 and 2.
			int length = chunk.capacity();
			out.writeInt(length);
			chunk.writeFlags(out);
			for (int i = 0; i < length; i++) {
				if(!chunk.isNull(i)) {
					out.writeInt(chunk.readInt(i));
				}
			}
			
		}
		
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			final int length = in.readInt();
			// The new chunk is allocated with the native memory allocator from Chunks.allocator(),
			// not the allocator of the chunk that was written.
			final DirectChunkIntegerNullable chunk = new DirectChunkIntegerNullable(length, Chunks.allocator().getNativeMemoryAllocator());
			// The flags must be read before any value, because the loop below uses isNull to know
			// which rows have an int in the stream; this order has to match writeExternal.
			chunk.readFlags(in);
			for (int i = 0; i < length; i++) {
				if(!chunk.isNull(i)) {
					// Reads exactly one int per non-null row, consuming the same count
					// writeExternal wrote, so the stream stays aligned.
					chunk.writeInt(i, in.readInt());
				}
			}
			this.chunk = chunk;
		}
	}
}
