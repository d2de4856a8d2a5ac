/*
 * Stores a column of nullable floats in native memory by pairing a plain float chunk, held in
 * underlying, with per-row null flags kept by the parent class. Every value write clears that
 * row's null flag and then stores the float, while a null write only calls markNull and never
 * touches the underlying chunk, so readers check isNull before trusting a float. The findRows
 * methods walk rows, read the null flag and float at localRow(chunkRow, mapping), and set matching
 * global row numbers in a result bitmap. Each can also filter by version, a deletions bitmap, an
 * iterator of candidate rows and a result-size limit. Serialization goes through a nested
 * Externalizable proxy that writes the length, the null flags and only the non-null floats.
 */
package com.selsaren.chunk.direct.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkFloat;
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

import gnu.trove.set.hash.TFloatHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

/**
 * This class is an implementation of {@link IChunkFloat} that uses direct memory to store data and
 * is nullable.
 */
public class DirectChunkFloatNullable
		extends ADirectChunkNullable<Float>
		implements IChunkFloat, Serializable, IChunkNullable<Float> {

	/**
	 * Required by Serializable; the stream itself holds a Serializer, because writeReplace puts
	 * one in place of this chunk.
	 */
	private static final long serialVersionUID = -8491694791436131862L;

	/**
	 * Hands the parent a new non-nullable DirectChunkFloat of the same size, which holds the float
	 * values; the parent keeps the null flags.
	 */
	public DirectChunkFloatNullable(int size, INativeMemoryAllocator allocator) {
		super(new DirectChunkFloat(size, allocator), size, allocator);
	}

	/**
	 * Reports the chunk as never dead, whatever it contains.
	 */
	@Override
	public boolean isDead() {
		return false;
	}

	/**
	 * Returns null for a row flagged null, otherwise the boxed float; unlike readFloat, this
	 * checks the null flag.
	 */
	@Override
	public Float read(int position) {
		return isNull(position) ? null : readFloat(position);
	}

	/**
	 * Reads the raw float from the underlying chunk without checking the null flag, so on a null
	 * row it returns whatever sits in that slot; the search methods below call isNull first for
	 * that reason.
	 */
	@Override
	public float readFloat(int position) {
		return underlying.readFloat(position);
	}

	/**
	 * Widens the raw float to double; like readFloat it ignores the null flag.
	 */
	@Override
	public double readDouble(int position) {
		return readFloat(position);
	}

	/**
	 * A null value only marks the row null; anything else must be a Float, since the cast throws
	 * ClassCastException for other boxed types such as Double or Integer.
	 */
	@Override
	public void write(int position, Object value) {
		if (value == null) {
			markNull(position);
		} else {
			writeFloat(position, (Float) value);
		}
	}

	/**
	 * Goes through int-to-float widening, which rounds above 2^24: 16777217 is stored as 16777216.
	 */
	@Override
	public void writeInt(int position, int value) {
		writeFloat(position, value);
	}

	/**
	 * Same widening for long, with the same rounding for large magnitudes; like writeInt it goes
	 * through writeFloat, so the null flag is cleared.
	 */
	@Override
	public void writeLong(int position, long value) {
		writeFloat(position, value);
	}

	/**
	 * Clearing the flag here is what makes every value write, including those from writeInt,
	 * writeLong, fill and addFloat, turn a null row into a non-null one.
	 */
	@Override
	public void writeFloat(int position, float value) {
		markNotNull(position);
		underlying.writeFloat(position, value);
	}

	/**
	 * Treats a null row as zero: adding 2.5 to a null row stores 2.5, while adding 2.5 to a row
	 * holding 1.0 stores 3.5. The null check keeps a stale float under a null row from being added
	 * to.
	 */
	@Override
	public void addFloat(int position, float addedValue) {
		if (isNull(position)) {
			writeFloat(position, addedValue);
		} else {
			writeFloat(position, readFloat(position) + addedValue);
		}
	}

	/**
	 * rowsMapping holds interleaved source and destination rows, so j advances by two per row and
	 * numRows counts pairs, not entries. With {3, 0, 7, 1} and numRows 2, row 3 goes to
	 * destination row 0 and row 7 to row 1. The array must hold at least 2 * numRows entries.
	 */
	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];

			// We need to explicitly check that we are copying a null value to keep the semantic that
			// null values are copied as null
			if (isNull(from)) {
				destination.write(to, destinationColumn, null);
			} else {
				destination.writeFloat(to, destinationColumn, readFloat(from));
			}
		}
	}

	/**
	 * A null row becomes a null cell rather than the stale slot value.
	 */
	@Override
	public void copyInto(int position, IWritableCell cell) {
		if (isNull(position)) {
			cell.writeNull();
		} else {
			cell.writeFloat(readFloat(position));
		}
	}

	/**
	 * A null cell goes through write(position, null), which marks the row null; any other cell is
	 * read as a float and clears the flag.
	 */
	@Override
	public void writeFromCell(int position, IReadableCell cell) {
		if (cell.isNull()) {
			write(position, null);
		} else {
			writeFloat(position, cell.readFloat());
		}
	}

	/**
	 * Writes every position below capacity, so all null flags are cleared along with the values
	 * being set.
	 */
	@Override
	public void fill(float value) {
		for (int i = 0, capacity = capacity(); i < capacity; i++) {
			writeFloat(i, value);
		}
	}

	/**
	 * Compares with == and ignores the null flag, so NaN never matches and 0.0f matches -0.0f; the
	 * search methods call isNull before this so that null rows are kept out.
	 */
	@Override
	public boolean equals(int position, float value) {
		return value == readFloat(position);
	}

	/**
	 * Scans chunk rows 0 to chunkLimit - 1 and sets chunkBase + chunkRow for each visible row that
	 * equals value, or, when value is null, for each null row. The four loops split on whether
	 * limit is zero and whether value is null, so neither condition is tested inside a loop.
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
		// A row is visible when its version is non-negative or below ~epoch. With epoch 5, ~epoch
		// is -6, so version -7 is kept while -6 and -3 are skipped, and any version of 0 or more
		// is kept.
		final long negEpoch = ~epoch;
		int chunkRow = 0;
		if (limit == 0) {
			// We do not need to check limits, as limit is 0
			if (value != null) {
				// Unboxing cast: value must be a Float or the cast throws ClassCastException.
				final float match = (float) value;
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						// The flag and the float are read at the mapped local row, while result
						// receives chunkBase + chunkRow, the unmapped row number.
						final int localRow = localRow(chunkRow, mapping);
						// isNull is tested first because a null row's slot may still hold a float
						// equal to match.
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				// Filter for null values
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else { // Check for limits
			// Counting starts from the bitmap's current cardinality, so bits already set count
			// toward limit. With limit 10 and 8 bits already set, at most two more rows are added
			// before the method returns.
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = (float) value;
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				// Filter for null values
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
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
	 * Same search with no version test: every row below chunkLimit is considered.
	 */
	@Override
	public void findRowsEqualTo(
			final Object value,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		int chunkRow = 0;
		if (limit == 0) {
			// We do not need to check limits, as limit is 0
			if (value != null) {
				final float match = (float) value;
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			} else {
				// Filter for null values
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else { // Check for limits
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = (float) value;
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				// Filter for null values
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow)) {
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
	 * Visits only the global rows supplied by filter, turning each into a chunk row by subtracting
	 * chunkBase, and stops once that chunk row reaches getPhysicalSize(mapping).
	 */
	@Override
	public void findRowsEqualTo(
			final Object value,
			final IIntIterator filter,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
		int globalRow;
		int localRow;
		if (limit == 0) {
			// We do not need to check limits, as limit is 0
			if (value != null) {
				final float match = (float) value;
				// peek is checked before next, so a row beyond this chunk stays unconsumed in the
				// iterator for the next chunk; a matching row is set in result by its global
				// number.
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			} else {
				// Filter for null values
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (isNull(localRow)) {
						result.set(globalRow);
					}
				}
			}
		} else { // Check for limits
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = (float) value;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				// Filter for null values
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (isNull(localRow)) {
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
	 * Matches rows whose value is in values; a null entry in values also matches null rows.
	 * Version visibility and limit work as in the epoch variant of findRowsEqualTo.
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
		// Compute the set and if we should filter nulls
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				// Each non-null entry must be a Float, or the unboxing cast throws
				// ClassCastException.
				final float val = (float) value;
				// Entries rejected by inRange are left out of the set and so can never match a
				// row.
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		// Nothing can match, for example when values is empty or holds only out-of-range floats,
		// so the scan is skipped and result is left unchanged.
		if (match.isEmpty() && !containsNull) {
			return;
		}

		final long negEpoch = ~epoch;
		int chunkRow = 0;
		if (limit == 0) {
			// We do not need to check limits, as limit is 0
			if (!containsNull) {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						// The !isNull guard keeps a stale float under a null row from matching
						// when nulls were not asked for.
						if (!isNull(localRow) && match.contains(readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				// Filter for null values
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						// isNull is tested first, so a null row matches without its slot being
						// read, and a non-null row matches only if its float is in the set.
						if (isNull(localRow) || match.contains(readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else { // Check for limits
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				// Filter for null values
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readFloat(localRow))) {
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
	 * Set search with no version test; rows 0 to chunkLimit - 1 are all considered.
	 */
	@Override
	public void findRowsInSet(
			final Set<Object> values,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// Compute the set and if we should filter nulls
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = (float) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}

		int chunkRow = 0;
		if (limit == 0) {
			// We do not need to check limits, as limit is 0
			if (!containsNull) {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && match.contains(readFloat(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			} else {
				// Filter for null values
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow) || match.contains(readFloat(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else { // Check for limits
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && match.contains(readFloat(localRow))) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				// Filter for null values
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow) || match.contains(readFloat(localRow))) {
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
	 * Set search over the rows given by filter. It uses the same peek-then-next bound on the
	 * physical size as the filtered findRowsEqualTo.
	 */
	@Override
	public void findRowsInSet(
			final Set<Object> values,
			final IIntIterator filter,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// Compute the set and if we should filter nulls
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = (float) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}
		int chunkRow;
		int globalRow;
		int localRow;
		final int capacity = getPhysicalSize(mapping);
		if (limit == 0) {
			// We do not need to check limits, as limit is 0
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!isNull(localRow) && match.contains(readFloat(localRow))) {
						result.set(globalRow);
					}
				}
			} else {
				// Filter for null values
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (isNull(localRow) || match.contains(readFloat(localRow))) {
						result.set(globalRow);
					}
				}
			}
		} else { // Check for limits
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!isNull(localRow) && match.contains(readFloat(localRow))) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				// Filter for null values
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (isNull(localRow) || match.contains(readFloat(localRow))) {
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
	 * Like the epoch search but with a narrower rule: only rows whose version is zero or more are
	 * considered, and no negative version is ever kept.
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
		int chunkRow = 0;
		if (limit == 0) {
			// We do not need to check limits, as limit is 0
			if (value != null) {
				final float match = (float) value;
				for (; chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				// Filter for null values
				for (; chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else { // Check for limits
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = (float) value;
				for (; chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				// Filter for null values
				for (; chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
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
	 * Adds a deletions bitmap indexed by global row: a row set there is skipped even if its
	 * version is non-negative.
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
		int chunkRow = 0;
		if (limit == 0) {
			// We do not need to check limits, as limit is 0
			if (value != null) {
				final float match = (float) value;
				int globalRow;
				for (; chunkRow < chunkLimit; ++chunkRow) {
					globalRow = chunkBase + chunkRow;
					// deletions is read with the global row chunkBase + chunkRow, while the
					// version is read with the chunk row.
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);
						}
					}
				}
			} else {
				int globalRow;
				// Filter for null values
				for (; chunkRow < chunkLimit; ++chunkRow) {
					globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(globalRow);
						}
					}
				}
			}
		} else { // Check for limits
			int resultSize = result.cardinality();
			int globalRow;
			if (value != null) {
				final float match = (float) value;
				for (; chunkRow < chunkLimit; ++chunkRow) {
					globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				// Filter for null values
				for (; chunkRow < chunkLimit; ++chunkRow) {
					globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(globalRow);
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
	 * Rows come from filter and are skipped when set in deletions; this overload takes no version
	 * chunk, so it makes no version test.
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
		int chunkRow;
		int localRow;
		int globalRow;
		final int capacity = getPhysicalSize(mapping);
		if (limit == 0) {
			// We do not need to check limits, as limit is 0
			if (value != null) {
				final float match = (float) value;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					// The deletions test uses the global row returned by next, while the value
					// test uses the mapped local row.
					if (!deletions.get(globalRow) && !isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			} else {
				// Filter for null values
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && isNull(localRow)) {
						result.set(globalRow);
					}
				}
			}
		} else { // Check for limits
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = (float) value;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && !isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				// Filter for null values
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && isNull(localRow)) {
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
	 * Set search limited to rows with a non-negative version, as in findRowsInTransactionEqualTo.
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
		// Compute the set and if we should filter nulls
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = (float) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}

		int chunkRow = 0;
		if (limit == 0) {
			// We do not need to check limits, as limit is 0
			if (!containsNull) {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				// Filter for null values
				for (; chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else { // Check for limits
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				// Filter for null values
				for (; chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readFloat(localRow))) {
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
	 * Set search that applies both the non-negative version test and the deletions bitmap.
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
		// Compute the set and if we should filter nulls
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = (float) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}

		int chunkRow = 0;
		int globalRow;
		if (limit == 0) {
			// We do not need to check limits, as limit is 0
			if (!containsNull) {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readFloat(localRow))) {
							result.set(globalRow);
						}
					}
				}
			} else {
				// Filter for null values
				for (; chunkRow < chunkLimit; ++chunkRow) {
					globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readFloat(localRow))) {
							result.set(globalRow);
						}
					}
				}
			}
		} else { // Check for limits
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readFloat(localRow))) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				// Filter for null values
				for (; chunkRow < chunkLimit; ++chunkRow) {
					globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readFloat(localRow))) {
							result.set(globalRow);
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
	 * Set search over the rows from filter; rows set in deletions are skipped, and no version test
	 * is made.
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
		// Compute the set and if we should filter nulls
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = (float) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}

		int chunkRow;
		int globalRow;
		int localRow;
		final int capacity = getPhysicalSize(mapping);
		if (limit == 0) {
			// We do not need to check limits, as limit is 0
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && !isNull(localRow) && match.contains(readFloat(localRow))) {
						result.set(globalRow);
					}
				}
			} else {
				// Filter for null values
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					// The parentheses make deletions apply to both branches, so a deleted row is
					// skipped even when it is null.
					if (!deletions.get(globalRow) && (isNull(localRow) || match.contains(readFloat(localRow)))) {
						result.set(globalRow);
					}
				}
			}
		} else { // Check for limits
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && !isNull(localRow) && match.contains(readFloat(localRow))) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				// Filter for null values
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && (isNull(localRow) || match.contains(readFloat(localRow)))) {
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
	 * Delegates to the shared float compression helper, passing this chunk as the source.
	 */
	@Override
	public IChunk<Float> compress(
			IRowMapping mapping,
			int[] arrayMapping,
			int newChunkSize,
			IChunkFactory<Float> defaultChunkCreator) {
		return ChunkCompressionUtil.compressChunkFloat(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	/**
	 * Produces a chunk with no null flags. With the identity mapping, the underlying float chunk
	 * itself is returned, so null rows read as whatever their slots hold. Otherwise a factory with
	 * the allocator, transient flag and settings of defaultChunkCreator allocates a float chunk
	 * with false as the second argument. The rows are copied into it, and the result is wrapped in
	 * a SparseChunk over mapping.
	 */
	@Override
	public IChunk<Float> compressAsNotNullable(
			IRowMapping mapping,
			int[] arrayMapping,
			int newChunkSize,
			IChunkFactory<Float> defaultChunkCreator) {
		if (mapping == IdentityRowMapping.INSTANCE) {
			// Everything is ok in this case, we return the underlying chunk
			return underlying;
		} else {
			// We have to compress
			final IChunkFactory<Float> nonNullableFactory =
					new ChunkFactory<>(
							defaultChunkCreator.getChunkAllocator(),
							defaultChunkCreator.isTransient(),
							defaultChunkCreator.getAllocationSettings(),
							(allocator, settings, size) -> allocator.allocateChunkFloat(size, false));
			// Compress to a non nullable chunk
			final IChunk<Float> compressed = nonNullableFactory.createChunk(newChunkSize);
			// arrayMapping holds interleaved source and destination pairs, so half its length is
			// the pair count: a length of 6 copies 3 rows.
			Chunks.bind(this, compressed).transfer(arrayMapping, arrayMapping.length / 2);
			// then create a sparse chunk using this new chunk
			return new SparseChunk<>(compressed, mapping);
		}
	}

	/**
	 * Java serialization calls this to write a Serializer in place of the chunk, so the stream
	 * format is the one Serializer defines.
	 */
	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	/**
	 * Externalizable proxy for the chunk. The stream holds an int length, the null flags as
	 * written by writeFlags, then one float per non-null row in position order.
	 */
	private static class Serializer implements Externalizable {

		DirectChunkFloatNullable chunk;

		/**
		 * Externalizable needs a public no-argument constructor; deserialization builds the proxy
		 * with it and then calls readExternal.
		 */
		public Serializer() {}

		Serializer(final DirectChunkFloatNullable chunk) {
			this.chunk = chunk;
		}

		/**
		 * Called after readExternal, so the deserialized object is the rebuilt chunk rather than
		 * the proxy.
		 */
		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}

		@Override
		public void writeExternal(final ObjectOutput out) throws IOException {
			final DirectChunkFloatNullable chunk = this.chunk;
			final int length = chunk.capacity();

			out.writeInt(length);

			// Flags go out before the values because readExternal needs them to know which rows
			// have a float in the stream.
			chunk.writeFlags(out);
			for (int i = 0; i < length; ++i) {
				// Null rows are skipped, so a chunk of 100 rows with 40 nulls writes 60 floats
				// after the flags.
				if (!chunk.isNull(i)) {
					out.writeFloat(chunk.readFloat(i));
				}
			}
		}

		@Override
		public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
			final int length = in.readInt();
			// The native allocator comes from the global Chunks allocator, not from the chunk that
			// was written.
			final DirectChunkFloatNullable chunk =
					new DirectChunkFloatNullable(length, Chunks.allocator().getNativeMemoryAllocator());

			// Reading the flags first mirrors writeExternal. Each non-null row then takes the next
			// float, so this loop must visit positions in the same order as the writer.
			chunk.readFlags(in);
			for (int i = 0; i < length; ++i) {
				if (!chunk.isNull(i)) {
					// writeFloat also clears the row's null flag, which agrees with the flag just
					// read for a non-null row.
					chunk.writeFloat(i, in.readFloat());
				}
			}

			this.chunk = chunk;
		}
	}
}
