/*
 * Stores a fixed-capacity column of floats that can hold nulls. It keeps the float values from the
 * parent array and adds a separate bit set with one bit per position to mark the null slots. Every
 * write path keeps the two in step: a null write stores 0f and sets the bit, and a float write
 * clears it. Because of that, lookups that skip nulls must test the bit rather than the stored
 * value. The many search methods share one pattern: map chunk rows to local rows, filter by
 * version, deletions or an external iterator, test nullness, then the value, and stop early once
 * the result bitmap reaches the limit. Java serialization goes through the nested serializer,
 * which writes the null bits first and then only the non-null values.
 */
package com.selsaren.chunk.array.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IArrayNullable;
import com.selsaren.chunk.IChunk;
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

import gnu.trove.set.hash.TFloatHashSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.Set;

public class ArrayChunkFloatNullable extends ArrayChunkFloat implements IArrayNullable, IChunkNullable<Float> {

	/** Serialization ID. */
	private static final long serialVersionUID = -812673566351370443L;

	/** Bit set used to represent NULL values. If bit at position 'i' is 1, then the position 'i' of the array is NULL. */
	protected final long[] nullable;

	/**
	 * An {@link IChunk} whose elements are all of type float, and accept null values.
	 *
	 * @param size The maximum number of elements in the chunk.
	 */
	public ArrayChunkFloatNullable(final int size) {
		// The parent allocates the float storage for size positions, and the flag words are sized
		// from the same value, so both cover the same positions.
		super(size);
		this.nullable = ArrayChunkNullable.createNullable(size);
	}

	@Override
	public boolean isDead() {
		// This chunk never reports itself dead, whatever has been written to it.
		return false;
	}

	@Override
	public Float read(final int position) {
		// The null bit is checked first because a null slot still holds a float (0f after
		// write(null)), and returning it would turn a null into a real value.
		if (this.isNull(position)) {
			return null;
		}
		return super.readFloat(position);
	}

	@Override
	public double readDouble(final int position) {
		// Widens the stored float without consulting the null flags, so a null position yields
		// whatever float its slot holds.
		return this.readFloat(position);
	}

	@Override
	public void writeInt(final int position, final int value) {
		// Routing through writeFloat is what clears the null bit. The int is widened to float by
		// Java's normal conversion, which can round large magnitudes.
		this.writeFloat(position, value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		// Like writeInt, this goes through writeFloat. Java's long-to-float conversion keeps only
		// about 24 bits of precision, so large longs are rounded before they are stored.
		this.writeFloat(position, value);
	}

	@Override
	public void writeFloat(final int position, final float value) {
		super.writeFloat(position, value);
		// The flag is cleared after the value is stored, so a previously null slot becomes
		// readable again.
		ArrayChunkNullable.setNotNull(this.nullable, position);
	}

	@Override
	public void write(final int position, final Object value) {
		if (value == null) {
			// The slot is zeroed before it is flagged, so code that reads raw floats, such as
			// readDouble or a parent-level transfer, sees 0f rather than a stale value.
			super.writeFloat(position, 0f);
			ArrayChunkNullable.setNull(this.nullable, position);
		} else {
			// Non-null objects are handed to the parent's conversion; this branch does not touch
			// the null bit itself.
			super.write(position, value);
		}
	}

	@Override
	public void addFloat(final int position, final float value) {
		// Clears the null bit after adding. If the null came from write(null), the slot held 0f,
		// so adding 2.5f to a null slot leaves 2.5f.
		super.addFloat(position, value);
		ArrayChunkNullable.setNotNull(this.nullable, position);
	}

	@Override
	public void reset() {
		super.reset();
		// The flags must be cleared together with the values; otherwise positions nulled before
		// the reset would still read as null.
		ArrayChunkNullable.clear(this.nullable);
	}

	@Override
	public boolean isNull(final int position) {
		return ArrayChunkNullable.isNull(this.nullable, position);
	}

	@Override
	public void transfer(
			final IWritableTable destination,
			final int destinationColumn,
			final int[] rowsMapping,
			final int numRows) {
		// The parent copies the raw floats, so a null source row arrives as its placeholder float;
		// the loop below then overwrites those destination cells with null.
		super.transfer(destination, destinationColumn, rowsMapping, numRows);
		int j = 0;
		for (int i = 0; i < numRows; ++i) {
			// rowsMapping holds numRows interleaved pairs, source first and then destination: for
			// {3,0,5,1} with numRows 2, rows 3→0 and 5→1 are visited.
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			if (this.isNull(from)) {
				destination.write(to, destinationColumn, null);
			}
		}
	}

	@Override
	public void copyInto(final int position, final IWritableCell cell) {
		// Null must be written explicitly, because copying the float would hand the cell the 0f
		// placeholder.
		if (this.isNull(position)) {
			cell.writeNull();
		} else {
			cell.writeFloat(this.readFloat(position));
		}
	}

	@Override
	public void writeFromCell(final int position, final IReadableCell cell) {
		if (cell.isNull()) {
			// Goes through write(null) so the slot gets the 0f placeholder as well as the null
			// bit.
			this.write(position, null);
		} else {
			this.writeFloat(position, cell.readFloat());
		}
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Adds a fixed 32 bytes to the parent's figure, plus 8 bytes per flag word. With 16 flag
		// words the extra is 32 + 128 = 160 bytes.
		return super.getOnHeapMemoryUsed() + 8L
				+ 16L
				+ 8L
				+ 8L * this.nullable.length;
	}

	protected void readFlags(final DataInput in) throws IOException {
		// Reads exactly as many words as this chunk's flag array holds, so the stream must have
		// been written by a chunk built with the same size.
		for (int i = 0; i < this.nullable.length; i++) {
			this.nullable[i] = in.readLong();
		}
	}

	protected void writeFlags(final DataOutput out) throws IOException {
		// Writes the words in array order, which is the order readFlags expects.
		for (long l : this.nullable) {
			out.writeLong(l);
		}
	}

	/**
	 * Replaces this chunk by a {@link Serializer} when it is serialized.
	 *
	 * @return a {@link Serializer}
	 * @throws ObjectStreamException
	 */
	Object writeReplace() throws ObjectStreamException {
		// Java serialization calls this hook and writes the returned serializer in place of the
		// chunk; the serializer's readResolve swaps the chunk back in on reading.
		return new Serializer(this);
	}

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
		int chunkRow = 0;
		// Visibility test used below: a row passes if its version is non-negative, or if it is
		// negative and less than ~epoch. For example, with epoch 5, ~epoch is -6; a version of ~7
		// (-8) passes, and a version of ~3 (-4) does not.
		final long negEpoch = ~epoch;
		// A limit of 0 means no cap. These branches skip the counter, while the branches that
		// honour a limit check it after every hit.
		if (limit == 0) {
			if (value != null) {
				final float match = (Float) value;
				while (chunkRow < chunkLimit) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = this.localRow(chunkRow, mapping);
						// The null test must come first; otherwise a null slot holding 0f would
						// match a search for 0.
						if (!this.isNull(localRow) && this.equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
					chunkRow++;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = this.localRow(chunkRow, mapping);
						// A null search value selects exactly the rows whose null bit is set; the
						// stored floats are not read.
						if (this.isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
					chunkRow++;
				}
			}
		} else {
			// Counting starts from the bits already set, so the limit bounds the whole result
			// across chunks. With 8 bits already set and a limit of 10, at most 2 more rows are
			// added here.
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = (Float) value;
				while (chunkRow < chunkLimit) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && this.equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow++;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (this.isNull(localRow)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow++;
				}
			}
		}
	}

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
			if (value != null) {
				final float match = (Float) value;
				while (chunkRow < chunkLimit) {
					final int localRow = this.localRow(chunkRow, mapping);
					if (!this.isNull(localRow) && this.equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
					chunkRow++;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int localRow = this.localRow(chunkRow, mapping);
					if (this.isNull(localRow)) {
						result.set(chunkBase + chunkRow);
					}
					chunkRow++;
				}
			}

		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = (Float) value;
				while (chunkRow < chunkLimit) {
					final int localRow = this.localRow(chunkRow, mapping);
					if (!this.isNull(localRow) && this.equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
					chunkRow++;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int localRow = this.localRow(chunkRow, mapping);
					if (this.isNull(localRow)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
					chunkRow++;
				}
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
		// The physical size of the mapped storage bounds the scan, so filter rows past this chunk
		// are left for the next one.
		final int capacity = this.getPhysicalSize(mapping);
		if (limit == 0) {
			if (value != null) {
				final float match = (Float) value;
				int chunkRow;
				// peek reads the next global row without consuming it. The row is consumed below
				// only when it falls inside this chunk, so a row that stops the loop is still
				// available to the caller.
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					// The local row was already derived from the peeked value; next only advances
					// the iterator and returns the same global row, which is what gets set in the
					// result.
					final int globalRow = filter.next();
					if (!this.isNull(localRow) && this.equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			} else {
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (this.isNull(localRow)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = (Float) value;
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!this.isNull(localRow) && this.equals(localRow, match)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (this.isNull(localRow)) {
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
	public void findRowsInSet(
			final Set<Object> values,
			final long epoch,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// The search values are turned into primitive floats once, up front, so each row costs a
		// single hash lookup.
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				// Each non-null element must be a Float; a Double or Integer fails this cast with
				// a ClassCastException.
				final float val = (Float) value;
				// Values rejected by the parent's range check are dropped here, since no stored
				// float could equal them.
				if (this.inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		// If every value was out of range and none was null, no row can match, so the scan is
		// skipped entirely.
		if (match.isEmpty() && !containsNull) {
			return;
		}
		int chunkRow = 0;
		final long negEpoch = ~epoch;
		if (limit == 0) {
			// Without null in the set, null rows are excluded before the lookup, because their 0f
			// placeholder would otherwise match a 0 in the set.
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && match.contains(this.readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
					chunkRow++;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = this.localRow(chunkRow, mapping);
						// With null in the set, a null row matches at once, and short-circuiting
						// means its placeholder is never looked up.
						if (this.isNull(localRow) || match.contains(this.readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
					chunkRow++;
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && match.contains(this.readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow++;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(this.readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow++;
				}
			}
		}
	}

	@Override
	public void findRowsInSet(
			final Set<Object> values,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (this.inRange(val)) {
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
					final int localRow = this.localRow(chunkRow, mapping);
					if (!this.isNull(localRow) && match.contains(this.readFloat(localRow))) {
						result.set(chunkBase + chunkRow);
					}
					chunkRow++;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int localRow = this.localRow(chunkRow, mapping);
					if (this.isNull(localRow) || match.contains(this.readFloat(localRow))) {
						result.set(chunkBase + chunkRow);
					}
					chunkRow++;
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					final int localRow = this.localRow(chunkRow, mapping);
					if (!this.isNull(localRow) && match.contains(this.readFloat(localRow))) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
					chunkRow++;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int localRow = this.localRow(chunkRow, mapping);
					if (this.isNull(localRow) || match.contains(this.readFloat(localRow))) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
					chunkRow++;
				}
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
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (this.inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}
		final int capacity = this.getPhysicalSize(mapping);
		if (limit == 0) {
			if (!containsNull) {
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!this.isNull(localRow) && match.contains(this.readFloat(localRow))) {
						result.set(globalRow);
					}
				}
			} else {
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (this.isNull(localRow) || match.contains(this.readFloat(localRow))) {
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
					if (!this.isNull(localRow) && match.contains(this.readFloat(localRow))) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (this.isNull(localRow) || match.contains(this.readFloat(localRow))) {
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
			if (value != null) {
				final float match = (Float) value;
				while (chunkRow < chunkLimit) {
					// Only rows with a non-negative version are considered here; the epoch rule of
					// the non-transactional searches is not applied.
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && this.equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
					chunkRow++;
				}
			} else {
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (this.isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
					chunkRow++;
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = (Float) value;
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && this.equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow++;
				}
			} else {
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (this.isNull(localRow)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow++;
				}
			}
		}
	}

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
			if (value != null) {
				final float match = (Float) value;
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					// The deletions bitmap is indexed by global row, so the chunk base is added
					// before the test and the same index is reused for the result.
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && this.equals(localRow, match)) {
							result.set(globalRow);
						}
					}
					chunkRow++;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (this.isNull(localRow)) {
							result.set(globalRow);
						}
					}
					chunkRow++;
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = (Float) value;
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && this.equals(localRow, match)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow++;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (this.isNull(localRow)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow++;
				}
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
		// This variant takes no version chunk, so only the deletions bitmap and the null test
		// filter the rows taken from the iterator.
		final int capacity = this.getPhysicalSize(mapping);
		if (limit == 0) {
			if (value != null) {
				final float match = (Float) value;
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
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
			if (value != null) {
				final float match = (Float) value;
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!deletions.get(globalRow) && !this.isNull(localRow) && this.equals(localRow, match)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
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
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(
			final Set<Object> values,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// The set handling is the same as in findRowsInSet: nulls become a flag, and out-of-range
		// floats are dropped before any row is read.
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (this.inRange(val)) {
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
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && match.contains(this.readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
					chunkRow++;
				}
			} else {
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(this.readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
					chunkRow++;
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && match.contains(this.readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow++;
				}
			} else {
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(this.readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow++;
				}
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
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (this.inRange(val)) {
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
						final int localRow = this.localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && match.contains(this.readFloat(localRow))) {
							result.set(globalRow);
						}
					}
					chunkRow++;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(this.readFloat(localRow))) {
							result.set(globalRow);
						}
					}
					chunkRow++;
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && match.contains(this.readFloat(localRow))) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow++;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = this.localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(this.readFloat(localRow))) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow++;
				}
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
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (this.inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}
		final int capacity = this.getPhysicalSize(mapping);
		if (limit == 0) {
			if (!containsNull) {
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					// Deleted rows are rejected before the float is read, and null rows before the
					// hash lookup.
					if (!deletions.get(globalRow) && !this.isNull(localRow) && match.contains(this.readFloat(localRow))) {
						result.set(globalRow);
					}
				}
			} else {
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					// The parentheses keep the deletion test applied to null rows too, so a
					// deleted null row is not returned.
					if (!deletions.get(globalRow) && (this.isNull(localRow) || match.contains(this.readFloat(localRow)))) {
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
					if (!deletions.get(globalRow) && !this.isNull(localRow) && match.contains(this.readFloat(localRow))) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				int chunkRow;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					final int localRow = this.localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!deletions.get(globalRow) && (this.isNull(localRow) || match.contains(this.readFloat(localRow)))) {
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
	public IChunk<Float> compress(
			final IRowMapping mapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<Float> defaultChunkCreator) {
		// Compression, nullable handling included, is delegated entirely to the shared float
		// helper.
		return ChunkCompressionUtil.compressChunkFloat(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	public IChunk<Float> compressAsNotNullable(
			final IRowMapping mapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<Float> defaultChunkCreator) {
		// With the identity mapping every row is kept in place, so the result is built straight
		// from this chunk's data array and the null flags are dropped; rows written as null come
		// back as their placeholder 0f.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return new ArrayChunkFloat(this.data);
		}

		// Reuses the caller's allocator, transient setting and allocation settings; the only
		// change is a lambda that asks the allocator for a float chunk with the flag false.
		final IChunkFactory<Float> nonNullableFactory = new ChunkFactory<>(
				defaultChunkCreator.getChunkAllocator(),
				defaultChunkCreator.isTransient(),
				defaultChunkCreator.getAllocationSettings(),
				(allocator, settings, size) -> allocator.allocateChunkFloat(size, false));
		final IChunk<Float> compressed = nonNullableFactory.createChunk(newChunkSize);
		// arrayMapping holds interleaved source/destination pairs, so its length halved is the row
		// count; the nullable transfer override writes null for each null source row.
		Chunks.bind(this, compressed).transfer(arrayMapping, arrayMapping.length / 2);

		// The compact chunk is wrapped with the row mapping, so callers keep addressing rows
		// through the mapping.
		return new SparseChunk<>(compressed, mapping);
	}

	/**
	 * Returns the shared empty cleaner, since the flags are a plain Java array and need no
	 * explicit release.
	 */
	@Override
	public Runnable destroyNullFlags() {
		// Always run on heap, nothing to do
		return ActiveCollector.EMPTY_CLEANER;
	}

	/**
	 * A serializer of a chunk for the store.
	 *
	 */
	private static class Serializer implements Externalizable {

		/**
		 * Holds the chunk being written, or the chunk rebuilt by readExternal, which readResolve
		 * then returns.
		 */
		ArrayChunkFloatNullable chunk;

		/**
		 * Public, no-arg constructor, only meant to be used for deserialization.
		 */
		public Serializer() {
			// Nothing to do;
		}
		
		/**
		 * @param chunk the chunk to serialize
		 */
		Serializer(ArrayChunkFloatNullable chunk) {
			// Keeps a reference to the chunk; nothing is copied until writeExternal runs.
			this.chunk = chunk;
		}
		
		Object readResolve() throws ObjectStreamException {
			// Java serialization returns this chunk in place of the serializer, so readers receive
			// a chunk rather than the wrapper.
			return chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			final ArrayChunkFloatNullable chunk = this.chunk;
			final int length = chunk.capacity();
			// The capacity is written first because readExternal needs it to build a chunk whose
			// flag array has the same length before reading the flag words.
			out.writeInt(length);
			// Flags go before values so that the reader knows which positions have a float in the
			// stream.
			chunk.writeFlags(out);

			// Only non-null positions write a float. With capacity 4 and positions 1 and 3 null,
			// the stream after the flags holds just two floats.
			for (int i = 0; i < length; i++) {
				if (!chunk.isNull(i)) {
					out.writeFloat(chunk.readFloat(i));
				}
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			int length = in.readInt();
			// Building the chunk from the stored length gives it a flag array of the size
			// readFlags will read.
			ArrayChunkFloatNullable chunk = new ArrayChunkFloatNullable(length);
			// Flags must be read before the values, because the loop below uses isNull to decide
			// which positions consume a float from the stream.
			chunk.readFlags(in);

			// This mirrors the writer: a float is read for each position whose null bit is clear,
			// and null positions keep whatever the new chunk was initialised with.
			for(int i = 0; i < length; i++) {
				if (!chunk.isNull(i)) {
					chunk.writeFloat(i, in.readFloat());
				}
			}

			// The rebuilt chunk is stored for readResolve to hand back to the stream.
			this.chunk = chunk;
		}
	}

}
