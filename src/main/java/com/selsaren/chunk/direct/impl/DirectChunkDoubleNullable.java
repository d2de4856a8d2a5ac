/*
 * Stores a column of nullable doubles in native memory by pairing a DirectChunkDouble, which holds
 * the raw values, with null flags kept by the ADirectChunkNullable parent. Writes go through
 * writeDouble, which clears the null flag before storing. write(null) only sets the flag, so
 * readers must check isNull before trusting readDouble. The findRows methods scan rows, map each
 * to a local row through the IRowMapping, and set matching global row numbers in a result bitmap,
 * optionally limited by row versions, a deletion bitmap or a row iterator. Serialization
 * substitutes a Serializer that writes the length, the flags and only the non-null values.
 */
package com.selsaren.chunk.direct.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkNullable;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.chunk.impl.SparseChunk;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

import gnu.trove.set.hash.TDoubleHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

/**
 * {@link IChunkDouble} implementation that is nullable.
 * 
 */
public class DirectChunkDoubleNullable extends ADirectChunkNullable<Double> implements IChunkDouble, Serializable, IChunkNullable<Double> {

	private static final long serialVersionUID = -8491694791436131862L;

	/**
	 * Values live in a fresh DirectChunkDouble of the same size, which the parent keeps as
	 * underlying; the parent tracks null flags for the same positions.
	 */
	public DirectChunkDoubleNullable(int size, INativeMemoryAllocator nmem) {
		super(new DirectChunkDouble(size, nmem), size, nmem);
	}
	
	@Override
	public boolean isDead() {
		// Always false, whatever the chunk holds.
		return false;
	}

	@Override
	public Double read(int position) {
		// Boxes the stored value only when the flag says the position holds one, so a null
		// position yields null rather than the double left in the backing chunk.
		return this.isNull(position) ? null : this.readDouble(position);
	}

	@Override
	public double readDouble(int position) {
		// Reads the backing chunk directly without consulting the null flag, so callers must check
		// isNull first; every find method below does so before comparing.
		return this.underlying.readDouble(position);
	}

	@Override
	public void write(int position, Object value) {
		// Null only sets the flag and leaves the previous double in the backing chunk. Any
		// non-Double object makes the cast throw ClassCastException, so an Integer is rejected
		// rather than widened.
		if(value == null) {
			this.markNull(position);
		} else {
			double val = (Double) value;
			this.writeDouble(position, val);
		}
	}

	@Override
	public void writeInt(int position, int value) {
		// Widens to double; every int fits exactly.
		this.writeDouble(position, value);
	}
	
	@Override
	public void writeLong(int position, long value) {
		// Longs beyond 53 significant bits lose precision when widened; for example,
		// 9007199254740993 is stored as 9007199254740992.
		this.writeDouble(position, value);
	}
	
	@Override
	public void writeFloat(int position, float value) {
		// Float to double widening is exact.
		this.writeDouble(position, value);
	}

	@Override
	public void writeDouble(int position, double value) {
		// Clears the null flag before storing the value. Every typed write path here (int, long,
		// float, add, fill, cell) ends in this method, so each leaves the position non-null.
		this.markNotNull(position);
		this.underlying.writeDouble(position, value);
	}

	@Override
	public void addDouble(int position, double addedValue) {
		// A null position acts as having no prior value. Adding 2.5 to a null position stores 2.5,
		// while adding 2.5 to 1.0 stores 3.5, and either way the position ends non-null.
		if(this.isNull(position)) {
			this.writeDouble(position, addedValue);
		} else {
			this.writeDouble(position, this.readDouble(position) + addedValue);
		}
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// rowsMapping holds numRows (from, to) pairs side by side, so it needs at least 2 *
		// numRows entries. For {4, 0, 7, 1} and numRows 2, row 4 goes to destination row 0 and row
		// 7 goes to row 1.
		int j = 0;
		for(int i = 0; i < numRows; i++) {
			int from = rowsMapping[j++];
			int to = rowsMapping[j++];
			// A null is passed on as a null object write, so the destination does not receive the
			// stale double from the backing chunk.
			if(this.isNull(from)) {
				destination.write(to, destinationColumn, null);
			} else {
				destination.writeDouble(to, destinationColumn, this.readDouble(from));
			}
		}
	}

	@Override
	public void copyInto(final int position, final IWritableCell cell) {
		// A null position is written to the cell as null, so the cell never receives the leftover
		// double.
		if (this.isNull(position)) {
			cell.writeNull();
		} else {
			cell.writeDouble(this.readDouble(position));
		}
	}

	@Override
	public void writeFromCell(int position, IReadableCell cell) {
		// A null cell goes through write(position, null), so only the flag changes.
		if(cell.isNull()) {
			this.write(position, null);
		} else {
			this.writeDouble(position, cell.readDouble());
		}
	}

	@Override
	public void fill(double value) {
		// Writes every position below capacity, which also marks all of them non-null.
		int capacity = this.capacity();
		for (int i = 0; i < capacity; i++) {
			this.writeDouble(i, value);
		}
	}

	@Override
	public boolean equals(int position, final double value) {
		// Uses plain == comparison, so NaN never equals anything, including a stored NaN, and 0.0
		// matches -0.0. It ignores the null flag, which is why the find methods test isNull first.
		return value == this.readDouble(position);
	}
	
	/**
	 * Scans chunk rows 0 to chunkLimit - 1. It sets chunkBase + chunkRow in result for each
	 * visible row whose value equals value, or whose flag is null when value is null. Visibility
	 * comes from comparing each row's version with epoch.
	 */
	@Override
	public void findRowsEqualTo(
			final Object value,
			final long epoch,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {

		final double match;
		
		int chunkRow = 0;
		// A row is visible when its version is non-negative, or when it is negative and ~version
		// exceeds epoch, because ~ reverses order. With epoch 5, negEpoch is -6: version -10 (that
		// is ~9) passes because -6 > -10, while version -3 (~2) is skipped.
		final long negEpoch = ~epoch;
		
		// A limit of 0 means no cap. Otherwise the cap also counts bits already in result, so with
		// 3 bits set and limit 5 the scan stops after 2 new matches.
		if(limit == 0) {
			if(value != null) {
				// The cast happens once, before the loop, so a non-Double value throws before any
				// row is read.
				match = (Double) value;
				for(; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					if(rowVersion >= 0 || negEpoch > rowVersion) {
						// Versions are read at the chunk row, but values are read at the row that
						// localRow derives from the chunk row and the mapping.
						final int localRow = this.localRow(chunkRow, mapping);
						// The null check comes first because readDouble ignores the flag.
						if(!this.isNull(localRow) && this.equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				// In a null search a row matches on its flag alone, and no value is read.
				for(; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					if(rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = this.localRow(chunkRow, mapping);
						if(this.isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if(value != null) {
				match = (Double) value;
				for(; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					if(rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = this.localRow(chunkRow, mapping);
						if(!this.isNull(localRow) && this.equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							// The pre-increment counts this match before comparing, so the method
							// returns as soon as result holds limit bits.
							if(++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for(; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					if(rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = this.localRow(chunkRow, mapping);
						if(this.isNull(localRow)) {
							result.set(chunkBase + chunkRow);
							if(++resultSize >= limit) {
								return;
							}
						}							
					}
				}
			}
		}
	}
	
	/**
	 * Runs the same search with no version check, so every chunk row below chunkLimit is
	 * considered.
	 */
	@Override
	public void findRowsEqualTo(
			final Object value,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		
		final double match;
		
		int chunkRow = 0;
		
		if(limit == 0) {
			if(value != null) {
				match = (Double) value;
				for(; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = this.localRow(chunkRow, mapping);
					if(!this.isNull(localRow) && this.equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			} else {
				for(; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = this.localRow(chunkRow, mapping);
					if(this.isNull(localRow)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			// As in the versioned variant, bits already in result count toward limit.
			int resultSize = result.cardinality();
			if(value != null) {
				match = (Double) value;
				for(; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = this.localRow(chunkRow, mapping);
					if(!this.isNull(localRow) && this.equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						if(++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				for(; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = this.localRow(chunkRow, mapping);
					if(this.isNull(localRow)) {
						result.set(chunkBase + chunkRow);
						if(++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Visits only the global rows the filter yields. It turns each into a chunk row by subtracting
	 * chunkBase and sets the global row itself in result.
	 */
	@Override
	public void findRowsEqualTo(
			final Object value,
			final IIntIterator filter,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// The scan ends at the first filter row whose chunk row reaches this size. With chunkBase
		// 1000, size 500 and filter rows 1003, 1499, 1500, chunk rows 3 and 499 are checked, and
		// 1500 gives 500, which stops the loop.
		final int capacity = this.getPhysicalSize(mapping);
		
		final double match;
		
		if(limit == 0) {
			if(value != null) {
				int chunkRow; 
				match = (Double) value;
				// peek tests the row without consuming it, so the row that stops the loop stays in
				// the iterator; next then consumes a row that is inside the chunk and returns it
				// as the global index.
				while(filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if(!this.isNull(localRow) && this.equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			} else {
				int chunkRow; 
				while(filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if(this.isNull(localRow)) {
						result.set(globalRow);
					}
				}
			} 
		} else {
			// When the cap is reached early, the rest of this chunk's filter rows are left
			// unconsumed.
			int resultSize = result.cardinality();
			if(value != null) {
				int chunkRow; 
				match = (Double) value;
				while(filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if(!this.isNull(localRow) && this.equals(localRow, match)) {
						result.set(globalRow);
						if(++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				int chunkRow; 
				while(filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if(this.isNull(localRow)) {
						result.set(globalRow);
						if(++resultSize >= limit) {
							return;
						}
					}
				}
			} 
		}
	}
	
	/**
	 * Matches visible rows whose value is in values, or whose flag is null when values contains
	 * null. It uses the same epoch visibility rule as findRowsEqualTo.
	 */
	@Override
	public void findRowsInSet(
			final Set<Object> values,
			final long epoch,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {

		// Non-null values are unboxed into a primitive set, so each row test is a double lookup
		// without boxing, and duplicates collapse. Values for which inRange is false are never
		// added and so never match.
		final TDoubleHashSet match = new TDoubleHashSet(values.size());

		boolean containsNull = false;

		for (final Object value : values) {
			if (value != null) {
				final double val = (Double) value;
				if(this.inRange(val)) {
					match.add(val);
				}
			} else {
				// A null in values is tracked as a flag, because the primitive set holds only
				// doubles.
				containsNull = true;
			}
		}

		// When nothing is left to match, for example when values holds only out-of-range numbers,
		// no row can qualify and the scan is skipped.
		if(match.isEmpty() && !containsNull) { return; }

		int chunkRow = 0;
		final long negEpoch = ~epoch;

		if (limit == 0) {
			// The loop is chosen once by containsNull, which keeps that test out of the per-row
			// work.
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && match.contains(this.readDouble(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = this.localRow(chunkRow, mapping);
						// Short-circuit order matters here: a null row is accepted without reading
						// its backing value.
						if (this.isNull(localRow) || match.contains(this.readDouble(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			// The cap counts existing bits in result, as in findRowsEqualTo.
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && match.contains(this.readDouble(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(this.readDouble(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs the same set search with no version check.
	 */
	@Override
	public void findRowsInSet(
			final Set<Object> values,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {

		final TDoubleHashSet match = new TDoubleHashSet(values.size());

		boolean containsNull = false;

		for (final Object value : values) {
			if (value != null) {
				final double val = (Double) value;
				if(this.inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}

		if(match.isEmpty() && !containsNull) { return; }

		int chunkRow = 0;

		if (limit == 0) {
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = this.localRow(chunkRow, mapping);
					// Without a null in values, null rows are excluded before their stale value is
					// looked up.
					if(!this.isNull(localRow) && match.contains(this.readDouble(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = this.localRow(chunkRow, mapping);
					if (this.isNull(localRow) || match.contains(this.readDouble(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = this.localRow(chunkRow, mapping);
					if (!this.isNull(localRow) && match.contains(this.readDouble(localRow))) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = this.localRow(chunkRow, mapping);
					if (this.isNull(localRow) || match.contains(this.readDouble(localRow))) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs the set search over filter rows and stops at the first one past this chunk's size, as
	 * in the filter variant of findRowsEqualTo.
	 */
	@Override
	public void findRowsInSet(
			final Set<Object> values,
			final IIntIterator filter,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {

		final TDoubleHashSet match = new TDoubleHashSet(values.size());

		boolean containsNull = false;

		for (final Object value : values) {
			if (value != null) {
				final double val = (Double) value;
				if(this.inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}

		if(match.isEmpty() && !containsNull) { return; }

		// The size is computed after the early return, so a search with nothing to match leaves
		// the filter untouched.
		final int capacity = this.getPhysicalSize(mapping);

		if (limit == 0) {
			if (!containsNull) {
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if(!this.isNull(localRow) && match.contains(this.readDouble(localRow))) {
						result.set(globalRow);
					}
				}
			} else {
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if(this.isNull(localRow) || match.contains(this.readDouble(localRow))) {
						result.set(globalRow);
					}
				} 
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if(!this.isNull(localRow) && match.contains(this.readDouble(localRow))) {
						result.set(globalRow);
						if(++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if(this.isNull(localRow) || match.contains(this.readDouble(localRow))) {
						result.set(globalRow);
						if(++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Considers only rows whose version is non-negative. Unlike the epoch variants, a negative
	 * version is always skipped here.
	 */
	@Override
	public void findRowsInTransactionEqualTo(
			final Object value,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {

		final double match;
		
		int chunkRow = 0;
		if(limit == 0) {
			if(value != null) {
				match = (Double) value;
				for(; chunkRow < chunkLimit; chunkRow++) {
					if(version.readLong(chunkRow) >= 0) {
						final int localRow = this.localRow(chunkRow, mapping);
						if(!this.isNull(localRow) && this.equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for(; chunkRow < chunkLimit; chunkRow++) {
					if(version.readLong(chunkRow) >= 0) {
						final int localRow = this.localRow(chunkRow, mapping);
						if(this.isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} 
		} else {
			// As elsewhere, bits already in result count toward limit.
			int resultSize = result.cardinality();
			if(value != null) {
				match = (Double) value;
				for(; chunkRow < chunkLimit; chunkRow++) {
					if(version.readLong(chunkRow) >= 0) {
						final int localRow = this.localRow(chunkRow, mapping);
						if(!this.isNull(localRow) && this.equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							if(++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for(; chunkRow < chunkLimit; chunkRow++) {
					if(version.readLong(chunkRow) >= 0) {
						final int localRow = this.localRow(chunkRow, mapping);
						if(this.isNull(localRow)) {
							result.set(chunkBase + chunkRow);
							if(++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Adds a deletion bitmap keyed by global row. A row qualifies only if its version is
	 * non-negative and its global row is not set in deletions.
	 */
	@Override
	public void findRowsInTransactionEqualTo(
			final Object value,
			final IChunkLong version,
			final IBitmap deletions,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {

		final double match;

		int chunkRow = 0;
		if(limit == 0) {
			if(value != null) {
				match = (Double) value;
				for(; chunkRow < chunkLimit; chunkRow++) {
					// The global row is computed first because deletions is looked up, and result
					// is set, by global row.
					final int globalRow = chunkBase + chunkRow;
					if(version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = this.localRow(chunkRow, mapping);
						if(!this.isNull(localRow) && this.equals(localRow, match)) {
							result.set(globalRow);
						}
					}
				}
			} else {
				for(; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					if(version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = this.localRow(chunkRow, mapping);
						if(this.isNull(localRow)) {
							result.set(globalRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if(value != null) {
				match = (Double) value;
				for(; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					if(version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = this.localRow(chunkRow, mapping);
						if(!this.isNull(localRow) && this.equals(localRow, match)) {
							result.set(globalRow);
							if(++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for(; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					if(version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = this.localRow(chunkRow, mapping);
						if(this.isNull(localRow)) {
							result.set(globalRow);
							if(++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs the transaction search over filter rows with no version check; only the deletions
	 * bitmap is tested, and it is tested before the value.
	 */
	@Override
	public void findRowsInTransactionEqualTo(
			final Object value,
			final IIntIterator filter,
			final IBitmap deletions,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {

		final int capacity = this.getPhysicalSize(mapping);

		final double match;

		if(limit == 0) {
			if(value != null) {
				int chunkRow;
				match = (Double) value;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					// The deletions test runs first, so a deleted row is rejected without its flag
					// or value being read.
					if (!deletions.get(globalRow) && !this.isNull(localRow) && this.equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			} else {
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!deletions.get(globalRow) && this.isNull(localRow)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if(value != null) {
				int chunkRow;
				match = (Double) value;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!deletions.get(globalRow) && !this.isNull(localRow) && this.equals(localRow, match)) {
						result.set(globalRow);
						if(++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!deletions.get(globalRow) && this.isNull(localRow)) {
						result.set(globalRow);
						if(++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs the set search over rows with non-negative versions only; a null in values matches null
	 * rows, as in findRowsInSet.
	 */
	@Override
	public void findRowsInTransactionInSet(
			final Set<Object> values,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {

		final TDoubleHashSet match = new TDoubleHashSet(values.size());

		boolean containsNull = false;

		for (final Object value : values) {
			if (value != null) {
				final double val = (Double) value;
				if(this.inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}

		// An empty match set with no null skips the scan, so version is not read at all.
		if(match.isEmpty() && !containsNull) { return; }

		int chunkRow = 0;
		if(limit == 0) {
			if(!containsNull) {
				for(; chunkRow < chunkLimit; chunkRow++) {
					if(version.readLong(chunkRow) >= 0) {
						final int localRow = this.localRow(chunkRow, mapping);
						if(!this.isNull(localRow) && match.contains(this.readDouble(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for(; chunkRow < chunkLimit; chunkRow++) {
					if(version.readLong(chunkRow) >= 0) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(this.readDouble(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if(!containsNull) {
				for(; chunkRow < chunkLimit; chunkRow++) {
					if(version.readLong(chunkRow) >= 0) {
						final int localRow = this.localRow(chunkRow, mapping);
						if(!this.isNull(localRow) && match.contains(this.readDouble(localRow))) {
							result.set(chunkBase + chunkRow);
							if(++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for(; chunkRow < chunkLimit; chunkRow++) {
					if(version.readLong(chunkRow) >= 0) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(this.readDouble(localRow))) {
							result.set(chunkBase + chunkRow);
							if(++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs the set search with both the non-negative version rule and the deletions bitmap.
	 */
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

		final TDoubleHashSet match = new TDoubleHashSet(values.size());

		boolean containsNull = false;

		for (final Object value : values) {
			if (value != null) {
				final double val = (Double) value;
				if(this.inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}

		if(match.isEmpty() && !containsNull) { return; }

		int chunkRow = 0;
		if(limit == 0) {
			if(!containsNull) {
				for(; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					if(version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = this.localRow(chunkRow, mapping);
						if(!this.isNull(localRow) && match.contains(this.readDouble(localRow))) {
							result.set(globalRow);
						}
					}
				}
			} else {
				for(; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					if(version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(this.readDouble(localRow))) {
							result.set(globalRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if(!containsNull) {
				for(; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					if(version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = this.localRow(chunkRow, mapping);
						if(!this.isNull(localRow) && match.contains(this.readDouble(localRow))) {
							result.set(globalRow);
							if(++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for(; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					if(version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(this.readDouble(localRow))) {
							result.set(globalRow);
							if(++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs the set search over filter rows, checking deletions and the value but not versions.
	 */
	@Override
	public void findRowsInTransactionInSet(
			final Set<Object> values,
			final IIntIterator filter,
			final IBitmap deletions,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {

		final TDoubleHashSet match = new TDoubleHashSet(values.size());

		boolean containsNull = false;

		for (final Object value : values) {
			if (value != null) {
				final double val = (Double) value;
				if(this.inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}

		if(match.isEmpty() && !containsNull) { return; }

		final int capacity = this.getPhysicalSize(mapping);

		if(limit == 0) {
			if(!containsNull) {
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!deletions.get(globalRow) && !this.isNull(localRow) && match.contains(this.readDouble(localRow))) {
						result.set(globalRow);
					}
				}
			} else {
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					// The parentheses make the deletion test apply to both the null branch and the
					// value branch.
					if (!deletions.get(globalRow) && (this.isNull(localRow) || match.contains(this.readDouble(localRow)))) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if(!containsNull) {
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!deletions.get(globalRow) && !this.isNull(localRow) && match.contains(this.readDouble(localRow))) {
						result.set(globalRow);
						if(++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!deletions.get(globalRow) && (this.isNull(localRow) || match.contains(this.readDouble(localRow)))) {
						result.set(globalRow);
						if(++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Delegates entirely to ChunkCompressionUtil.compressChunkDouble, passing this chunk as the
	 * source.
	 */
	@Override
	public IChunk<Double> compress(IRowMapping mapping, int[] arrayMapping, int newChunkSize, IChunkFactory<Double> defaultChunkCreator) {
		return ChunkCompressionUtil.compressChunkDouble(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	public IChunk<Double> compressAsNotNullable(IRowMapping mapping, int[] arrayMapping, int newChunkSize, IChunkFactory<Double> defaultChunkCreator) {
		// With the identity mapping, the backing DirectChunkDouble itself is returned rather than
		// a copy. Its storage is then shared with this chunk, and the null flags are not carried
		// along.
		if(mapping == IdentityRowMapping.INSTANCE) { return this.underlying; }
		// The new factory reuses the given creator's allocator, transient flag and allocation
		// settings, but builds each chunk through allocateChunkDouble(size, false).
		final IChunkFactory<Double> nonNullableFactory = new ChunkFactory<Double>(defaultChunkCreator.getChunkAllocator(), defaultChunkCreator.isTransient(), defaultChunkCreator.getAllocationSettings(), (allocator, settings, size) -> allocator.allocateChunkDouble(size, false));
		final IChunk<Double> compressed = nonNullableFactory.createChunk(newChunkSize);
		// arrayMapping is read as (from, to) pairs, as in transfer, so its length / 2 gives the
		// number of rows copied; the compacted chunk is then wrapped with the original mapping.
		Chunks.bind(this, compressed).transfer(arrayMapping, arrayMapping.length / 2);
		return new SparseChunk<>(compressed, mapping);
	}

	/**
	 * Java serialization calls this to substitute a Serializer, so the native-memory chunk is
	 * written through writeExternal instead of by default field serialization.
	 */
	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	/**
	 * The serialized form is an int length, then the null flags from writeFlags, then one double
	 * for each non-null position in ascending order. Null positions take no value bytes.
	 */
	private static class Serializer implements Externalizable {

		/**
		 * Set by the constructor when writing, and by readExternal when reading.
		 */
		DirectChunkDoubleNullable chunk;
		
		/**
		 * Externalizable deserialization needs a public no-arg constructor to create the instance
		 * before readExternal runs.
		 */
		public Serializer() {
		}
		
		Serializer(DirectChunkDoubleNullable chunk) {
			this.chunk = chunk;
		}
		
		/**
		 * After readExternal rebuilds the chunk, this replaces the Serializer with it, so callers
		 * receive a DirectChunkDoubleNullable.
		 */
		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			final DirectChunkDoubleNullable chunk = this.chunk;
			final int length = chunk.capacity();
			out.writeInt(length);
			// Flags are written before values because the reader needs them to know which
			// positions have a double in the stream.
			chunk.writeFlags(out);
			for(int i = 0; i < length; i++) {
				if(!chunk.isNull(i)) {
					out.writeDouble(chunk.readDouble(i));
				}
			}
		}
		
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			final int length = in.readInt();
			// The rebuilt chunk takes memory from the allocator that Chunks supplies, not from
			// whatever allocator the written chunk used.
			final DirectChunkDoubleNullable chunk = new DirectChunkDoubleNullable(length, Chunks.allocator().getNativeMemoryAllocator());
			// readFlags must run before the loop, because isNull decides which positions consume a
			// double. The order must match writeExternal exactly, or values would land in the
			// wrong positions.
			chunk.readFlags(in);
			for(int i = 0; i < length; i++) {
				if(!chunk.isNull(i)) {
					// writeDouble also clears the flag, but readFlags has already marked this
					// position non-null, so the flags stay as read.
					chunk.writeDouble(i, in.readDouble());
				}
			}
			this.chunk = chunk;
		}
	}
}
