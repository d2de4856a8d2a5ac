/*
 * Stores a column of doubles in the parent's data array, plus a parallel array of long flag words
 * that records which rows are null. Typed writes and adds clear a row's flag, and writing a null
 * object stores 0 and sets it. Reads, cell copies and transfers check the flag first, so a null
 * row's stored 0 never shows up as a value. The search methods scan rows through a row mapping,
 * skip or select null rows, and can filter by version, epoch or a deletion bitmap. They set
 * matches in a result bitmap and stop once an optional limit is reached. Serialization goes
 * through a proxy that writes the capacity, the flag words and then only the non-null values.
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

import gnu.trove.set.hash.TDoubleHashSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.Set;

public class ArrayChunkDoubleNullable extends ArrayChunkDouble implements IArrayNullable, IChunkNullable<Double> {

	private static final long serialVersionUID = -812673566351370443L;

	/**
	 * Null flags for every row, held in long words and sized from the constructor's row count. The
	 * array is final, so reset clears it in place and its length never changes after construction.
	 */
	protected final long[] nullable;

	public ArrayChunkDoubleNullable(int size) {
		super(size);
		// The flags are sized from the same count as the data array, so the serializer can rebuild
		// both from the one capacity value it writes.
		this.nullable = ArrayChunkNullable.createNullable(size);
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public Double read(int position) {
		// The flag is checked first because write(null) leaves 0 in the data slot, and that 0 must
		// not be returned as a value.
		if (isNull(position)) {
			return null;
		} else {
			return super.readDouble(position);
		}
	}

	/**
	 * Widens the int and sends it through this class's writeDouble, so the row's null flag is
	 * cleared like any other typed write.
	 */
	@Override
	public void writeInt(int position, int value) {
		writeDouble(position, value);
	}

	/**
	 * Goes through writeDouble as well; a long above 2^53 in magnitude loses precision when
	 * widened to double.
	 */
	@Override
	public void writeLong(int position, long value) {
		writeDouble(position, value);
	}

	@Override
	public void writeFloat(int position, float value) {
		writeDouble(position, value);
	}

	@Override
	public void writeDouble(int position, double value) {
		// The value is stored before the flag is cleared, so a row is only marked non-null once
		// its slot holds the new value.
		super.writeDouble(position, value);
		ArrayChunkNullable.setNotNull(this.nullable, position);
	}

	@Override
	public void write(int position, Object value) {
		// A null object stores 0 and sets the flag. Any non-null object goes to the parent's write
		// unchanged.
		if (value == null) {
			super.writeDouble(position, 0);
			ArrayChunkNullable.setNull(this.nullable, position);
		} else {
			super.write(position, value);
		}
	}

	@Override
	public void addDouble(int position, double value) {
		// After the parent's add, the row is marked non-null. Adding 5 to a row that was set by
		// write(null), whose slot holds 0, gives a non-null row of value 5.
		super.addDouble(position, value);
		ArrayChunkNullable.setNotNull(this.nullable, position);
	}

	@Override
	public void reset() {
		// Clears the parent's data and all flag words together, so no row keeps a stale null mark
		// after a reset.
		super.reset();
		ArrayChunkNullable.clear(this.nullable);
	}

	@Override
	public boolean isNull(int position) {
		return ArrayChunkNullable.isNull(this.nullable, position);
	}

	@Override
	public void transfer(
		IWritableTable destination,
		int destinationColumn,
		int[] rowsMapping,
		int numRows) {
		// The parent copies the raw values first. The loop then overwrites the destination cell
		// with null for every null source row, so this order must be kept or the null writes would
		// be overwritten.
		super.transfer(destination, destinationColumn, rowsMapping, numRows);

		// rowsMapping holds (from, to) pairs at j and j + 1. With numRows 2 and {3, 0, 5, 1}, row
		// 3 goes to 0 and row 5 goes to 1; if row 5 is null, destination row 1 of the column is
		// written as null.
		for (int i = 0, j = 0; i < numRows; i++, j += 2) {
			int from = rowsMapping[j];
			int to = rowsMapping[j + 1];
			if (isNull(from)) {
				destination.write(to, destinationColumn, null);
			}
		}
	}

	@Override
	public void copyInto(int position, IWritableCell cell) {
		// Null rows reach the cell as writeNull rather than as the 0 held in the data slot.
		if (this.isNull(position)) {
			cell.writeNull();
		} else {
			cell.writeDouble(this.readDouble(position));
		}
	}

	@Override
	public void writeFromCell(int position, IReadableCell cell) {
		// A null cell goes through write(position, null), which stores 0 and sets the flag. Any
		// other cell is read as a double and clears the flag.
		if (cell.isNull()) {
			this.write(position, null);
		} else {
			this.writeDouble(position, cell.readDouble());
		}
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Adds a fixed 32 bytes plus 8 bytes per flag word. For 3 flag words that is 32 + 24 = 56
		// bytes over the parent's figure.
		return super.getOnHeapMemoryUsed()
				+ 8L
				+ 16L
				+ 8L
				+ 8L * this.nullable.length;
	}

	/**
	 * Reads exactly nullable.length longs in index order. The stream must have been written by
	 * writeFlags from a chunk of the same capacity, or the reads go out of step.
	 */
	protected void readFlags(DataInput in) throws IOException {
		for (int i = 0; i < this.nullable.length; i++) {
			this.nullable[i] = in.readLong();
		}
	}

	/**
	 * Writes every flag word in index order, with no length prefix; the reader relies on the
	 * capacity written before it.
	 */
	protected void writeFlags(DataOutput out) throws IOException {
		for (int i = 0; i < this.nullable.length; i++) {
			out.writeLong(this.nullable[i]);
		}
	}

	/**
	 * A serialization proxy: writeReplace hands this object to the stream in place of the chunk,
	 * and readResolve hands the rebuilt chunk back, so callers only ever see
	 * ArrayChunkDoubleNullable.
	 */
	private static class Serializer implements Externalizable {

		ArrayChunkDoubleNullable chunk;

		/**
		 * Externalizable needs a public no-arg constructor to create the proxy before readExternal
		 * fills it.
		 */
		public Serializer() {
		}

		Serializer(ArrayChunkDoubleNullable chunk) {
			this.chunk = chunk;
		}

		/**
		 * Returns the chunk built in readExternal in place of the proxy.
		 */
		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			ArrayChunkDoubleNullable chunk = this.chunk;
			// The stream layout is: an int capacity, the flag words, then one double for each
			// non-null row. For capacity 4 with rows 1 and 3 null, that is the int 4, the flags
			// and two doubles.
			int length = chunk.capacity();
			out.writeInt(length);
			chunk.writeFlags(out);
			// Null rows write no double, which saves space and is why the flags must come first in
			// the stream.
			for (int i = 0; i < length; i++) {
				if (!chunk.isNull(i)) {
					out.writeDouble(chunk.readDouble(i));
				}
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			int length = in.readInt();
			ArrayChunkDoubleNullable chunk = new ArrayChunkDoubleNullable(length);
			// Flags are read before the values because isNull decides which rows have a double
			// waiting in the stream.
			chunk.readFlags(in);
			// Each non-null row takes the next double. writeDouble clears a flag that is already
			// clear, so the read flags stay as written. Null rows keep whatever the fresh
			// constructor put in their slot.
			for (int i = 0; i < length; i++) {
				if (!chunk.isNull(i)) {
					chunk.writeDouble(i, in.readDouble());
				}
			}
			this.chunk = chunk;
		}

	}

	/**
	 * Standard serialization hook: the chunk is written as a Serializer proxy.
	 */
	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	/**
	 * Scans offsets 0 to chunkLimit - 1 and checks each row's visibility against epoch. Offset i
	 * is read from row localRow(i, mapping), and a match sets bit chunkBase + i. A null value
	 * selects null rows; any other value must be a Double, because the cast throws
	 * ClassCastException for other boxed types.
	 */
	@Override
	public void findRowsEqualTo(
			Object value,
			long epoch,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		final int length = chunkLimit;
		int i = 0;
		// A row is visible when its version is non-negative, or when ~epoch is greater than its
		// negative version. With epoch 5, inverseEpoch is -6: version -10 passes, since -6 > -10,
		// and version -3 is skipped.
		final long inverseEpoch = ~epoch;

		// A limit of 0 means no limit, so these loops skip the counting work.
		if (limit == 0) {
			if (value != null) {
				final double match = (double) value;
				for (; i < length; i++) {
					final long rowVersion = version.readLong(i);
					if (rowVersion >= 0 || inverseEpoch > rowVersion) {
						final int index = localRow(i, mapping);
						// The flag is checked before equals, because a null row's stored 0 would
						// otherwise match a search for 0.0.
						if (!ArrayChunkNullable.isNull(this.nullable, index)) {
							if (equals(index, match)) {
								result.set(chunkBase + i);
							}
						}
					}
				}
			} else {
				for (; i < length; i++) {
					final long rowVersion = version.readLong(i);
					if (rowVersion >= 0 || inverseEpoch > rowVersion) {
						final int index = localRow(i, mapping);
						if (ArrayChunkNullable.isNull(this.nullable, index)) {
							result.set(chunkBase + i);
						}
					}
				}
			}
		} else {
			// The count starts from the bits already in result, so the limit caps the bitmap's
			// total across calls. With 3 bits set and a limit of 5, at most 2 more rows are added
			// here.
			int resultSize = result.cardinality();
			if (value != null) {
				final double match = (double) value;
				for (; i < length; i++) {
					final long rowVersion = version.readLong(i);
					if (rowVersion >= 0 || inverseEpoch > rowVersion) {
						final int index = localRow(i, mapping);
						if (!ArrayChunkNullable.isNull(this.nullable, index)) {
							if (equals(index, match)) {
								result.set(chunkBase + i);
								resultSize++;
								if (resultSize >= limit) {
									return;
								}
							}
						}
					}
				}
			} else {
				for (; i < length; i++) {
					final long rowVersion = version.readLong(i);
					if (rowVersion >= 0 || inverseEpoch > rowVersion) {
						final int index = localRow(i, mapping);
						if (ArrayChunkNullable.isNull(this.nullable, index)) {
							result.set(chunkBase + i);
							resultSize++;
							if (resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Works the same as the epoch variant, but every row from 0 to chunkLimit - 1 is a candidate,
	 * with no version check.
	 */
	@Override
	public void findRowsEqualTo(
			Object value,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		final int length = chunkLimit;
		int i = 0;
		if (limit == 0) {
			if (value != null) {
				final double match = (double) value;
				for (; i < length; i++) {
					final int index = localRow(i, mapping);
					if (!ArrayChunkNullable.isNull(this.nullable, index)) {
						if (equals(index, match)) {
							result.set(chunkBase + i);
						}
					}
				}
			} else {
				for (; i < length; i++) {
					final int index = localRow(i, mapping);
					if (ArrayChunkNullable.isNull(this.nullable, index)) {
						result.set(chunkBase + i);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final double match = (double) value;
				for (; i < length; i++) {
					final int index = localRow(i, mapping);
					if (!ArrayChunkNullable.isNull(this.nullable, index)) {
						if (equals(index, match)) {
							result.set(chunkBase + i);
							resultSize++;
							if (resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for (; i < length; i++) {
					final int index = localRow(i, mapping);
					if (ArrayChunkNullable.isNull(this.nullable, index)) {
						result.set(chunkBase + i);
						resultSize++;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(
			Object value,
			IIntIterator filter,
			int chunkBase,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		// The bound comes from the mapping's physical size, not from a chunkLimit.
		final int length = getPhysicalSize(mapping);
		int index;
		if (limit == 0) {
			if (value != null) {
				final double match = (double) value;
				// filter yields global row ids. The loop peeks before consuming, so it stops at
				// the first id whose offset from chunkBase reaches length and leaves that id
				// unconsumed for the next chunk. Ids after it are not seen here, so they are
				// expected in ascending order.
				while (filter.hasNext() && (index = filter.peek() - chunkBase) < length) {
					final int readIndex = localRow(index, mapping);
					// The id is consumed before the checks, so every visited id is used up whether
					// it matches or not, and the global id itself is the bit that gets set.
					final int write = filter.next();
					if (!ArrayChunkNullable.isNull(this.nullable, readIndex)) {
						if (equals(readIndex, match)) {
							result.set(write);
						}
					}
				}
			} else {
				while (filter.hasNext() && (index = filter.peek() - chunkBase) < length) {
					final int readIndex = localRow(index, mapping);
					final int write = filter.next();
					if (ArrayChunkNullable.isNull(this.nullable, readIndex)) {
						result.set(write);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final double match = (double) value;
				while (filter.hasNext() && (index = filter.peek() - chunkBase) < length) {
					final int readIndex = localRow(index, mapping);
					final int write = filter.next();
					if (!ArrayChunkNullable.isNull(this.nullable, readIndex)) {
						if (equals(readIndex, match)) {
							result.set(write);
							resultSize++;
							if (resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				while (filter.hasNext() && (index = filter.peek() - chunkBase) < length) {
					final int readIndex = localRow(index, mapping);
					final int write = filter.next();
					if (ArrayChunkNullable.isNull(this.nullable, readIndex)) {
						result.set(write);
						resultSize++;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Turns the candidate set into primitive doubles once, then scans like findRowsEqualTo with
	 * the epoch visibility check. Null rows match only when the set contains null.
	 */
	@Override
	public void findRowsInSet(
			Set<Object> values,
			long epoch,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		// Non-null elements must be Double for the cast. Elements that the inRange check rejects
		// are dropped before the scan.
		final TDoubleHashSet match = new TDoubleHashSet(values.size());
		boolean containsNull = false;
		for (Object o : values) {
			if (o != null) {
				final double val = (double) o;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		// With no usable values and no null, nothing can match, so the scan is skipped and result
		// is left unchanged.
		if (match.isEmpty() && !containsNull) {
			return;
		}

		final int length = chunkLimit;
		int i = 0;
		final long inverseEpoch = ~epoch;

		if (limit == 0) {
			if (!containsNull) {
				for (; i < length; i++) {
					final long rowVersion = version.readLong(i);
					if (rowVersion >= 0 || inverseEpoch > rowVersion) {
						final int index = localRow(i, mapping);
						// Without null in the set, null rows are excluded first, so their stored 0
						// cannot match a 0.0 in the set.
						if (!ArrayChunkNullable.isNull(this.nullable, index)) {
							if (match.contains(readDouble(index))) {
								result.set(chunkBase + i);
							}
						}
					}
				}
			} else {
				for (; i < length; i++) {
					final long rowVersion = version.readLong(i);
					if (rowVersion >= 0 || inverseEpoch > rowVersion) {
						final int index = localRow(i, mapping);
						// When null is in the set, a null row matches at once. Short-circuiting
						// means readDouble is only consulted for non-null rows.
						if (ArrayChunkNullable.isNull(this.nullable, index) || match.contains(readDouble(index))) {
							result.set(chunkBase + i);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; i < length; i++) {
					final long rowVersion = version.readLong(i);
					if (rowVersion >= 0 || inverseEpoch > rowVersion) {
						final int index = localRow(i, mapping);
						if (!ArrayChunkNullable.isNull(this.nullable, index)) {
							if (match.contains(readDouble(index))) {
								result.set(chunkBase + i);
								resultSize++;
								if (resultSize >= limit) {
									return;
								}
							}
						}
					}
				}
			} else {
				for (; i < length; i++) {
					final long rowVersion = version.readLong(i);
					if (rowVersion >= 0 || inverseEpoch > rowVersion) {
						final int index = localRow(i, mapping);
						if (ArrayChunkNullable.isNull(this.nullable, index) || match.contains(readDouble(index))) {
							result.set(chunkBase + i);
							resultSize++;
							if (resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The same set search with no version check: every offset below chunkLimit is a candidate.
	 */
	@Override
	public void findRowsInSet(
			Set<Object> values,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		final TDoubleHashSet match = new TDoubleHashSet(values.size());
		boolean containsNull = false;
		for (Object o : values) {
			if (o != null) {
				final double val = (double) o;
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

		final int length = chunkLimit;
		int i = 0;

		if (limit == 0) {
			if (!containsNull) {
				for (; i < length; i++) {
					final int index = localRow(i, mapping);
					if (!ArrayChunkNullable.isNull(this.nullable, index)) {
						if (match.contains(readDouble(index))) {
							result.set(chunkBase + i);
						}
					}
				}
			} else {
				for (; i < length; i++) {
					final int index = localRow(i, mapping);
					if (ArrayChunkNullable.isNull(this.nullable, index) || match.contains(readDouble(index))) {
						result.set(chunkBase + i);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; i < length; i++) {
					final int index = localRow(i, mapping);
					if (!ArrayChunkNullable.isNull(this.nullable, index)) {
						if (match.contains(readDouble(index))) {
							result.set(chunkBase + i);
							resultSize++;
							if (resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for (; i < length; i++) {
					final int index = localRow(i, mapping);
					if (ArrayChunkNullable.isNull(this.nullable, index) || match.contains(readDouble(index))) {
						result.set(chunkBase + i);
						resultSize++;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * The same set search driven by a filter of global ids, bounded by the mapping's physical
	 * size. It stops at the first id past this chunk and leaves that id unconsumed.
	 */
	@Override
	public void findRowsInSet(
			Set<Object> values,
			IIntIterator filter,
			int chunkBase,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		final TDoubleHashSet match = new TDoubleHashSet(values.size());
		boolean containsNull = false;
		for (Object o : values) {
			if (o != null) {
				final double val = (double) o;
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

		final int length = getPhysicalSize(mapping);
		int index;

		// Here the limited branch comes first. The result is the same as in the other searches,
		// which test limit == 0 first.
		if (limit != 0) {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (filter.hasNext() && (index = filter.peek() - chunkBase) < length) {
					final int i = localRow(index, mapping);
					final int write = filter.next();
					if (!ArrayChunkNullable.isNull(this.nullable, i)) {
						if (match.contains(readDouble(i))) {
							result.set(write);
							resultSize++;
							if (resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				while (filter.hasNext() && (index = filter.peek() - chunkBase) < length) {
					final int i = localRow(index, mapping);
					final int write = filter.next();
					if (ArrayChunkNullable.isNull(this.nullable, i) || match.contains(readDouble(i))) {
						result.set(write);
						resultSize++;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		} else {
			if (!containsNull) {
				while (filter.hasNext() && (index = filter.peek() - chunkBase) < length) {
					final int i = localRow(index, mapping);
					final int write = filter.next();
					if (!ArrayChunkNullable.isNull(this.nullable, i)) {
						if (match.contains(readDouble(i))) {
							result.set(write);
						}
					}
				}
			} else {
				while (filter.hasNext() && (index = filter.peek() - chunkBase) < length) {
					final int i = localRow(index, mapping);
					final int write = filter.next();
					if (ArrayChunkNullable.isNull(this.nullable, i) || match.contains(readDouble(i))) {
						result.set(write);
					}
				}
			}
		}
	}

	/**
	 * Only rows whose version is non-negative are candidates; the epoch test is not used here.
	 */
	@Override
	public void findRowsInTransactionEqualTo(
			Object value,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result
	) {
		final int length = chunkLimit;
		int i = 0;

		if (limit == 0) {
			if (value != null) {
				final double match = (double) value;
				for (; i < length; i++) {
					// A negative version excludes the row whatever its value or null flag.
					if (version.readLong(i) >= 0) {
						final int index = localRow(i, mapping);
						if (!ArrayChunkNullable.isNull(this.nullable, index)) {
							if (equals(index, match)) {
								result.set(chunkBase + i);
							}
						}
					}
				}
			} else {
				for (; i < length; i++) {
					if (version.readLong(i) >= 0) {
						final int index = localRow(i, mapping);
						if (ArrayChunkNullable.isNull(this.nullable, index)) {
							result.set(chunkBase + i);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final double match = (double) value;
				for (; i < length; i++) {
					if (version.readLong(i) >= 0) {
						final int index = localRow(i, mapping);
						if (!ArrayChunkNullable.isNull(this.nullable, index)) {
							if (equals(index, match)) {
								result.set(chunkBase + i);
								resultSize++;
								if (resultSize >= limit) {
									return;
								}
							}
						}
					}
				}
			} else {
				for (; i < length; i++) {
					if (version.readLong(i) >= 0) {
						final int index = localRow(i, mapping);
						if (ArrayChunkNullable.isNull(this.nullable, index)) {
							result.set(chunkBase + i);
							resultSize++;
							if (resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Like the version-only search, but rows whose global index chunkBase + i is set in deletions
	 * are skipped as well.
	 */
	@Override
	public void findRowsInTransactionEqualTo(
			Object value,
			IChunkLong version,
			IBitmap deletions,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result
	) {
		final int length = chunkLimit;
		int i = 0;

		if (limit == 0) {
			if (value != null) {
				final double match = (double) value;
				for (; i < length; i++) {
					final int globalIndex = chunkBase + i;
					// Deletions are indexed by global row, not by offset or physical row, so
					// globalIndex is computed once and used both for this test and for the result
					// bit.
					if (version.readLong(i) >= 0 && !deletions.get(globalIndex)) {
						final int index = localRow(i, mapping);
						if (!ArrayChunkNullable.isNull(this.nullable, index)) {
							if (equals(index, match)) {
								result.set(globalIndex);
							}
						}
					}
				}
			} else {
				for (; i < length; i++) {
					final int globalIndex = chunkBase + i;
					if (version.readLong(i) >= 0 && !deletions.get(globalIndex)) {
						final int index = localRow(i, mapping);
						if (ArrayChunkNullable.isNull(this.nullable, index)) {
							result.set(globalIndex);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final double match = (double) value;
				for (; i < length; i++) {
					final int globalIndex = chunkBase + i;
					if (version.readLong(i) >= 0 && !deletions.get(globalIndex)) {
						final int index = localRow(i, mapping);
						if (!ArrayChunkNullable.isNull(this.nullable, index)) {
							if (equals(index, match)) {
								result.set(globalIndex);
								resultSize++;
								if (resultSize >= limit) {
									return;
								}
							}
						}
					}
				}
			} else {
				for (; i < length; i++) {
					final int globalIndex = chunkBase + i;
					if (version.readLong(i) >= 0 && !deletions.get(globalIndex)) {
						final int index = localRow(i, mapping);
						if (ArrayChunkNullable.isNull(this.nullable, index)) {
							result.set(globalIndex);
							resultSize++;
							if (resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Filter-driven search that skips ids set in deletions; no version test is applied. It stops
	 * at the first id past this chunk and leaves that id unconsumed.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		final int length = getPhysicalSize(mapping);
		int index;
		if (limit != 0) {
			int resultSize = result.cardinality();
			if (value != null) {
				final double match = (double) value;
				while (filter.hasNext()
						&& (index = filter.peek() - chunkBase) < length) {
					final int readIndex = localRow(index, mapping);
					final int write = filter.next();
					// deletions is tested with the global id just consumed from the filter, the
					// same id that goes into result.
					if (!deletions.get(write)
							&& !ArrayChunkNullable.isNull(this.nullable, readIndex)) {
						if (equals(readIndex, match)) {
							result.set(write);
							resultSize++;
							if (resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				while (filter.hasNext()
						&& (index = filter.peek() - chunkBase) < length) {
					final int readIndex = localRow(index, mapping);
					final int write = filter.next();
					if (!deletions.get(write)
							&& ArrayChunkNullable.isNull(this.nullable, readIndex)) {
						result.set(write);
						resultSize++;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		} else {
			if (value != null) {
				final double match = (double) value;
				while (filter.hasNext()
						&& (index = filter.peek() - chunkBase) < length) {
					final int readIndex = localRow(index, mapping);
					final int write = filter.next();
					if (!deletions.get(write)
							&& !ArrayChunkNullable.isNull(this.nullable, readIndex)) {
						if (equals(readIndex, match)) {
							result.set(write);
						}
					}
				}
			} else {
				while (filter.hasNext()
						&& (index = filter.peek() - chunkBase) < length) {
					final int readIndex = localRow(index, mapping);
					final int write = filter.next();
					if (!deletions.get(write)
							&& ArrayChunkNullable.isNull(this.nullable, readIndex)) {
						result.set(write);
					}
				}
			}
		}
	}

	/**
	 * Set search limited to rows with a non-negative version. Null rows match only when the set
	 * contains null.
	 */
	@Override
	public void findRowsInTransactionInSet(
			Set<Object> values,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		final TDoubleHashSet match = new TDoubleHashSet(values.size());
		boolean containsNull = false;
		for (Object o : values) {
			if (o != null) {
				final double val = (double) o;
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

		final int length = chunkLimit;
		int i = 0;

		if (limit == 0) {
			if (!containsNull) {
				for (; i < length; i++) {
					if (version.readLong(i) >= 0) {
						final int index = localRow(i, mapping);
						if (!ArrayChunkNullable.isNull(this.nullable, index)) {
							if (match.contains(readDouble(index))) {
								result.set(chunkBase + i);
							}
						}
					}
				}
			} else {
				for (; i < length; i++) {
					if (version.readLong(i) >= 0) {
						final int index = localRow(i, mapping);
						if (ArrayChunkNullable.isNull(this.nullable, index)
								|| match.contains(readDouble(index))) {
							result.set(chunkBase + i);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; i < length; i++) {
					if (version.readLong(i) >= 0) {
						final int index = localRow(i, mapping);
						if (!ArrayChunkNullable.isNull(this.nullable, index)) {
							if (match.contains(readDouble(index))) {
								result.set(chunkBase + i);
								resultSize++;
								if (resultSize >= limit) {
									return;
								}
							}
						}
					}
				}
			} else {
				for (; i < length; i++) {
					if (version.readLong(i) >= 0) {
						final int index = localRow(i, mapping);
						if (ArrayChunkNullable.isNull(this.nullable, index)
								|| match.contains(readDouble(index))) {
							result.set(chunkBase + i);
							resultSize++;
							if (resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Set search over rows with a non-negative version whose global index is not set in deletions.
	 */
	@Override
	public void findRowsInTransactionInSet(
			Set<Object> values,
			IChunkLong version,
			IBitmap deletions,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		final TDoubleHashSet match = new TDoubleHashSet(values.size());
		boolean containsNull = false;
		for (Object o : values) {
			if (o != null) {
				final double val = (double) o;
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

		final int length = chunkLimit;
		int i = 0;

		if (limit == 0) {
			if (!containsNull) {
				for (; i < length; i++) {
					final int globalIndex = chunkBase + i;
					if (version.readLong(i) >= 0 && !deletions.get(globalIndex)) {
						final int index = localRow(i, mapping);
						if (!ArrayChunkNullable.isNull(this.nullable, index)) {
							if (match.contains(readDouble(index))) {
								result.set(globalIndex);
							}
						}
					}
				}
			} else {
				for (; i < length; i++) {
					final int globalIndex = chunkBase + i;
					if (version.readLong(i) >= 0 && !deletions.get(globalIndex)) {
						final int index = localRow(i, mapping);
						if (ArrayChunkNullable.isNull(this.nullable, index)
								|| match.contains(readDouble(index))) {
							result.set(globalIndex);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; i < length; i++) {
					final int globalIndex = chunkBase + i;
					if (version.readLong(i) >= 0 && !deletions.get(globalIndex)) {
						final int index = localRow(i, mapping);
						if (!ArrayChunkNullable.isNull(this.nullable, index)) {
							if (match.contains(readDouble(index))) {
								result.set(globalIndex);
								resultSize++;
								if (resultSize >= limit) {
									return;
								}
							}
						}
					}
				}
			} else {
				for (; i < length; i++) {
					final int globalIndex = chunkBase + i;
					if (version.readLong(i) >= 0 && !deletions.get(globalIndex)) {
						final int index = localRow(i, mapping);
						if (ArrayChunkNullable.isNull(this.nullable, index)
								|| match.contains(readDouble(index))) {
							result.set(globalIndex);
							resultSize++;
							if (resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Filter-driven set search that skips ids set in deletions, with no version test. It consumes
	 * each visited id and stops at the first id past this chunk.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		final TDoubleHashSet match = new TDoubleHashSet(values.size());
		boolean containsNull = false;
		for (Object o : values) {
			if (o != null) {
				final double val = (double) o;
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

		final int length = getPhysicalSize(mapping);
		int index;

		if (limit != 0) {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (filter.hasNext()
						&& (index = filter.peek() - chunkBase) < length) {
					final int i = localRow(index, mapping);
					final int write = filter.next();
					if (!deletions.get(write)
							&& !ArrayChunkNullable.isNull(this.nullable, i)) {
						if (match.contains(readDouble(i))) {
							result.set(write);
							resultSize++;
							if (resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				while (filter.hasNext()
						&& (index = filter.peek() - chunkBase) < length) {
					final int i = localRow(index, mapping);
					final int write = filter.next();
					// The parentheses group the null test with the set lookup, so a deleted id is
					// rejected even when its row is null.
					if (!deletions.get(write)
							&& (ArrayChunkNullable.isNull(this.nullable, i)
							|| match.contains(readDouble(i)))) {
						result.set(write);
						resultSize++;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		} else {
			if (!containsNull) {
				while (filter.hasNext()
						&& (index = filter.peek() - chunkBase) < length) {
					final int i = localRow(index, mapping);
					final int write = filter.next();
					if (!deletions.get(write)
							&& !ArrayChunkNullable.isNull(this.nullable, i)) {
						if (match.contains(readDouble(i))) {
							result.set(write);
						}
					}
				}
			} else {
				while (filter.hasNext()
						&& (index = filter.peek() - chunkBase) < length) {
					final int i = localRow(index, mapping);
					final int write = filter.next();
					if (!deletions.get(write)
							&& (ArrayChunkNullable.isNull(this.nullable, i)
							|| match.contains(readDouble(i)))) {
						result.set(write);
					}
				}
			}
		}
	}

	/**
	 * Compression is handled entirely by the shared double compression helper, which receives this
	 * chunk as its source.
	 */
	@Override
	public IChunk<Double> compress(
			IRowMapping mapping,
			int[] arrayMapping,
			int newChunkSize,
			IChunkFactory<Double> defaultChunkCreator) {
		return ChunkCompressionUtil.compressChunkDouble(
				this,
				mapping,
				arrayMapping,
				newChunkSize,
				defaultChunkCreator
		);
	}

	/**
	 * With an identity mapping, the data array is wrapped as is, without null flags.
	 * Otherwise the rows are transferred into a non-nullable chunk wrapped in a sparse chunk.
	 * {@inheritDoc}
	 */
	@Override
	public IChunk<Double> compressAsNotNullable(
			IRowMapping mapping,
			int[] arrayMapping,
			int newChunkSize,
			IChunkFactory<Double> defaultChunkCreator) {
		// The mapping is compared by reference, so only the shared identity instance takes this
		// shortcut; its null flags are not carried into the result.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return new ArrayChunkDouble(this.data);
		} else {
			// The factory copies the default creator's allocator, transient setting and allocation
			// settings, and allocates double chunks with the false flag passed to
			// allocateChunkDouble.
			final IChunkFactory<Double> nonNullableFactory
					= new ChunkFactory<>(
					defaultChunkCreator.getChunkAllocator(),
					defaultChunkCreator.isTransient(),
					defaultChunkCreator.getAllocationSettings(),
					(allocator, settings, size) -> allocator.allocateChunkDouble(size, false)
			);
			final IChunk<Double> compressed = nonNullableFactory.createChunk(newChunkSize);
			// arrayMapping holds (from, to) pairs, so its length over 2 is the row count: a length
			// of 6 moves 3 rows.
			Chunks.bind(this, compressed).transfer(arrayMapping, arrayMapping.length / 2);
			return new SparseChunk<>(compressed, mapping);
		}
	}

	/**
	 * The flags live in this chunk's own heap array, so nothing is released here and the shared
	 * empty cleaner is returned.
	 */
	@Override
	public Runnable destroyNullFlags() {
		return ActiveCollector.EMPTY_CLEANER;
	}
}
