/*
 * Stores a column chunk of long values in an array plus a separate long[] null mask, so each row
 * reads as either a long or null. writeLong, writeInt and addLong clear the row's flag, while
 * write(position, null) stores 0 and sets it. Reads, cell copies, transfers and every find method
 * test the mask before they use the stored long. The find methods scan rows, optionally through a
 * row mapping, a version chunk, a deletions bitmap or an iterator filter, and set matching global
 * rows in a result bitmap, stopping once its cardinality reaches a non-zero limit. Java
 * serialization goes through the nested Serializer, which writes the mask followed only by the
 * non-null values.
 */
package com.selsaren.chunk.array.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayNullable;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkNullable;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.chunk.impl.SparseChunk;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

import gnu.trove.set.hash.TLongHashSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.Set;

/**
 * Chunk of nullable long values backed by an array.
 *
 */
public class ArrayChunkLongNullable extends ArrayChunkLong implements IChunkLong, IArrayNullable, IChunkNullable<Long> {

	private static final long serialVersionUID = -812673566351370443L;

	/** Mask of nullable rows. */
	protected final long[] nullable;

	/**
	 * Constructor.
	 *
	 * @param size
	 */
	public ArrayChunkLongNullable(int size) {
		super(size);
		// The mask is sized from the same size as the value array, so readFlags and writeFlags
		// move exactly this many words; it is final, so reset clears it in place rather than
		// replacing it.
		this.nullable = ArrayChunkNullable.createNullable(size);
	}

	@Override
	public boolean isDead() {
		return false;
	}

	// region Read and write

	@Override
	public Long read(int position) {
		// Null rows return a null Long instead of the stored long, which is 0 for a row nulled
		// through write(position, null).
		if (isNull(position))
			return null;

		return super.readLong(position);
	}

	@Override
	public float readFloat(int position) {
		// Widens readLong without consulting the mask, so a null row yields its stored long, for
		// example 0.0f after write(position, null).
		return readLong(position);
	}

	@Override
	public double readDouble(int position) {
		return readLong(position);
	}

	@Override
	public void writeInt(int position, int value) {
		// Routed through writeLong so that writing an int also clears the row's null flag.
		writeLong(position, value);
	}

	@Override
	public void writeLong(int position, long value) {
		super.writeLong(position, value);
		// The flag is cleared after the value is stored, so a previously null row reads back as
		// the new number.
		ArrayChunkNullable.setNotNull(this.nullable, position);
	}

	@Override
	public void writeLongVolatile(int position, long value) {
		// Volatile writes are rejected with UnsupportedOperationException on every call.
		throw new UnsupportedOperationException();
	}

	@Override
	public void write(int position, Object value) {
		if (value == null) {
			// Storing 0 before setting the flag gives the raw slot a known value for readers such
			// as readFloat and readDouble, which skip the mask.
			super.writeLong(position, 0);
			ArrayChunkNullable.setNull(this.nullable, position);
		} else {
			// Non-null values go to the parent's write; this branch does not touch the mask
			// itself.
			super.write(position, value);
		}
	}

	@Override
	public void addLong(int position, long value) {
		// The add starts from whatever long is stored, so adding 5 to a row nulled by
		// write(position, null) gives 5, and the row becomes non-null.
		super.addLong(position, value);
		ArrayChunkNullable.setNotNull(this.nullable, position);
	}

	@Override
	public boolean compareAndSet(int position, long expectedValue, long updatedValue) {
		// Atomic compare-and-set is rejected with UnsupportedOperationException on every call.
		throw new UnsupportedOperationException();
	}

	// endregion

	// region Memory

	@Override
	public void reset() {
		// Resets the values through the parent, then clears every null flag in the same mask
		// array.
		super.reset();
		ArrayChunkNullable.clear(this.nullable);
	}

	@Override
	public boolean isNull(int position) {
		return ArrayChunkNullable.isNull(this.nullable, position);
	}

	// endregion

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// The parent copies raw longs; this loop then writes null into the destination for each
		// source row that is null, since a copied 0 would otherwise look like a real value.
		super.transfer(destination, destinationColumn, rowsMapping, numRows);
		// rowsMapping holds numRows flattened (from, to) pairs, so j advances by two per row: {3,
		// 0, 5, 1} with numRows 2 maps row 3 to 0 and row 5 to 1.
		int j = 0;
		for (int i = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
				if (isNull(from)) {
					destination.write(to, destinationColumn, null);
				}
		}
	}

	// region Cell

	@Override
	public void copyInto(int position, IWritableCell cell) {
		// Checks the mask first, so the cell receives a null marker rather than the stored long.
		if(isNull(position)) {
			cell.writeNull();
		} else {
			cell.writeLong(readLong(position));
		}
	}

	@Override
	public void writeFromCell(int position, IReadableCell cell) {
		// Null cells go through write(position, null), so the slot is zeroed and flagged; other
		// cells go through writeLong, which clears the flag.
		if(cell.isNull()){
			write(position, null);
		}
		else{
			writeLong(position, cell.readLong());
		}
	}

	// endregion

	// region Allocations

	@Override
	protected long getOnHeapMemoryUsed() {
		// Adds the mask's footprint to the parent's figure: for a 4-word mask that is 8 + 16 + 8 *
		// 4 + 8 = 64 bytes, and the cast to long keeps the product from overflowing int.
		return super.getOnHeapMemoryUsed()
				// nullable
				+ Long.BYTES
				+ 16
				+ 8 * (long) this.nullable.length
				+ Long.BYTES;
	}

	// endregion

	/**
	 * Read mask of nulls from input.
	 *
	 * @param in
	 * @throws IOException
	 */
	protected void readFlags(final DataInput in) throws IOException {
		// Reads exactly nullable.length words, so the chunk must already be built with the
		// writer's size; readExternal does this before calling it.
		for (int i = 0; i < this.nullable.length; i++) {
			this.nullable[i] = in.readLong();
		}
	}

	protected void writeFlags(final DataOutput out) throws IOException {
		// Writes every mask word in array order, which is the order readFlags consumes them.
		for (int i = 0; i < this.nullable.length; i++) {
			out.writeLong(this.nullable[i]);
		}
	}

	Object writeReplace() throws ObjectStreamException {
		// Java serialization writes a Serializer in place of this chunk, and its readResolve hands
		// back the rebuilt chunk.
		return new Serializer(this);
	}

	/**
	 * Sets chunkBase + chunkRow in result for each of the first chunkLimit rows whose version
	 * passes the epoch test and whose value equals value, where a null value matches only null
	 * rows. Values are read at localRow(chunkRow, mapping), while version is indexed by chunkRow.
	 * A limit of 0 means no cap; otherwise the count starts at result.cardinality(), so bits set
	 * by earlier calls count toward the limit.
	 */
	@Override
	public void findRowsEqualTo(Object value, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		int chunkRow = 0;
		// A row passes when its version is non-negative, or when it is negative and strictly below
		// ~epoch: with epoch 5, ~epoch is -6, so version -7 passes while -6 and -3 do not.
		final long negEpoch = ~epoch;

		// The limit and null-value tests are taken once before scanning, which gives four
		// specialised loops.
		if (limit == 0) {
			if (value != null) {
				// The cast throws ClassCastException if value is not a Long.
				final long match = (Long) value;
				while (chunkRow < chunkLimit) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						// The isNull test comes first, so a null row whose slot holds 0 does not
						// match a search for 0.
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
					++chunkRow;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
					++chunkRow;
				}
			}
		} else {
			// Counting from the existing cardinality lets one result bitmap share a single overall
			// limit across chunks; for example, cardinality 8 and limit 10 allow two more rows
			// here.
			int resultSize = result.cardinality();
			if (value != null) {
				final long match = (Long) value;
				while (chunkRow < chunkLimit) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							++resultSize;
							// Returns as soon as the limit is reached, leaving later rows
							// unscanned.
							if (resultSize >= limit) {
								return;
							}
						}
					}
					++chunkRow;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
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
	}

	/**
	 * Same scan as the epoch overload, but every one of the first chunkLimit rows is a candidate,
	 * since no version chunk is consulted.
	 */
	@Override
	public void findRowsEqualTo(Object value, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		int chunkRow = 0;

		if (limit == 0) {
			if (value != null) {
				final long match = (Long) value;
				while (chunkRow < chunkLimit) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
					++chunkRow;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow)) {
						result.set(chunkBase + chunkRow);
					}
					++chunkRow;
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final long match = (Long) value;
				while (chunkRow < chunkLimit) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
					++chunkRow;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow)) {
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
	}

	/**
	 * Visits only the rows named by filter, which yields global row numbers; each becomes a chunk
	 * row by subtracting chunkBase, and matching bits are set at the global row itself.
	 */
	@Override
	public void findRowsEqualTo(Object value, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		int chunkRow;
		// capacity bounds the chunk rows for this chunk under the given mapping; it is computed
		// once because every loop tests it on each step.
		final int capacity = getPhysicalSize(mapping);
		int globalRow;

		if (limit == 0) {
			if (value != null) {
				final long match = (Long) value;
				// peek comes before next, so a filter row at or beyond capacity stops the loop
				// without being consumed: with chunkBase 1000 and capacity 500, row 1500 gives
				// chunkRow 500, ends the scan and stays in the iterator for whatever reads it
				// next.
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					// Advancing here, before the match test, consumes every in-range row whether
					// or not it matches.
					globalRow = filter.next();
					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (isNull(localRow)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			// As in the other overloads, bits already in result count toward limit.
			int resultSize = result.cardinality();
			if (value != null) {
				final long match = (Long) value;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (isNull(localRow)) {
						result.set(globalRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Marks rows whose value is in values, using the same epoch visibility test as
	 * findRowsEqualTo; a null element in values makes null rows match.
	 */
	@Override
	public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		// Non-null elements are cast to Long, so other types throw ClassCastException; elements
		// that fail inRange are left out of the hash set.
		final TLongHashSet match = new TLongHashSet(values.size());
		boolean containsNull = false;
		long val;
		for (Object value : values) {
			if (value != null) {
				val = (Long) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		// With nothing to match and no null wanted, no row can qualify, so the method returns
		// without touching result.
		if (match.isEmpty() && !containsNull) {
			return;
		}
		int chunkRow = 0;
		final long negEpoch = ~epoch;

		if (limit == 0) {
			// Without a null element, null rows are skipped before their stored long is looked up.
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readLong(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
					++chunkRow;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						// isNull short-circuits, so the stored long of a null row is never looked
						// up in match.
						if (isNull(localRow) || match.contains(readLong(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
					++chunkRow;
				}
			}
		} else {
			// Counting continues from the bits already set, as in findRowsEqualTo.
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readLong(localRow))) {
							result.set(chunkBase + chunkRow);
							++resultSize;
							if (resultSize >= limit) {
								return;
							}
						}
					}
					++chunkRow;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readLong(localRow))) {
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
	}

	/**
	 * Same set matching as the epoch overload, but without a version chunk every one of the first
	 * chunkLimit rows is tested.
	 */
	@Override
	public void findRowsInSet(Set<Object> values, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		// The lookup set is rebuilt from values on each call, with the same null and inRange
		// handling as the other set variants.
		final TLongHashSet match = new TLongHashSet(values.size());
		boolean containsNull = false;
		long val;
		for (Object value : values) {
			if (value != null) {
				val = (Long) value;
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
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && match.contains(readLong(localRow))) {
						result.set(chunkBase + chunkRow);
					}
					++chunkRow;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow) || match.contains(readLong(localRow))) {
						result.set(chunkBase + chunkRow);
					}
					++chunkRow;
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && match.contains(readLong(localRow))) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
					++chunkRow;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow) || match.contains(readLong(localRow))) {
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
	}

	/**
	 * Set matching limited to the rows yielded by filter, stopping at the first row past this
	 * chunk's capacity and leaving it unconsumed, as in the filtered findRowsEqualTo.
	 */
	@Override
	public void findRowsInSet(Set<Object> values, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		final TLongHashSet match = new TLongHashSet(values.size());
		boolean containsNull = false;
		long val;
		for (Object value : values) {
			if (value != null) {
				val = (Long) value;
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
		final int capacity = getPhysicalSize(mapping);
		if (limit == 0) {
			if (!containsNull) {
				// Each row is consumed with next before the test, so rows that do not match are
				// skipped permanently for this iterator.
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!isNull(localRow) && match.contains(readLong(localRow))) {
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (isNull(localRow) || match.contains(readLong(localRow))) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!isNull(localRow) && match.contains(readLong(localRow))) {
						result.set(globalRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (isNull(localRow) || match.contains(readLong(localRow))) {
						result.set(globalRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Matches only rows whose version at chunkRow is non-negative; no epoch is taken, so a version
	 * of 0 passes and -1 always excludes the row.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		int chunkRow = 0;

		if (limit == 0) {
			if (value != null) {
				final long match = (Long) value;
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
					++chunkRow;
				}
			} else {
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
					++chunkRow;
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final long match = (Long) value;
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							++resultSize;
							if (resultSize >= limit) {
								return;
							}
						}
					}
					++chunkRow;
				}
			} else {
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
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
	}

	/**
	 * Adds a deletions bitmap to the version test; deletions is indexed by the global row,
	 * chunkBase + chunkRow, while version stays indexed by chunkRow.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		int chunkRow = 0;

		if (limit == 0) {
			if (value != null) {
				final long match = (Long) value;
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					// The version read comes first and && short-circuits, so deletions is probed
					// only for rows with a non-negative version.
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);
						}
					}
					++chunkRow;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(globalRow);
						}
					}
					++chunkRow;
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final long match = (Long) value;
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);
							++resultSize;
							if (resultSize >= limit) {
								return;
							}
						}
					}
					++chunkRow;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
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
	}

	/**
	 * Filtered transaction variant: unlike the range variants it reads no version chunk, so only
	 * the deletions bitmap and the value decide.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		int chunkRow;
		final int capacity = getPhysicalSize(mapping);
		int globalRow;

		if (limit == 0) {
			if (value != null) {
				final long match = (Long) value;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					// deletions is tested first with the global row from the filter, so deleted
					// rows are skipped without reading the mask or the value.
					if (!deletions.get(globalRow) && !isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && isNull(localRow)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final long match = (Long) value;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && !isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && isNull(localRow)) {
						result.set(globalRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Transaction set matching: rows with a non-negative version whose value is in values, or that
	 * are null when values holds null.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		final TLongHashSet match = new TLongHashSet(values.size());
		boolean containsNull = false;
		long val;
		for (Object value : values) {
			if (value != null) {
				val = (Long) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		// Same early return as the other set variants when neither a value nor null can match.
		if (match.isEmpty() && !containsNull) {
			return;
		}
		int chunkRow = 0;

		if (limit == 0) {
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readLong(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
					++chunkRow;
				}
			} else {
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readLong(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
					++chunkRow;
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readLong(localRow))) {
							result.set(chunkBase + chunkRow);
							++resultSize;
							if (resultSize >= limit) {
								return;
							}
						}
					}
					++chunkRow;
				}
			} else {
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readLong(localRow))) {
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
	}

	/**
	 * Combines the version test, the deletions bitmap indexed by global row, and set membership.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		final TLongHashSet match = new TLongHashSet(values.size());
		boolean containsNull = false;
		long val;
		for (Object value : values) {
			if (value != null) {
				val = (Long) value;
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
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readLong(localRow))) {
							result.set(globalRow);
						}
					}
					++chunkRow;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readLong(localRow))) {
							result.set(globalRow);
						}
					}
					++chunkRow;
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readLong(localRow))) {
							result.set(globalRow);
							++resultSize;
							if (resultSize >= limit) {
								return;
							}
						}
					}
					++chunkRow;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readLong(localRow))) {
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
	}

	/**
	 * Filtered transaction set matching; like the filtered equality variant, it checks deletions
	 * but no version chunk.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		final TLongHashSet match = new TLongHashSet(values.size());
		boolean containsNull = false;
		long val;
		for (Object value : values) {
			if (value != null) {
				val = (Long) value;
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
		final int capacity = getPhysicalSize(mapping);
		if (limit == 0) {
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && !isNull(localRow) && match.contains(readLong(localRow))) {
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					// The parentheses make the deletion test apply to both the null case and the
					// set case.
					if (!deletions.get(globalRow) && (isNull(localRow) || match.contains(readLong(localRow)))) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && !isNull(localRow) && match.contains(readLong(localRow))) {
						result.set(globalRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && (isNull(localRow) || match.contains(readLong(localRow)))) {
						result.set(globalRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Delegates to ChunkCompressionUtil, passing this chunk with the mapping, array mapping,
	 * target size and fallback factory unchanged.
	 */
	@Override
	public IChunk<Long> compress(IRowMapping mapping, int[] arrayMapping, int newChunkSize, IChunkFactory<Long> defaultChunkCreator) {
		return ChunkCompressionUtil.compressChunkLong(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	public IChunk<Long> compressAsNotNullable(IRowMapping mapping, int[] arrayMapping, int newChunkSize, IChunkFactory<Long> defaultChunkCreator) {
		// With the identity mapping the value array goes straight to a non-nullable ArrayChunkLong
		// and the mask is dropped, so rows that were null show their stored long, which is 0 if
		// they were nulled through write(position, null).
		if (mapping == IdentityRowMapping.INSTANCE) {
			return new ArrayChunkLong(this.data);
		} else {
			// Otherwise a factory is built with the caller's allocator, transient flag and
			// settings, but its creator calls allocateChunkLong(size, false) in place of the
			// caller's own creator.
			final IChunkFactory<Long> nonNullableFactory = new ChunkFactory<>(defaultChunkCreator.getChunkAllocator(),
					defaultChunkCreator.isTransient(),
					defaultChunkCreator.getAllocationSettings(),
					(IChunkAllocator allocator, IAllocationSettings settings, int size) -> allocator.allocateChunkLong(size, false));

			final IChunk<Long> compressed = nonNullableFactory.createChunk(newChunkSize);
			// arrayMapping holds flattened (from, to) pairs, so half its length is the row count:
			// a length of 6 moves 3 rows into the new chunk.
			Chunks.bind(this, compressed).transfer(arrayMapping, arrayMapping.length / 2);
			// The compacted chunk is wrapped with mapping, so rows are still addressed through it.
			return new SparseChunk<>(compressed, mapping);
		}
	}

	@Override
	public Runnable destroyNullFlags() {
		// Returns the shared empty cleaner instead of a task that releases the mask, which is an
		// ordinary on-heap long array.
		return ActiveCollector.EMPTY_CLEANER;
	}

	/**
	 * Class to serialize nullable long chunks.
	 *
	 */
	private static class Serializer implements Externalizable {

		/** The chunk to serialize/deserialize. */
		ArrayChunkLongNullable chunk;

		/**
		 * Constructor needed for {@link Externalizable} instances to be created.
		 */
		public Serializer() {
		}

		/**
		 * Wraps a live chunk for writing; on the reading side, readExternal builds a fresh chunk
		 * and stores it in the field instead.
		 */
		Serializer(
				final ArrayChunkLongNullable chunk) {
			this.chunk = chunk;

		}

		/**
		 * Java serialization calls this after readExternal, so the stream yields the rebuilt
		 * ArrayChunkLongNullable rather than the Serializer.
		 */
		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}

		/**
		 * Stream layout: an int length, the mask words from writeFlags, then one long per non-null
		 * row in row order; with length 4 and rows 1 and 3 null, only the longs of rows 0 and 2
		 * follow the mask.
		 */
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			ArrayChunkLongNullable chunk = this.chunk;
			// capacity() is the size the reader passes to the constructor, so it decides how many
			// mask words are read back.
			final int length = chunk.capacity();
			out.writeInt(length);
			chunk.writeFlags(out);
			for (int i = 0; i < length; i++) {
				// Null rows add no bytes after the mask, so the reader must consult the mask to
				// know which rows have a long waiting.
				if (!chunk.isNull(i)) {
					out.writeLong(chunk.readLong(i));
				}
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			final int length = in.readInt();
			// The chunk is constructed before readFlags so that its mask has the length readFlags
			// fills.
			final ArrayChunkLongNullable chunk = new ArrayChunkLongNullable(length);
			chunk.readFlags(in);
			for (int i = 0; i < length; i++) {
				// The mask just read decides whether a long follows; writeLong then clears a flag
				// that is already clear, which keeps the mask and the data consistent.
				if (!chunk.isNull(i)) {
					chunk.writeLong(i, in.readLong());
				}
			}

			// Stored in the field so that readResolve can return it.
			this.chunk = chunk;
		}
	}
}
