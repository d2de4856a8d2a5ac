/*
 * Stores a column of nullable ints by pairing the inherited int value buffer with a separate long
 * buffer of per-row flags, where a set bit means a value is present and a cleared bit means null.
 * Writing a value sets the flag before storing the value, while writing null only clears the flag.
 * Every search resolves each chunk row through the row mapping, skips rows hidden by version,
 * deletions or an iterator filter, tests the flag and then the value, and sets the global row in
 * the result bitmap, stopping early once a nonzero limit is reached. Destruction, replacement,
 * compression and memory accounting extend the parent's handling to the flag buffer. Serialization
 * goes through a nested Externalizable proxy that writes the flags followed by the non-null values
 * only.
 */
package com.selsaren.chunk.buffer.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.buf.IBufferAllocator;
import com.selsaren.buf.impl.Buffers;
import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.IArrayNullable;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkNullable;
import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.chunk.impl.SparseChunk;
import com.selsaren.index.impl.Bits;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

import gnu.trove.set.hash.TIntHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.nio.LongBuffer;
import java.util.Set;

/**
 * A buffer-based chunk of nullable integers.
 * <p>
 * The {@code null}ness of the entries is stored in a {@link LongBuffer} (the {@link #nulls} field) separately from the
 * values.
 */
public class BufferChunkPrimitiveIntsNullable extends BufferChunkPrimitiveInts
		implements IChunkPrimitiveInteger, IArrayNullable, IChunkNullable<Integer> {

	/** Bit set used to discriminate the {@code null} entries. */
	protected LongBuffer nulls;

	/**
	 * No-arg constructor.
	 */
	public BufferChunkPrimitiveIntsNullable() {
	}

	/**
	 * Constructor of a chunk with a given row count.
	 *
	 * @param chunkSize The max number of rows in this chunk.
	 * @param alloc The allocator of the underlying buffers.
	 */
	public BufferChunkPrimitiveIntsNullable(int chunkSize, IBufferAllocator alloc) {
		super(chunkSize, alloc);
		// The flag buffer is sized by Bits.longWordCount for chunkSize rows, so readBit and
		// writeBit can address one bit per row position.
		this.nulls = alloc.allocateLongBuffer(Bits.longWordCount(chunkSize));
	}

	@Override
	public boolean isNull(int position) {
		// Null is decided only from the flag bit, whatever int sits in the value buffer at that
		// position.
		return 0 == Buffers.readBit(this.nulls, position); // 0 <=> data is null
	}

	@Override
	public Integer read(int position) {
		if (isNull(position))
			return null;
		// Checking the flag first lets a null row return null instead of the stale int left behind
		// by an earlier write.
		return super.readInt(position);
	}

	@Override
	public long readLong(int position) {
		// This widens the stored int and, unlike read, does not consult the null flags; readFloat
		// and readDouble below behave the same way.
		return readInt(position);
	}

	@Override
	public float readFloat(int position) {
		return readInt(position);
	}

	@Override
	public double readDouble(int position) {
		return readInt(position);
	}

	@Override
	public void write(int position, Object value) {
		if (null == value) {
			// Only the flag is cleared; the value buffer keeps its previous int, which isNull
			// hides from read and from the searches.
			Buffers.writeBit(this.nulls, position, 0);
		} else {
			// A non-null value must be an Integer, or the cast throws ClassCastException; it then
			// goes through writeInt so the flag gets set.
			writeInt(position, (Integer) value);
		}
	}

	@Override
	public void writeInt(int position, int value) {
		// Setting the flag here means every path that stores a value, including write and
		// writeFromCell, also marks the row present.
		Buffers.writeBit(this.nulls, position, 1); // 1 <=> isNotNull
		super.writeInt(position, value);
	}

	@Override
	public void addInt(int position, int addedValue) {
		Buffers.writeBit(this.nulls, position, 1); // 1 <=> isNotNull
		// Marks the row present, then lets the parent add to whatever int is already stored at
		// that position.
		super.addInt(position, addedValue);
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// rowsMapping holds interleaved (source, destination) pairs, so j advances by two per row.
		// Example: numRows 2 with {4, 0, 7, 1} copies row 4 to row 0 and row 7 to row 1 of
		// destinationColumn, writing null where the source flag is cleared.
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++], to = rowsMapping[j++];
			if (isNull(from))
				destination.write(to, destinationColumn, null);
			else
				destination.writeInt(to, destinationColumn, readInt(from));
		}
	}

	@Override
	public void copyInto(int position, IWritableCell cell) {
		// Null rows become writeNull on the cell, so the receiving cell never sees the stale int
		// stored under a null flag.
		if (isNull(position))
			cell.writeNull();
		else
			cell.writeInt(readInt(position));
	}

	@Override
	public void writeFromCell(int position, IReadableCell cell) {
		if (cell.isNull()) {
			write(position, null);
		} else {
			writeInt(position, cell.readInt());
		}
	}

	@Override
	public Runnable destroy() {
		// The parent's cleaner and the flag-buffer deallocator are merged into a single Runnable,
		// so running it releases both buffers.
		return ActiveCollector.merge(super.destroy(), destroyNullFlags());
	}

	@Override
	public void reset() {
		super.reset();
		// Zeroing the flags after the parent reset leaves every row reading as null until it is
		// written again.
		Buffers.zeroize(this.nulls);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Memory is estimated by adding the flag buffer's cost to the parent figure: 8 bytes for
		// the reference, a fixed 16, and 8 bytes per long of capacity. Example: a capacity of 2
		// longs adds 8 + 16 + 16 = 40 bytes.
		long footprint = super.getOnHeapMemoryUsed();
		footprint += 8L; // nulls ref
		footprint += 16L;
		footprint += 8L * this.nulls.capacity(); // data
		return footprint;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// Off-heap memory counts the flag buffer only when it is direct; a heap buffer is already
		// covered by the on-heap estimate.
		return this.nulls.isDirect()
				? super.getOffHeapMemoryUsed() + DirectBufferAllocator.getAllocatedMemory(this.nulls)
				: super.getOffHeapMemoryUsed();
	}

	/**
	 * Sets, in result, the global row (chunkBase + chunkRow) of each of the first chunkLimit chunk
	 * rows that is visible at epoch and whose value equals value, with a null value matching null
	 * rows. Versions are read at chunkRow, while flags and values are read at the row that
	 * localRow derives from the mapping.
	 */
	@Override
	public void findRowsEqualTo(Object value, long epoch, IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result) {
		int chunkRow = 0;
		// Rows with a negative version are visible only if their version is older than the epoch
		final long negEpoch = ~epoch;
		// A limit of 0 means no cap; the limited branch below repeats the same loops with a
		// counter and an early return.
		if (limit == 0) {
			if (value != null) {
				// The value is unboxed once before the loop, so each row comparison works on a
				// primitive int.
				final int match = (Integer) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					// With epoch 5, negEpoch is -6; a row version of -7 passes this test and -5
					// does not, while any version of 0 or more always passes.
					if (rowVersion >= 0L || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						// The flag test comes first so a null row never matches an int, even one
						// equal to its stale stored value.
						if (!isNull(localRow) && equals(localRow, match))
							result.set(chunkBase + chunkRow);
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0L || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow))
							result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			// The count starts from the bits already in result, so the limit caps the whole result
			// and not only this chunk. Example: with 3 bits already set and limit 5, the loop
			// returns right after setting the second new match.
			int resultSize = result.cardinality();
			if (value != null) {
				final int match = (Integer) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0L || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit)
								return;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0L || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit)
								return;
						}
					}
				}
			}
		}
	}

	/**
	 * Same search as the epoch variant but with no visibility test, so all of the first chunkLimit
	 * rows are candidates.
	 */
	@Override
	public void findRowsEqualTo(Object value, int chunkBase, int chunkLimit, IRowMapping mapping,
			int limit, IBitmap result) {
		int chunkRow = 0;
		if (limit == 0) {
			if (value != null) {
				final int match = (Integer) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && equals(localRow, match))
						result.set(chunkBase + chunkRow);
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow))
						result.set(chunkBase + chunkRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final int match = (Integer) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit)
							return;
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit)
							return;
					}
				}
			}
		}
	}

	/**
	 * Instead of scanning a row range, this walks the global rows yielded by filter; capacity from
	 * getPhysicalSize(mapping) bounds which of them fall in this chunk.
	 */
	@Override
	public void findRowsEqualTo(Object value, IIntIterator filter, int chunkBase, IRowMapping mapping,
			int limit, IBitmap result) {
		final int capacity = getPhysicalSize(mapping);
		if (limit != 0) {
			int resultSize = result.cardinality();
			int chunkRow, localRow, globalRow;
			if (value != null) {
				final int match = (Integer) value;
				// peek is called before next so that the first filter row beyond this chunk stays
				// unconsumed, leaving the iterator positioned for the following chunk. Example:
				// chunkBase 128 and capacity 64 stop at global row 192 without taking it.
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					// The global row comes from the iterator itself, so it is set in result as is
					// rather than being rebuilt from chunkBase.
					globalRow = filter.next();
					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
						if (++resultSize >= limit)
							return;
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (isNull(localRow)) {
						result.set(globalRow);
						if (++resultSize >= limit)
							return;
					}
				}
			}
		} else {
			int chunkRow, localRow, globalRow;
			if (value != null) {
				final int match = (Integer) value;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!isNull(localRow) && equals(localRow, match))
						result.set(globalRow);
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (isNull(localRow))
						result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Matches rows whose value is in values, or which are null when values contains null, among
	 * the first chunkLimit rows visible at epoch.
	 */
	@Override
	public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result) {
		// The set of candidates is unboxed once into a primitive hash set so each row test avoids
		// boxing.
		final TIntHashSet match = new TIntHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final int val = (Integer) value;
				// Values rejected by inRange cannot match any row here and are left out of the
				// set.
				if (inRange(val))
					match.add(val);
			} else {
				// A null element does not go into the int set; it only switches the loops to the
				// variants that also accept null rows.
				containsNull = true;
			}
		}
		// With no usable value and no null, no row can match, so the scan is skipped entirely.
		if (match.isEmpty() && !containsNull)
			return;
		int chunkRow = 0;
		// Rows with a negative version are visible only if their version is older than the epoch
		final long negEpoch = ~epoch;
		if (limit == 0) {
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0L || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						// readInt is called only after the flag test, so stale ints under null
						// rows never reach the set lookup.
						if (!isNull(localRow) && match.contains(readInt(localRow)))
							result.set(chunkBase + chunkRow);
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0L || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						// When null is requested, a null row matches through the short-circuit
						// without reading its value.
						if (isNull(localRow) || match.contains(readInt(localRow)))
							result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0L || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readInt(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit)
								return;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0L || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readInt(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit)
								return;
						}
					}
				}
			}
		}
	}

	/**
	 * Set search with no visibility test: all of the first chunkLimit rows are candidates.
	 */
	@Override
	public void findRowsInSet(Set<Object> values, int chunkBase, int chunkLimit, IRowMapping mapping,
			int limit, IBitmap result) {
		final TIntHashSet match = new TIntHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final int val = (Integer) value;
				if (inRange(val))
					match.add(val);
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull)
			return;
		int chunkRow = 0;
		if (limit == 0) {
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && match.contains(readInt(localRow)))
						result.set(chunkBase + chunkRow);
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow) || match.contains(readInt(localRow)))
						result.set(chunkBase + chunkRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit)
							return;
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow) || match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit)
							return;
					}
				}
			}
		}
	}

	/**
	 * Set search over the rows yielded by filter, with the same peek-then-next stop rule as the
	 * filtered equality search.
	 */
	@Override
	public void findRowsInSet(Set<Object> values, IIntIterator filter, int chunkBase, IRowMapping mapping,
			int limit, IBitmap result) {
		final TIntHashSet match = new TIntHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final int val = (Integer) value;
				if (inRange(val))
					match.add(val);
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull)
			return;
		// capacity is read only after the early return, so an unmatchable set leaves filter
		// untouched.
		final int capacity = getPhysicalSize(mapping);
		if (limit != 0) {
			int resultSize = result.cardinality();
			int chunkRow, localRow, globalRow;
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!isNull(localRow) && match.contains(readInt(localRow))) {
						result.set(globalRow);
						if (++resultSize >= limit)
							return;
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (isNull(localRow) || match.contains(readInt(localRow))) {
						result.set(globalRow);
						if (++resultSize >= limit)
							return;
					}
				}
			}
		} else {
			int chunkRow, localRow, globalRow;
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!isNull(localRow) && match.contains(readInt(localRow)))
						result.set(globalRow);
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (isNull(localRow) || match.contains(readInt(localRow)))
						result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Only rows whose version is 0 or more are considered, with no epoch comparison, so rows with
	 * any negative version are skipped.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result) {
		int chunkRow = 0;
		if (limit == 0) {
			if (value != null) {
				final int match = (Integer) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match))
							result.set(chunkBase + chunkRow);
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow))
							result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final int match = (Integer) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit)
								return;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit)
								return;
						}
					}
				}
			}
		}
	}

	/**
	 * As the previous method, but a row is also skipped when its global row is set in deletions,
	 * which is indexed by global row, not chunk row.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deletions,
			int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		int chunkRow = 0;
		if (limit == 0) {
			if (value != null) {
				final int match = (Integer) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					// The cheaper version test runs before the bitmap lookup, and deletions is not
					// consulted for negative versions.
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match))
							result.set(globalRow);
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow))
							result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final int match = (Integer) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);
							if (++resultSize >= limit)
								return;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(globalRow);
							if (++resultSize >= limit)
								return;
						}
					}
				}
			}
		}
	}

	/**
	 * Filtered equality search with deletions: no version is read here, so the filter is expected
	 * to supply only candidate rows, and deleted ones are dropped.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions,
			int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		final int capacity = getPhysicalSize(mapping);
		if (limit != 0) {
			int resultSize = result.cardinality();
			int chunkRow, localRow, globalRow;
			if (value != null) {
				final int match = (Integer) value;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					// Checking deletions first avoids reading the flag and value of deleted rows.
					if (!deletions.get(globalRow) && !isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
						if (++resultSize >= limit)
							return;
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && isNull(localRow)) {
						result.set(globalRow);
						if (++resultSize >= limit)
							return;
					}
				}
			}
		} else {
			int chunkRow, localRow, globalRow;
			if (value != null) {
				final int match = (Integer) value;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && !isNull(localRow) && equals(localRow, match))
						result.set(globalRow);
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && isNull(localRow))
						result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Set search over rows with a version of 0 or more, with the same null handling and early
	 * return as the other set searches.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result) {
		final TIntHashSet match = new TIntHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final int val = (Integer) value;
				if (inRange(val))
					match.add(val);
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull)
			return;
		int chunkRow = 0;
		if (limit == 0) {
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readInt(localRow)))
							result.set(chunkBase + chunkRow);
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readInt(localRow)))
							result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readInt(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit)
								return;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readInt(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit)
								return;
						}
					}
				}
			}
		}
	}

	/**
	 * Set search that combines the non-negative version test with the deletions bitmap, both
	 * evaluated per global row.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deletions,
			int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		final TIntHashSet match = new TIntHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final int val = (Integer) value;
				if (inRange(val))
					match.add(val);
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull)
			return;
		int chunkRow = 0;
		if (limit == 0) {
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readInt(localRow)))
							result.set(globalRow);
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readInt(localRow)))
							result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readInt(localRow))) {
							result.set(globalRow);
							if (++resultSize >= limit)
								return;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readInt(localRow))) {
							result.set(globalRow);
							if (++resultSize >= limit)
								return;
						}
					}
				}
			}
		}
	}

	/**
	 * Filtered set search with deletions; like the filtered equality variant, no version is read.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions,
			int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		final TIntHashSet match = new TIntHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final int val = (Integer) value;
				if (inRange(val))
					match.add(val);
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull)
			return;
		final int capacity = getPhysicalSize(mapping);
		if (limit != 0) {
			int resultSize = result.cardinality();
			int chunkRow, localRow, globalRow;
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && !isNull(localRow) && match.contains(readInt(localRow))) {
						result.set(globalRow);
						if (++resultSize >= limit)
							return;
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					// The parentheses keep the deletion test applied to null rows as well as to
					// matching values.
					if (!deletions.get(globalRow) && (isNull(localRow) || match.contains(readInt(localRow)))) {
						result.set(globalRow);
						if (++resultSize >= limit)
							return;
					}
				}
			}
		} else {
			int chunkRow, localRow, globalRow;
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && !isNull(localRow) && match.contains(readInt(localRow)))
						result.set(globalRow);
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && (isNull(localRow) || match.contains(readInt(localRow))))
						result.set(globalRow);
				}
			}
		}
	}

	@Override
	public Runnable replaceBy(IChunk<?> replacement) {
		// Replacing a chunk by itself must free nothing, hence the empty cleaner.
		if (replacement == this) {
			return ActiveCollector.EMPTY_CLEANER;
		} else if (replacement instanceof BufferChunkPrimitiveInts
				&& !(replacement instanceof BufferChunkPrimitiveIntsNullable)) {
			// A non-nullable int chunk that shares this value buffer takes it over, so only the
			// flag buffer is freed; destroying everything would release memory still in use by the
			// replacement.
			assert ((BufferChunkPrimitiveInts) replacement).buffer == this.buffer;
			return destroyNullFlags();
		} else {
			// Any other replacement shares neither buffer, so both are released.
			return destroy();
		}
	}

	@Override
	public IChunk<Integer> compress(IRowMapping mapping, int[] arrayMapping, int newChunkSize,
			IChunkFactory<Integer> defaultChunkCreator) {
		return ChunkCompressionUtil.compressChunkInteger(this, mapping, arrayMapping,
				newChunkSize, defaultChunkCreator);
	}

	@Override
	public IChunk<Integer> compressAsNotNullable(IRowMapping mapping, int[] arrayMapping, int newChunkSize,
			IChunkFactory<Integer> defaultChunkCreator) {
		// With the identity mapping the values are already in place, so the new chunk wraps the
		// same value buffer and simply ignores the flags.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return new BufferChunkPrimitiveInts(this.buffer);
		} else {
			// The factory keeps the allocator, transient setting and allocation settings of
			// defaultChunkCreator but always allocates a non-nullable int chunk.
			final IChunkFactory<Integer> nonNullableFactory = new ChunkFactory<>(
					defaultChunkCreator.getChunkAllocator(),
					defaultChunkCreator.isTransient(),
					defaultChunkCreator.getAllocationSettings(),
					(allocator, settings, size) -> allocator.allocateChunkInteger(size, false));
			final IChunk<Integer> compressed = nonNullableFactory.createChunk(newChunkSize);
			// arrayMapping is read as (source, destination) pairs, hence length / 2 rows moved
			// into the compact chunk, which SparseChunk then exposes through mapping.
			Chunks.bind(this, compressed).transfer(arrayMapping, arrayMapping.length / 2);
			return new SparseChunk<>(compressed, mapping);
		}
	}

	@Override
	public Runnable destroyNullFlags() {
		// Only the flag buffer is covered, leaving the value buffer to the parent or to a chunk
		// that has taken it over.
		return new BufferChunkAllocator.BufferDeallocator(this.nulls);
	}

	protected void readFlags(ObjectInput in) throws IOException {
		// The flag buffer is replaced by the one read from the stream, so it must be called before
		// any value is read back.
		this.nulls = Buffers.readExternalLong(in);
	}

	protected void writeFlags(ObjectOutput out) throws IOException {
		Buffers.writeExternal(this.nulls, out);
	}

	Object writeReplace() throws ObjectStreamException {
		// Java serialization writes the Serializer proxy in place of this chunk, and its
		// readResolve turns it back into a chunk on reading.
		return new Serializer(this);
	}

	private static class Serializer implements Externalizable {

		/**
		 * Holds the chunk to write on the sending side, or the rebuilt chunk on the receiving
		 * side.
		 */
		BufferChunkPrimitiveIntsNullable chunk;

		/** Constructor. Required by {@link Externalizable} */
		public Serializer() {
		}

		/**
		 * Constructor.
		 *
		 * @param chunk Chunk to serialize
		 */
		Serializer(BufferChunkPrimitiveIntsNullable chunk) {
			this.chunk = chunk;
		}

		Object readResolve() throws ObjectStreamException {
			// Returns the chunk built in readExternal, so callers of deserialization receive a
			// chunk and not the proxy.
			return this.chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			final BufferChunkPrimitiveIntsNullable chunk = this.chunk;
			// The stream format is the capacity, then the flags, then one int for each non-null
			// row in ascending row order; readExternal relies on this order.
			final int length = chunk.capacity();
			out.writeInt(length);
			chunk.writeFlags(out);
			for (int i = 0; i < length; i++) {
				// Values of null rows are not written, so a chunk full of nulls costs only the
				// length and flags.
				if (!chunk.isNull(i)) {
					out.writeInt(chunk.readInt(i));
				}
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			final int length = in.readInt();
			// The rebuilt chunk takes its buffers from the transient allocator, not from whatever
			// allocator the original chunk used.
			final BufferChunkPrimitiveIntsNullable chunk =
					new BufferChunkPrimitiveIntsNullable(
							length,
							Chunks.transientAllocator().getBufferAllocator());
			// Flags must be restored before the loop, because isNull decides which rows consume an
			// int from the stream.
			chunk.readFlags(in);
			for (int i = 0; i < length; i++) {
				if (!chunk.isNull(i)) {
					// writeInt also sets the flag bit, which matches the bit just read for this
					// row.
					chunk.writeInt(i, in.readInt());
				}
			}
			this.chunk = chunk;
		}
	}
}
