/*
 * Stores a chunk of long values that may be null. The values live in the inherited long buffer,
 * and a separate LongBuffer of flags holds one bit per position: 1 means a value is present and 0
 * means null. Writers set or clear that bit before touching the value, and readers test it first.
 * The search methods walk chunk rows, translate each one through an IRowMapping, and filter by
 * version, deletion bitmap or iterator. Matching global rows are set in a bitmap, with an optional
 * cap on its size. Cleanup, memory accounting and externalization each handle both buffers.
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
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.chunk.impl.SparseChunk;
import com.selsaren.index.impl.Bits;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

import gnu.trove.set.hash.TLongHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.nio.LongBuffer;
import java.util.Set;

public class BufferChunkLongNullable extends BufferChunkLong implements IArrayNullable, IChunkNullable<Long> {

	private static final long serialVersionUID = -7091257196552339111L;

	/**
	 * Holds one presence bit per position, packed into long words. Every read path consults it
	 * before trusting the value buffer, because the value slot of a null position is not cleared.
	 */
	protected LongBuffer nulls;

	public BufferChunkLongNullable() {
	}

	public BufferChunkLongNullable(int chunkSize, IBufferAllocator allocator) {
		super(chunkSize, allocator);
		// Sizes the flag buffer as Bits.longWordCount(chunkSize) words. Positions read as null
		// before their first write only if the allocator returns a zeroed buffer, since isNull
		// tests for a 0 bit.
		nulls = allocator.allocateLongBuffer(Bits.longWordCount(chunkSize));
	}

	@Override
	public boolean isNull(int position) {
		// A cleared bit means null, so a zeroed flag buffer, for example after reset, reports
		// every position as null.
		return 0 == Buffers.readBit(nulls, position);
	}

	@Override
	public Long read(int position) {
		// Boxes the stored long only after the flag check. A null position therefore yields null
		// rather than whatever long is left in the value buffer.
		if (this.isNull(position)) {
			return null;
		} else {
			return super.readLong(position);
		}
	}

	@Override
	public float readFloat(int position) {
		// This path has no null check: it converts the stored long directly, so on a null position
		// it returns the leftover content of the value slot.
		return (float) this.readLong(position);
	}

	@Override
	public double readDouble(int position) {
		return this.readLong(position);
	}

	@Override
	public void write(int position, Object value) {
		// Null only clears the presence bit and leaves the old long in the value buffer. A
		// non-null argument must be a Long, because the cast throws ClassCastException for any
		// other type.
		if (null == value) {
			Buffers.writeBit(nulls, position, 0);
		} else {
			this.writeLong(position, (Long) value);
		}
	}

	@Override
	public void writeInt(int position, int value) {
		// Widens the int and goes through writeLong, so the presence bit gets set on this path
		// too.
		this.writeLong(position, value);
	}

	@Override
	public void writeLong(int position, long value) {
		// Marks the position present and then stores the value. A later read therefore sees both
		// the bit and the new long.
		Buffers.writeBit(nulls, position, 1);
		super.writeLong(position, value);
	}

	@Override
	public void addLong(int position, long addedValue) {
		// Marks the position present and then adds to whatever long is stored. On a position that
		// was null, the sum starts from the leftover slot content rather than from zero.
		Buffers.writeBit(nulls, position, 1);
		super.addLong(position, addedValue);
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// rowsMapping is read as interleaved source/destination pairs, so numRows pairs use
		// 2*numRows entries. For example, {3,0,7,1} with numRows 2 copies row 3 to row 0 and row 7
		// to row 1. Nulls are copied as explicit null writes.
		int j = 0;
		for (int i = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];

			if (this.isNull(from)) {
				destination.write(to, destinationColumn, null);
			} else {
				destination.writeLong(to, destinationColumn, this.readLong(from));
			}
		}
	}

	@Override
	public void copyInto(int position, IWritableCell cell) {
		// Null positions become writeNull on the cell, so the cell never receives the stale long
		// from a null slot.
		if (this.isNull(position)) {
			cell.writeNull();
		} else {
			cell.writeLong(this.readLong(position));
		}

	}

	@Override
	public void writeFromCell(int position, IReadableCell cell) {
		// Routes a null cell through write(position, null) so that only the flag is cleared, and
		// routes a value through writeLong so that the flag is set.
		if (cell.isNull()) {
			this.write(position, null);
		} else {
			this.writeLong(position, cell.readLong());
		}
	}

	@Override
	public Runnable destroy() {
		// Combines the parent's cleanup with the release of the flag buffer into a single Runnable
		// for the caller to run.
		return ActiveCollector.merge(
				super.destroy(),
				this.destroyNullFlags());
	}

	@Override
	public void reset() {
		super.reset();
		// After the parent reset, zeroing the flags turns every position to null.
		Buffers.zeroize(nulls);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Adds 8 bytes for the field reference and 16 for the buffer header, plus 8 bytes per long
		// word only when the flags are on heap. A heap buffer of 4 words adds 8 + 16 + 32 = 56
		// bytes.
		long footprint = super.getOnHeapMemoryUsed();
		// References
		footprint += 8L;
		// LongBuffer headers
		footprint += 16L;
		if (!this.nulls.isDirect()) {
			footprint += 8L * this.nulls.capacity();
		}
		return footprint;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// A direct flag buffer is counted here with its allocated size instead of in the on-heap
		// total, so each byte of the flags is reported only once.
		return this.nulls.isDirect()
				? super.getOffHeapMemoryUsed() + DirectBufferAllocator.getAllocatedMemory(this.nulls)
			    : super.getOffHeapMemoryUsed();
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

		// Iterate over chunk, collect qualifying rows
		int chunkRow = 0;

		// With epoch 5, negEpoch is -6. A negative version of -7 (that is, ~6) passes the test
		// below, while -6 (~5) and -5 (~4) fail it. Any non-negative version always passes.
		final long negEpoch = ~epoch;
		// Each search is written as four loops, split by whether a limit applies and whether the
		// value is null. Null selects rows whose flag is clear. A non-null value selects present
		// rows that compare equal.
		if (limit == 0) {
			// Unlimited
			if (value != null) {
				final long match = (Long) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					// The version chunk is indexed by the unmapped chunk row, while flags and
					// values are read at the physical row that localRow returns for the mapping.
					final long rowVersion = version.readLong(chunkRow);
					// Row is not deleted, or was deleted after the given epoch
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						// The isNull test runs first, so a null slot is never compared against the
						// match value.
						if (!this.isNull(localRow) && this.equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					// Row is not deleted, or was deleted after the given epoch
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			// The limit caps the total size of result, including bits set before this call. With
			// limit 10 and cardinality 9, the first match brings the count to 10 and stops the
			// loop. The counter grows on every match, even when that bit was already set.
			int resultSize = result.cardinality();
			if (value != null) {
				final long match = (Long) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					// Row is not deleted, or was deleted after the given epoch
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && this.equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					// Row is not deleted, or was deleted after the given epoch
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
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
		// Iterate over chunk, collect qualifying rows
		int chunkRow = 0;
		// This overload reads no versions, so every chunk row below chunkLimit is a candidate.
		if (limit == 0) {
			if (value != null) {
				final long match = (Long) value;
				// Unlimited
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = localRow(chunkRow, mapping);
					if (!this.isNull(localRow) && this.equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = localRow(chunkRow, mapping);
					if (this.isNull(localRow)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final long match = (Long) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = localRow(chunkRow, mapping);
					if (!this.isNull(localRow) && this.equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = localRow(chunkRow, mapping);
					if (this.isNull(localRow)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							break;
						}
					}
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
		// Iterate over filtered chunk rows, collect qualifying rows
		final int capacity = getPhysicalSize(mapping);

		// The loops below take rows from the filter as global indexes. Subtracting chunkBase gives
		// the chunk row, which must be below the physical size that getPhysicalSize reports for
		// the mapping.
		int globalRow;
		int localRow;
		int chunkRow;
		if (limit == 0) {
			// Unlimited
			if (value != null) {
				final long match = (long) value;
				// peek runs before next, so the first row at or beyond capacity stays unconsumed
				// in the iterator when the loop ends. Rows inside the range are consumed whether
				// or not they match.
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!this.isNull(localRow) && this.equals(localRow, match)) {
						// The result bit is the filter's global row itself, so no chunkBase offset
						// is added here.
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (this.isNull(localRow)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final long match = (long) value;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!this.isNull(localRow) && this.equals(localRow, match)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (this.isNull(localRow)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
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

		// Builds a primitive set of the requested non-null values. A null in the request only sets
		// containsNull, which widens the match to null rows.
		final TLongHashSet match = new TLongHashSet(values.size());
		boolean containsNull = false;

		// Test first if values in range
		for (Object value : values) {
			if (value != null) {
				long val = (Long) value;
				// Requested values that fail inRange are dropped before scanning. For example, {3,
				// null, 99} with 99 out of range leaves match = {3} with containsNull true, so
				// rows holding 3 or null qualify.
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}

		// If every requested value was dropped and there is no null, nothing can match, and result
		// is left untouched.
		if (match.isEmpty() && !containsNull) {
			return;
		}

		// Iterate over chunk, collect qualifying rows
		int chunkRow = 0;

		final long negEpoch = ~epoch;
		if (limit == 0) {
			// Unlimited
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					// Row is not deleted, or was deleted after the given epoch
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						// The short-circuit keeps readLong from being used on a null position in
						// the set lookup.
						if (!this.isNull(localRow) && match.contains(this.readLong(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					// Row is not deleted, or was deleted after the given epoch
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						// When null is requested, a null row qualifies without any lookup. Only
						// present rows are read and tested against the set.
						if (this.isNull(localRow) || match.contains(this.readLong(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					// Row is not deleted, or was deleted after the given epoch
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && match.contains(this.readLong(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = version.readLong(chunkRow);
					// Row is not deleted, or was deleted after the given epoch
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(this.readLong(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(
			Set<Object> values,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {

		// Same set preparation as the versioned overload, but the scan that follows checks no row
		// versions.
		final TLongHashSet match = new TLongHashSet(values.size());
		boolean containsNull = false;

		// Test first if values in range
		for (Object value : values) {
			if (value != null) {
				long val = (Long) value;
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

		// Iterate over chunk, collect qualifying rows
		int chunkRow = 0;
		if (limit == 0) {
			// Unlimited
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = localRow(chunkRow, mapping);
					if (!this.isNull(localRow) && match.contains(this.readLong(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = localRow(chunkRow, mapping);
					if (this.isNull(localRow) || match.contains(this.readLong(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = localRow(chunkRow, mapping);
					if (!this.isNull(localRow) && match.contains(this.readLong(localRow))) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int localRow = localRow(chunkRow, mapping);
					if (this.isNull(localRow) || match.contains(this.readLong(localRow))) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(
			Set<Object> values,
			IIntIterator filter,
			int chunkBase,
			IRowMapping mapping,
			int limit,
			IBitmap result) {

		// Same set preparation. The scan that follows is driven by the filter iterator and bounded
		// by the physical size, like the filtered equality search.
		final TLongHashSet match = new TLongHashSet(values.size());
		boolean containsNull = false;

		// Test first if values in range
		for (Object value : values) {
			if (value != null) {
				long val = (Long) value;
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

		// Iterate over filtered chunk rows, collect qualifying rows
		final int capacity = getPhysicalSize(mapping);

		int globalRow;
		int localRow;
		int chunkRow;
		if (limit == 0) {
			// Unlimited
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!this.isNull(localRow) && match.contains(this.readLong(localRow))) {
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (this.isNull(localRow) || match.contains(this.readLong(localRow))) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!this.isNull(localRow) && match.contains(this.readLong(localRow))) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (this.isNull(localRow) || match.contains(this.readLong(localRow))) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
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

		// Iterate over chunk, collect qualifying rows
		int chunkRow = 0;
		// In the transaction searches, only rows with a non-negative version count. Negative,
		// deleted versions are excluded whatever their epoch.
		if (limit == 0) {
			// Unlimited
			if (value != null) {
				final long match = (Long) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					// Row has been added during this transaction
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && this.equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					// Row has been added during this transaction
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final long match = (Long) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					// Row has been added during this transaction
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && this.equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					// Row has been added during this transaction
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								break;
							}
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
			final IBitmap deletions,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {

		// Iterate over chunk, collect qualifying rows
		int chunkRow = 0;
		if (limit == 0) {
			// Unlimited
			if (value != null) {
				final long match = (Long) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					// Deletions are keyed by global row, so the chunk row is offset by chunkBase
					// before the lookup, and the same index is set in result.
					final int globalRow = chunkBase + chunkRow;
					// Row has been added during this transaction AND has not been deleted within the same transaction
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && this.equals(localRow, match)) {
							result.set(globalRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					// Row has been added during this transaction AND has not been deleted within the same transaction
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow)) {
							result.set(globalRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final long match = (Long) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					// Row has been added during this transaction AND has not been deleted within the same transaction
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && this.equals(localRow, match)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					// Row has been added during this transaction AND has not been deleted within the same transaction
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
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

		// Iterate over filtered chunk rows, collect qualifying rows
		final int capacity = getPhysicalSize(mapping);

		int globalRow;
		int localRow;
		int chunkRow;
		if (limit == 0) {
			// Unlimited
			if (value != null) {
				final long match = (long) value;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					// Row has not been deleted within the transaction
					if (!deletions.get(globalRow) && !this.isNull(localRow) && this.equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					// Row has not been deleted within the transaction
					if (!deletions.get(globalRow) && this.isNull(localRow)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final long match = (long) value;
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					// Row has not been deleted within the transaction
					if (!deletions.get(globalRow) && !this.isNull(localRow) && this.equals(localRow, match)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					// Row has not been deleted within the transaction
					if (!deletions.get(globalRow) && this.isNull(localRow)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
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

		// Set preparation as in findRowsInSet. Rows then also need a non-negative version.
		final TLongHashSet match = new TLongHashSet(values.size());
		boolean containsNull = false;

		// Test first if values in range
		for (Object value : values) {
			if (value != null) {
				long val = (Long) value;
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

		// Iterate over chunk, collect qualifying rows
		int chunkRow = 0;
		if (limit == 0) {
			// Unlimited
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					// Row has been added during this transaction
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && match.contains(this.readLong(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					// Row has been added during this transaction
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(this.readLong(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					// Row has been added during this transaction
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && match.contains(this.readLong(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					// Row has been added during this transaction
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(this.readLong(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								break;
							}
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
			final IBitmap deletions,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {

		// Set preparation as in findRowsInSet. Rows then need a non-negative version and no bit in
		// deletions at their global row.
		final TLongHashSet match = new TLongHashSet(values.size());
		boolean containsNull = false;

		// Test first if values in range
		for (Object value : values) {
			if (value != null) {
				long val = (Long) value;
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

		// Iterate over chunk, collect qualifying rows
		int chunkRow = 0;
		if (limit == 0) {
			// Unlimited
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					// Row has been added during this transaction AND has not been deleted within the same transaction
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && match.contains(this.readLong(localRow))) {
							result.set(globalRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					// Row has been added during this transaction AND has not been deleted within the same transaction
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(this.readLong(localRow))) {
							result.set(globalRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					// Row has been added during this transaction AND has not been deleted within the same transaction
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && match.contains(this.readLong(localRow))) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					final int globalRow = chunkBase + chunkRow;
					// Row has been added during this transaction AND has not been deleted within the same transaction
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(this.readLong(localRow))) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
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

		// Set preparation as in findRowsInSet. Rows then come from the filter and are checked only
		// against the deletion bitmap.
		final TLongHashSet match = new TLongHashSet(values.size());
		boolean containsNull = false;

		// Test first if values in range
		for (Object value : values) {
			if (value != null) {
				long val = (Long) value;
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

		// Iterate over filtered chunk rows, collect qualifying rows
		final int capacity = getPhysicalSize(mapping);

		int globalRow;
		int localRow;
		int chunkRow;
		if (limit == 0) {
			// Unlimited
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && !this.isNull(localRow) && match.contains(this.readLong(localRow))) {
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					// The parentheses make the deletion test apply to both the null branch and the
					// set branch of the match.
					if (!deletions.get(globalRow) && (this.isNull(localRow) || match.contains(this.readLong(localRow)))) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && !this.isNull(localRow) && match.contains(this.readLong(localRow))) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			} else {
				while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
					localRow = localRow(chunkRow, mapping);
					globalRow = filter.next();
					if (!deletions.get(globalRow) && (this.isNull(localRow) || match.contains(this.readLong(localRow)))) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			}

		}
	}

	@Override
	public Runnable replaceBy(IChunk<?> replacement) {
		// Replacing a chunk with itself frees nothing.
		if (replacement == this) {
			return ActiveCollector.EMPTY_CLEANER;
		} else if (replacement instanceof BufferChunkLong && !(replacement instanceof BufferChunkLongNullable)) {
			// A plain non-nullable long chunk is expected to share this chunk's value buffer, so
			// only the flag buffer is released and the values stay alive for the replacement. Any
			// other replacement gets full destruction.
			assert ((BufferChunkLong) replacement).buffer == this.buffer;
			return this.destroyNullFlags();
		} else {
			return this.destroy();
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public IChunk<Long> compress(
			IRowMapping mapping,
			int[] arrayMapping,
			int newChunkSize,
			IChunkFactory<Long> defaultChunkCreator) {
		// Hands the work to ChunkCompressionUtil. The raw cast only adapts the factory's generic
		// type to that call.
		return ChunkCompressionUtil.compressChunkLong(
				this,
				mapping,
				arrayMapping,
				newChunkSize,
				(IChunkFactory) defaultChunkCreator);
	}

	@Override
	public IChunk<Long> compressAsNotNullable(
			IRowMapping mapping,
			int[] arrayMapping,
			int newChunkSize,
			IChunkFactory<Long> defaultChunkCreator) {
		// With the identity mapping, the same value buffer is wrapped without flags. Null
		// positions then read as whatever long their slots hold.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return new BufferChunkLong(this.buffer);
		}
		// Reuses the caller factory's allocator, transient flag and settings, but creates chunks
		// with allocateChunkLong(size, false) instead of the default creator.
		final IChunkFactory<Long> nonNullableFactory = new ChunkFactory<>(
				defaultChunkCreator.getChunkAllocator(),
				defaultChunkCreator.isTransient(),
				defaultChunkCreator.getAllocationSettings(),
				(allocator, settings, size) -> allocator.allocateChunkLong(size, false));
		final IChunk<Long> compressed = nonNullableFactory.createChunk(newChunkSize);
		// arrayMapping holds interleaved pairs like the ones transfer reads, so a length of 6
		// moves 3 rows into the new chunk of newChunkSize.
		Chunks.bind(this, compressed).transfer(arrayMapping, arrayMapping.length / 2);
		// The compact chunk is exposed through the given mapping, so callers keep addressing rows
		// by their mapped positions.
		return new SparseChunk<>(compressed, mapping);
	}

	@Override
	public Runnable destroyNullFlags() {
		// Builds a Runnable around the flag buffer only. The value buffer is left to the parent's
		// destroy or to a chunk that shares it.
		return new BufferChunkAllocator.BufferDeallocator(this.nulls);
	}

	protected void readFlags(ObjectInput in) throws IOException {
		// Replaces the nulls reference with a buffer read from the stream, rather than filling the
		// existing buffer in place.
		nulls = Buffers.readExternalLong(in);
	}

	protected void writeFlags(ObjectOutput out) throws IOException {
		Buffers.writeExternal(nulls, out);
	}

	//
	// Externalization
	//

	Object writeReplace() throws ObjectStreamException {
		// Java serialization writes a Serializer in place of the chunk, so the buffers never go
		// through default field serialization.
		return new Serializer(this);
	}

	/**
	 * Carries a chunk through Externalizable. The layout is the capacity as an int, then the flag
	 * buffer, then only the longs of present positions in ascending order.
	 */
	private static class Serializer implements Externalizable {

		BufferChunkLongNullable chunk;

		public Serializer() {
			// required for externalizable
		}

		Serializer(BufferChunkLongNullable chunk) {
			this.chunk = chunk;
		}

		Object readResolve() throws ObjectStreamException {
			// Deserialization returns the rebuilt chunk instead of the wrapper, so readers get a
			// BufferChunkLongNullable.
			return chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			final BufferChunkLongNullable chunk = this.chunk;
			// For a capacity of 4 with positions 1 and 3 present, this writes the int 4, the flags
			// and exactly two longs. Null slots take no space.
			final int length = chunk.capacity();
			out.writeInt(length);
			chunk.writeFlags(out);
			for (int i = 0; i < length; i++) {
				if (!chunk.isNull(i)) {
					out.writeLong(chunk.readLong(i));
				}
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			final int length = in.readInt();
			// Builds a chunk of the stored length with the transient allocator. The steps below
			// must read the stream in the order that writeExternal wrote it.
			final BufferChunkLongNullable chunk = new BufferChunkLongNullable(
					length,
					Chunks.transientAllocator().getBufferAllocator());
			// Flags must be read before the values, because they decide how many longs follow and
			// at which positions they belong.
			chunk.readFlags(in);
			for (int i = 0; i < length; i++) {
				if (!chunk.isNull(i)) {
					// writeLong sets the bit again, but that bit is already 1 from the flags just
					// read, so the flag state is unchanged.
					chunk.writeLong(i, in.readLong());
				}
			}
			this.chunk = chunk;
		}
	}

}
