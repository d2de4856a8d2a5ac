/*
 * Stores a nullable column of 64-bit integers. The values live in a wrapped DirectChunkLong, which
 * the constructor passes to the base class and which is reached here as `underlying`; the base
 * class keeps per-slot null flags, read and set through isNull, markNull and markNotNull. Every
 * numeric write calls markNotNull before storing, and every read that must honour nulls checks
 * isNull before it touches the raw long. The findRows* scans share one pattern: each chunk row is
 * turned into a slot through localRow and the IRowMapping, tested against a single value or a
 * TLongHashSet, and set as a global row in the result bitmap, optionally capped by a limit that
 * counts results already present. Java serialization goes through a Serializer proxy that writes
 * the capacity, the null flags and only the non-null longs, then rebuilds a new chunk on read.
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
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.chunk.impl.SparseChunk;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

import gnu.trove.set.hash.TLongHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

/**
 * Serializable through writeReplace; the Serializer proxy below defines what actually reaches the
 * stream, so the fields of this object are not written directly.
 */
public class DirectChunkLongNullable extends ADirectChunkNullable<Long> implements IChunkLong, Serializable, IChunkNullable<Long> {

	private static final long serialVersionUID = -8491694791436131862L;

	/**
	 * Builds a non-nullable DirectChunkLong of the same size, from the same allocator, and hands
	 * it to the base class as the value store.
	 */
	public DirectChunkLongNullable(int size, INativeMemoryAllocator nativeMemoryAllocator) {
		super(new DirectChunkLong(size, nativeMemoryAllocator),size, nativeMemoryAllocator);
	}

	/**
	 * Always reports false.
	 */
	@Override
	public boolean isDead() {
		return false;
	}

	/**
	 * Returns null when the slot's null flag is set, otherwise the boxed stored long, so a null
	 * slot never exposes whatever long the underlying chunk holds there.
	 */
	@Override
	public Long read(int position) {
		return isNull(position) ? null : readLong(position);
	}

	/**
	 * Returns the raw long with no null check; callers that care must test isNull first, as the
	 * search methods below do.
	 */
	@Override
	public long readLong(final int position) {
		return this.underlying.readLong(position);
	}

	/**
	 * Widening long to float can round: magnitudes beyond 2^24 may not be exact, so 16777217 reads
	 * back as 16777216.0. The null flag is not consulted.
	 */
	@Override
	public float readFloat(final int position) {
		return readLong(position); // Java handle implicit conversion
	}

	/**
	 * Widening to double is exact only up to 2^53 in magnitude; the null flag is not consulted.
	 */
	@Override
	public double readDouble(final int position) {
		return readLong(position); // Java handle implicit conversion
	}

	/**
	 * A null value marks the slot null. Any other value must be a Long, or the cast throws
	 * ClassCastException.
	 */
	@Override
	public void write(final int position, final Object value) {
		if (value == null) {
			markNull(position);
		} else {
			writeLong(position, (Long) value);
		}
	}

	/**
	 * Widens the int to long and stores it through writeLong, so the slot also becomes non-null.
	 */
	@Override
	public void writeInt(final int position, final int value) {
		writeLong(position, value); // Java handle implicit conversion
	}

	/**
	 * Clears the null flag before storing, so the slot reads as a number afterwards; fill,
	 * addLong, writeInt and deserialization all come through here.
	 */
	@Override
	public void writeLong(final int position, final long value) {
		markNotNull(position);
		this.underlying.writeLong(position, value);
	}

	/**
	 * Treats a null slot as zero: null plus 5 stores 5, while 7 plus 5 stores 12. The sum uses
	 * Java long arithmetic and wraps on overflow instead of failing.
	 */
	@Override
	public void addLong(final int position, final long addedValue) {
		if (isNull(position)) {
			writeLong(position, addedValue);
		} else {
			writeLong(position, readLong(position) + addedValue);
		}
	}

	/**
	 * Overwrites every slot from 0 to capacity minus one and marks each one non-null, so any
	 * previous nulls are lost.
	 */
	@Override
	public void fill(final long value) {
		final int length = capacity();

		for (int i = 0; i < length; i++) {
			writeLong(i, value);
		}
	}

	/**
	 * Compares against the raw stored long without looking at the null flag, which is why each
	 * search below checks isNull before calling it.
	 */
	@Override
	public boolean equals(final int position, final long value) {
		return value == readLong(position);
	}

	/**
	 * rowsMapping holds interleaved (source, destination) pairs, so numRows rows need 2 * numRows
	 * entries. For [4, 0, 7, 1] with numRows 2, row 4 goes to destination row 0 and row 7 to row
	 * 1. Null sources go through the generic write with null; all others go through writeLong.
	 */
	@Override
	public void transfer(final IWritableTable destination, final int destinationColumn, final int[] rowsMapping, final int numRows) {
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];

			if (isNull(from)) {
				destination.write(to, destinationColumn, null);
			} else {
				destination.writeLong(to, destinationColumn, readLong(from));
			}
		}
	}

	/**
	 * A null slot becomes writeNull on the cell, so the cell never receives the long stored behind
	 * the null flag.
	 */
	@Override
	public void copyInto(final int position, final IWritableCell cell) {
		if (isNull(position)) {
			cell.writeNull();
		} else {
			cell.writeLong(readLong(position));
		}
	}

	/**
	 * A null cell goes through write(position, null), which marks the slot null; otherwise the
	 * cell's long is stored and the slot is marked non-null.
	 */
	@Override
	public void writeFromCell(final int position, final IReadableCell cell) {
		if (cell.isNull()) {
			write(position, null);
		} else {
			writeLong(position, cell.readLong());
		}
	}

	/**
	 * Scans chunk rows 0 to chunkLimit minus one, keeps only rows whose version stamp passes the
	 * epoch test, and sets chunkBase plus the chunk row in result for each match. A null value
	 * matches null slots; any other value must be a Long and matches non-null slots holding that
	 * long. A limit of 0 means no cap.
	 */
	@Override
	public void findRowsEqualTo(Object value, long epoch, IChunkLong version, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		int chunkRow = 0;
		// A non-negative version always passes. A negative version r passes when ~epoch > r, which
		// equals ~r > epoch because bitwise complement reverses order. With epoch 5, ~epoch is -6:
		// version -10 (complement 9) passes, but version -3 (complement 2) does not.
		final long negEpoch = ~epoch;

		if (limit == 0) {
			if (value != null) {
				final long match = ((Long) value).longValue();

				for (; chunkRow < chunkLimit; chunkRow++) {
					long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						// localRow turns the chunk row into a slot through the mapping, while the
						// result bitmap is still indexed by chunkBase plus the chunk row.
						int localRow = localRow(chunkRow, mapping);

						// The isNull test comes first, so the long stored in a null slot cannot be
						// taken as a match.
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						int localRow = localRow(chunkRow, mapping);

						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			// With limit on the number of results, the result set size includes any prior results

			int resultSize = result.cardinality();

			if (value != null) {
				final long match = ((Long) value).longValue();

				for (; chunkRow < chunkLimit; chunkRow++) {
					long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						int localRow = localRow(chunkRow, mapping);

						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);

							// Counting starts from the bitmap's existing cardinality: with 3 prior
							// results and a limit of 5, the scan stops after 2 new matches, and
							// the break leaves the later chunk rows unscanned.
							if (++resultSize >= limit)
								break;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						int localRow = localRow(chunkRow, mapping);

						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);

							if (++resultSize >= limit)
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Uses the same matching as the epoch variant but reads no version chunk, so every row below
	 * chunkLimit is examined.
	 */
	@Override
	public void findRowsEqualTo(final Object value, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		int chunkRow = 0;

		if (limit == 0) {
			if (value != null) {
				final long match = ((Long) value).longValue();

				for (; chunkRow < chunkLimit; chunkRow++) {
					int localRow = localRow(chunkRow, mapping);

					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int localRow = localRow(chunkRow, mapping);

					if (isNull(localRow)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			// With limit on the number of results, the result set size includes any prior results

			int resultSize = result.cardinality();

			if (value != null) {
				final long match = ((Long) value).longValue();

				for (; chunkRow < chunkLimit; chunkRow++) {
					int localRow = localRow(chunkRow, mapping);

					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(chunkBase + chunkRow);

						if (++resultSize >= limit)
							break;
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int localRow = localRow(chunkRow, mapping);

					if (isNull(localRow)) {
						result.set(chunkBase + chunkRow);

						if (++resultSize >= limit)
							break;
					}
				}
			}
		}
	}

	/**
	 * Walks the filter's global row ids instead of a contiguous range, and sets those ids in
	 * result directly instead of chunkBase plus a computed row.
	 */
	@Override
	public void findRowsEqualTo(final Object value, final IIntIterator filter, final int chunkBase, final IRowMapping mapping, final int limit, final IBitmap result) {
		int chunkRow;
		// The physical size under the mapping bounds the walk: the first filter id at or beyond
		// chunkBase plus capacity ends the loop.
		final int capacity = getPhysicalSize(mapping);

		if (limit == 0) {
			if (value != null) {
				final long match = ((Long) value).longValue();

				// peek reads the next id without consuming it, so an id that belongs to a later
				// chunk stays in the iterator. With chunkBase 1000, capacity 500 and ids 1200 then
				// 1600, id 1200 is handled as chunk row 200; id 1600 gives 600, the loop ends, and
				// 1600 is still pending.
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					int localRow = localRow(chunkRow, mapping);
					// next is called after localRow, but it returns the same id that was peeked,
					// so both values refer to one row.
					int globalRow = filter.next();

					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();

					if (isNull(localRow)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			// With limit on the number of results, the result set size includes any prior results

			int resultSize = result.cardinality();

			if (value != null) {
				final long match = ((Long) value).longValue();

				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();

					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);

						if (++resultSize >= limit)
							break;
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();

					if (isNull(localRow)) {
						result.set(globalRow);

						if (++resultSize >= limit)
							break;
					}
				}
			}
		}
	}

	/**
	 * Applies the same epoch filter as the equality search, but the test is membership in a set of
	 * longs, plus a match on null slots when the set holds null.
	 */
	@Override
	public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		// Unboxes the values once into a primitive hash set sized to the input; each non-null
		// entry must be a Long or the cast throws.
		final TLongHashSet match = new TLongHashSet(values.size());
		boolean containsNull = false;

		for (Object value : values) {
			if (value != null) {
				final long val = ((Long) value).longValue();

				// Only values that pass inRange are kept; the rest never enter match.
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				// A null in the set adds nothing to match; it switches the scan to also accept
				// null slots.
				containsNull = true;
			}
		}

		// A set holding only a lone null still gets scanned, because containsNull is true; the
		// early return happens only when match is empty and no null was given, and in that case
		// result is left untouched.
		if (match.isEmpty() && !containsNull) {
			// There are no values to match
			return;
		}

		int chunkRow = 0;
		final long negEpoch = ~epoch;

		if (limit == 0) {
			// The two branches differ only in how null slots count: they are excluded here and
			// included in the else branch.
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						int localRow = localRow(chunkRow, mapping);

						if (!isNull(localRow) && match.contains(readLong(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						int localRow = localRow(chunkRow, mapping);

						// Short-circuit: a null slot matches without its long being read, and a
						// non-null slot is looked up in match.
						if (isNull(localRow) || match.contains(readLong(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			// With limit on the number of results, the result set size includes any prior results

			int resultSize = result.cardinality();

			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						int localRow = localRow(chunkRow, mapping);

						if (!isNull(localRow) && match.contains(readLong(localRow))) {
							result.set(chunkBase + chunkRow);

							if (++resultSize >= limit)
								break;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						int localRow = localRow(chunkRow, mapping);

						if (isNull(localRow) || match.contains(readLong(localRow))) {
							result.set(chunkBase + chunkRow);

							if (++resultSize >= limit)
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Tests set membership without version filtering, so every row below chunkLimit is checked.
	 */
	@Override
	public void findRowsInSet(final Set<Object> values, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		final TLongHashSet match = new TLongHashSet(values.size());
		boolean containsNull = false;

		for (Object value : values) {
			if (value != null) {
				final long val = ((Long) value).longValue();

				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}

		if (match.isEmpty() && !containsNull) {
			// There are no values to match
			return;
		}

		int chunkRow = 0;

		if (limit == 0) {
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int localRow = localRow(chunkRow, mapping);

					if (!isNull(localRow) && match.contains(readLong(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int localRow = localRow(chunkRow, mapping);

					if (isNull(localRow) || match.contains(readLong(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			// With limit on the number of results, the result set size includes any prior results

			int resultSize = result.cardinality();

			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int localRow = localRow(chunkRow, mapping);

					if (!isNull(localRow) && match.contains(readLong(localRow))) {
						result.set(chunkBase + chunkRow);

						if (++resultSize >= limit)
							break;
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int localRow = localRow(chunkRow, mapping);

					if (isNull(localRow) || match.contains(readLong(localRow))) {
						result.set(chunkBase + chunkRow);

						if (++resultSize >= limit)
							break;
					}
				}
			}
		}
	}

	/**
	 * Tests set membership over the filter's ids, bounded by the physical size in the same way as
	 * the filtered equality search.
	 */
	@Override
	public void findRowsInSet(final Set<Object> values, final IIntIterator filter, final int chunkBase, final IRowMapping mapping, final int limit, final IBitmap result) {
		final TLongHashSet match = new TLongHashSet(values.size());
		boolean containsNull = false;

		for (Object value : values) {
			if (value != null) {
				final long val = ((Long) value).longValue();

				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}

		if (match.isEmpty() && !containsNull) {
			// There are no values to match
			return;
		}

		int chunkRow;
		final int capacity = getPhysicalSize(mapping);

		if (limit == 0) {
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();

					if (!isNull(localRow) && match.contains(readLong(localRow))) {
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();

					if (isNull(localRow) || match.contains(readLong(localRow))) {
						result.set(globalRow);
					}
				}
			}
		} else {
			// With limit on the number of results, the result set size includes any prior results

			int resultSize = result.cardinality();

			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();

					if (!isNull(localRow) && match.contains(readLong(localRow))) {
						result.set(globalRow);

						if (++resultSize >= limit)
							break;
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();

					if (isNull(localRow) || match.contains(readLong(localRow))) {
						result.set(globalRow);

						if (++resultSize >= limit)
							break;
					}
				}
			}
		}
	}

	/**
	 * Unlike the epoch variants, this considers only rows whose version is non-negative; a
	 * negative version is skipped whatever its value.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		int chunkRow = 0;

		if (limit == 0) {
			if (value != null) {
				final long match = ((Long) value).longValue();

				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0) {
						int localRow = localRow(chunkRow, mapping);

						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0) {
						int localRow = localRow(chunkRow, mapping);

						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			// With limit on the number of results, the result set size includes any prior results

			int resultSize = result.cardinality();

			if (value != null) {
				final long match = ((Long) value).longValue();

				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0) {
						int localRow = localRow(chunkRow, mapping);

						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);

							if (++resultSize >= limit)
								break;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0) {
						int localRow = localRow(chunkRow, mapping);

						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);

							if (++resultSize >= limit)
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Adds a deletion check: a row is skipped when its global id, chunkBase plus the chunk row, is
	 * set in deletions.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, final IBitmap deletions, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		int chunkRow = 0;

		if (limit == 0) {
			if (value != null) {
				final long match = ((Long) value).longValue();

				for (; chunkRow < chunkLimit; chunkRow++) {
					// The global id is computed first because both the deletions lookup and the
					// result bitmap use it.
					int globalRow = chunkBase + chunkRow;

					// The && stops at a negative version, so deletions is consulted only for rows
					// that passed the version test.
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						int localRow = localRow(chunkRow, mapping);

						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int globalRow = chunkBase + chunkRow;

					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						int localRow = localRow(chunkRow, mapping);

						if (isNull(localRow)) {
							result.set(globalRow);
						}
					}
				}
			}
		} else {
			// With limit on the number of results, the result set size includes any prior results

			int resultSize = result.cardinality();

			if (value != null) {
				final long match = ((Long) value).longValue();

				for (; chunkRow < chunkLimit; chunkRow++) {
					int globalRow = chunkBase + chunkRow;

					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						int localRow = localRow(chunkRow, mapping);

						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);

							if (++resultSize >= limit)
								break;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int globalRow = chunkBase + chunkRow;

					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						int localRow = localRow(chunkRow, mapping);

						if (isNull(localRow)) {
							result.set(globalRow);

							if (++resultSize >= limit)
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * A filtered walk with deletions but no version chunk: rows from the filter are kept unless
	 * they are deleted, then matched by value.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, final IBitmap deletions, final int chunkBase, final IRowMapping mapping, final int limit, final IBitmap result) {
		int chunkRow;
		final int capacity = getPhysicalSize(mapping);

		if (limit == 0) {
			if (value != null) {
				final long match = ((Long) value).longValue();

				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();

					// Deletion is tested first, then null, then value, so a deleted row is never
					// matched even when it holds the value.
					if (!deletions.get(globalRow) && !isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();

					if (!deletions.get(globalRow) && isNull(localRow)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			// With limit on the number of results, the result set size includes any prior results

			int resultSize = result.cardinality();

			if (value != null) {
				final long match = ((Long) value).longValue();

				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();

					if (!deletions.get(globalRow) && !isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);

						if (++resultSize >= limit)
							break;
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();

					if (!deletions.get(globalRow) && isNull(localRow)) {
						result.set(globalRow);

						if (++resultSize >= limit)
							break;
					}
				}
			}
		}
	}

	/**
	 * Transaction set search: rows with a negative version are skipped, then null slots and set
	 * members match as in findRowsInSet.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		final TLongHashSet match = new TLongHashSet(values.size());
		boolean containsNull = false;

		for (Object value : values) {
			if (value != null) {
				final long val = ((Long) value).longValue();

				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}

		if (match.isEmpty() && !containsNull) {
			// There are no values to match
			return;
		}

		int chunkRow = 0;

		if (limit == 0) {
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0) {
						int localRow = localRow(chunkRow, mapping);

						if (!isNull(localRow) && match.contains(readLong(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0) {
						int localRow = localRow(chunkRow, mapping);

						if (isNull(localRow) || match.contains(readLong(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			// With limit on the number of results, the result set size includes any prior results

			int resultSize = result.cardinality();

			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0) {
						int localRow = localRow(chunkRow, mapping);

						if (!isNull(localRow) && match.contains(readLong(localRow))) {
							result.set(chunkBase + chunkRow);

							if (++resultSize >= limit)
								break;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0) {
						int localRow = localRow(chunkRow, mapping);

						if (isNull(localRow) || match.contains(readLong(localRow))) {
							result.set(chunkBase + chunkRow);

							if (++resultSize >= limit)
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Transaction set search with deletions: a row needs a non-negative version and must not be
	 * set in deletions, checked by its global id, chunkBase plus the chunk row.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, final IBitmap deletions, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		final TLongHashSet match = new TLongHashSet(values.size());
		boolean containsNull = false;

		for (Object value : values) {
			if (value != null) {
				final long val = ((Long) value).longValue();

				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}

		if (match.isEmpty() && !containsNull) {
			// There are no values to match
			return;
		}

		int chunkRow = 0;

		if (limit == 0) {
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int globalRow = chunkBase + chunkRow;

					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						int localRow = localRow(chunkRow, mapping);

						if (!isNull(localRow) && match.contains(readLong(localRow))) {
							result.set(globalRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int globalRow = chunkBase + chunkRow;

					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						int localRow = localRow(chunkRow, mapping);

						if (isNull(localRow) || match.contains(readLong(localRow))) {
							result.set(globalRow);
						}
					}
				}
			}
		} else {
			// With limit on the number of results, the result set size includes any prior results

			int resultSize = result.cardinality();

			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int globalRow = chunkBase + chunkRow;

					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						int localRow = localRow(chunkRow, mapping);

						if (!isNull(localRow) && match.contains(readLong(localRow))) {
							result.set(globalRow);

							if (++resultSize >= limit)
								break;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int globalRow = chunkBase + chunkRow;

					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						int localRow = localRow(chunkRow, mapping);

						if (isNull(localRow) || match.contains(readLong(localRow))) {
							result.set(globalRow);

							if (++resultSize >= limit)
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Filtered transaction set search: filter ids inside this chunk are checked against deletions,
	 * then matched by null flag or set membership; version stamps are not read.
	 */
	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IIntIterator filter, final IBitmap deletions, final int chunkBase, final IRowMapping mapping, final int limit, final IBitmap result) {
		final TLongHashSet match = new TLongHashSet(values.size());
		boolean containsNull = false;

		for (Object value : values) {
			if (value != null) {
				final long val = ((Long) value).longValue();

				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}

		if (match.isEmpty() && !containsNull) {
			// There are no values to match
			return;
		}

		int chunkRow;
		final int capacity = getPhysicalSize(mapping);

		if (limit == 0) {
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();

					if (!deletions.get(globalRow) && !isNull(localRow) && match.contains(readLong(localRow))) {
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();

					// The parentheses make the deletion test apply to both the null match and the
					// membership match.
					if (!deletions.get(globalRow) && (isNull(localRow) || match.contains(readLong(localRow)))) {
						result.set(globalRow);
					}
				}
			}
		} else {
			// With limit on the number of results, the result set size includes any prior results

			int resultSize = result.cardinality();

			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();

					if (!deletions.get(globalRow) && !isNull(localRow) && match.contains(readLong(localRow))) {
						result.set(globalRow);

						if (++resultSize >= limit)
							break;
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();

					if (!deletions.get(globalRow) && (isNull(localRow) || match.contains(readLong(localRow)))) {
						result.set(globalRow);

						if (++resultSize >= limit)
							break;
					}
				}
			}
		}
	}

	/**
	 * Delegates to ChunkCompressionUtil.compressChunkLong, passing this chunk as the source
	 * together with the mapping, array mapping, size and factory.
	 */
	@Override
	public IChunk<Long> compress(IRowMapping mapping, int[] arrayMapping, int newChunkSize, IChunkFactory<Long> defaultChunkCreator) {
		return ChunkCompressionUtil.compressChunkLong(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	/**
	 * With the identity mapping, the wrapped DirectChunkLong itself is returned; it shares storage
	 * and carries no null flags, so null slots read as their stored longs. Otherwise a factory
	 * reuses the default creator's allocator, transient flag and allocation settings but allocates
	 * through allocateChunkLong(size, false). It builds a chunk of newChunkSize, rows are copied
	 * into it, and the copy is wrapped in a SparseChunk with the given mapping.
	 */
	@Override
	public IChunk<Long> compressAsNotNullable(IRowMapping mapping, int[] arrayMapping, int newChunkSize, IChunkFactory<Long> defaultChunkCreator) {
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this.underlying;
		} else {
			final IChunkFactory<Long> nonNullableFactory = new ChunkFactory<>(defaultChunkCreator.getChunkAllocator(), defaultChunkCreator.isTransient(),
															 defaultChunkCreator.getAllocationSettings(), (allocator, allocationSettings, size2) -> allocator.allocateChunkLong(size2, false));

			final IChunk<Long> chunk = nonNullableFactory.createChunk(newChunkSize);
			// arrayMapping.length / 2 is passed as the row count, so a 6-entry array copies 3
			// rows.
			Chunks.bind(this, chunk).transfer(arrayMapping, arrayMapping.length / 2);

			return new SparseChunk<>(chunk, mapping);
		}
	}

	/** Returns a substitute copy of this class that can be serialized without regard to the size and contents. **/
	Object writeReplace() throws ObjectStreamException {
		// Java serialization calls writeReplace and writes the returned proxy in place of this
		// object, so only what Serializer.writeExternal emits reaches the stream.
		return new Serializer(this);
	}

	/** Serializes a DirectChunkLongNullable in an instance independent of the original size. **/
	private static class Serializer implements Externalizable {

		/**
		 * Holds the chunk being written, or the rebuilt chunk once readExternal has run.
		 */
		DirectChunkLongNullable chunk;

		/**
		 * Externalizable needs a public no-arg constructor; deserialization creates the proxy
		 * through it, and readExternal then fills chunk.
		 */
		public Serializer() {
		}

		Serializer(DirectChunkLongNullable chunk) {
			this.chunk = chunk;
		}

		/**
		 * After readExternal, deserialization swaps the proxy for the rebuilt chunk, so callers
		 * receive a DirectChunkLongNullable.
		 */
		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}

		/**
		 * Writes the capacity as an int, the null flags through writeFlags, then one long per
		 * non-null slot in ascending slot order. With capacity 4 and slots 1 and 3 null, that is
		 * the int 4, the flags, and two longs for slots 0 and 2.
		 */
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			final DirectChunkLongNullable chunk = this.chunk;
			final int length = chunk.capacity();

			out.writeInt(length);

			// Then write the column's values.
			// Write the null flags
			chunk.writeFlags(out);

			// Write the values. Iterate on the non-null values only.
			for (int i = 0; i < length; i++) {

				// Null slots contribute no bytes, so a reader must decode the flags before it
				// knows which slots have a long following.
				if (!chunk.isNull(i))
					out.writeLong(chunk.readLong(i));
			}
		}

		/**
		 * Mirrors writeExternal step for step; reading in any other order would misalign the
		 * stream. The new chunk takes its memory from
		 * Chunks.allocator().getNativeMemoryAllocator(), not from the allocator of the chunk that
		 * was written.
		 */
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			final int length = in.readInt();
			final DirectChunkLongNullable chunk = new DirectChunkLongNullable(
					length, Chunks.allocator().getNativeMemoryAllocator());
			// The flags must be read before the values, because the loop below decides per slot
			// whether a long follows in the stream.
			chunk.readFlags(in);

			for (int i = 0; i < length; i++) {
				// writeLong marks the slot non-null, which changes nothing here since only slots
				// already flagged non-null reach it.
				if (!chunk.isNull(i))
					chunk.writeLong(i, in.readLong());
			}

			// Kept so that readResolve can hand it back in place of the proxy.
			this.chunk = chunk;
		}
	}
}
