/*
 * Stores one unsigned byte per row in a ByteBuffer, reads it back as a value from 0 to 255 in any
 * numeric type, and runs equality and set-membership scans that mark matching global row numbers
 * in a caller-supplied bitmap. Each scan comes in a dense form, which walks chunk rows 0 to
 * chunkLimit, and an iterator form, which consumes global rows from a filter until one lies past
 * this chunk's physical size. Every form maps a chunk row to a buffer position through localRow
 * and the mapping before reading. A nonzero limit stops the scan once the result's cardinality
 * reaches it. The buffer comes from an allocator in the constructor or from readExternal, and
 * destroy hands it to a deallocator.
 */
package com.selsaren.chunk.buffer.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.buf.IBufferAllocator;
import com.selsaren.buf.impl.Buffers;
import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.AChunkPrimitiveInteger;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

import gnu.trove.set.hash.TIntHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Values are never null and the chunk never reports itself dead, so null lookups match nothing and
 * every row holds a value from 0 to 255.
 */
public final class BufferChunkPrimitiveBytes extends AChunkPrimitiveInteger implements Externalizable {

	/**
	 * One byte per position, so capacity in bytes equals the number of rows; it stays null after
	 * the no-arg constructor until readExternal assigns it.
	 */
	protected ByteBuffer buffer;

	/**
	 * Externalizable needs a public no-arg constructor; capacity and reads would fail on the null
	 * buffer until readExternal runs.
	 */
	public BufferChunkPrimitiveBytes() {
	}

	public BufferChunkPrimitiveBytes(int chunkSize, IBufferAllocator allocator) {
		// chunkSize is a byte count, which here is also the row count, because each value takes a
		// single byte.
		this.buffer = allocator.allocateByteBuffer(chunkSize);
	}

	@Override
	public int capacity() {
		return buffer.capacity();
	}

	@Override
	public boolean isNull(int position) {
		return false;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public int readInt(int position) {
		// The mask undoes Java's sign extension: writing 255 stores the byte -1, and -1 & 0xff
		// reads back as 255 instead of -1.
		return 0xff & buffer.get(position);
	}

	@Override
	public Integer read(int position) {
		return readInt(position);
	}

	@Override
	public long readLong(int position) {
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
		// The cast unboxes through Integer, so a null value or one of another boxed type throws
		// instead of being written.
		writeInt(position, (int) value);
	}

	@Override
	public void writeInt(int position, int value) {
		// No range check here; the narrowing cast keeps only the low 8 bits, so 300 is stored and
		// later read back as 44, and 256 as 0.
		buffer.put(position, (byte) value);
	}

	@Override
	public int getBoundary() {
		// The largest unsigned byte; inRange uses it as the inclusive upper bound.
		return 255;
	}

	@Override
	public int getOrder() {
		// Bits per value, which getChunkCreatorForSparse also passes to the allocator so
		// replacement chunks keep the same width.
		return 8;
	}

	@Override
	public void reset() {
	}

	@Override
	public Runnable destroy() {
		// Frees nothing itself; the returned Runnable does the release when the caller runs it,
		// and until then this chunk still points at the buffer.
		return new BufferChunkAllocator.BufferDeallocator(buffer);
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// A heap buffer reports 0 here because its backing array is already counted in
		// getOnHeapMemoryUsed.
		return buffer.isDirect() ? DirectBufferAllocator.getAllocatedMemory(buffer) : 0;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// A fixed estimate: 8 bytes, plus 24 for the ByteBuffer object, plus 8 and the capacity
		// for a heap array. A 1024-byte heap buffer gives 8 + 24 + 8 + 1024 = 1064, and a direct
		// one gives 32.
		long footprint = Long.BYTES;

		// buffer
		footprint += 24;
		if (!buffer.isDirect()) {
			footprint += Long.BYTES + buffer.capacity(); // backing byte[]
		}

		return footprint;
	}

	@Override
	protected boolean inRange(int value) {
		// Values outside 0..255 can never be stored, so each search tests its targets with this
		// first and returns before scanning when none qualify.
		return value >= 0 && value <= getBoundary();
	}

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
		// No row is ever null, so a null target cannot match anything.
		if(value == null) {
			return;
		}

		// A target of 300 fails inRange and returns at once; without this check it could never
		// equal a stored byte anyway, since readInt only yields 0..255.
		var match = (int) value;
		if (!inRange(match)) {
			return;
		}

		// For each row
		long negEpoch = ~epoch;
		// A limit of 0 means no cap, so this loop skips all cardinality bookkeeping.
		if(limit == 0) {
			for (var chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				// If the row is visible, and the value equals what we are looking for
				long rowVersion = version.readLong(chunkRow);
				// A non-negative version always passes. A negative one passes when ~rowVersion >
				// epoch, because ~ reverses order. With epoch 5, negEpoch is -6, so version -10
				// (~9) passes and version -3 (~2) does not.
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						// The bitmap is indexed by global row, chunkBase + chunkRow, while the
						// byte is read at localRow, which comes from the mapping.
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			// Counting starts from the bitmap's existing cardinality, so rows that earlier calls
			// put in result count toward the limit. If result is already at the limit, one more
			// match is still set before the check returns.
			int resultSize = result.cardinality();
			for (var chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				// If the row is visible, and the value equals what we are looking for
				long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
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
	 * Same scan as above but without a version chunk, so every row below chunkLimit is tested.
	 */
	@Override
	public void findRowsEqualTo(
			Object value,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		if(value == null) {
			return;
		}

		var match = (int) value;
		if (!inRange(match)) {
			return;
		}

		// For each row
		if(limit == 0) {
			for (var chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				// If the value equals what we are looking for
				int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (var chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				// If the value equals what we are looking for
				int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
					resultSize++;
					if (resultSize >= limit) {
						return;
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
		if(value == null) {
			return;
		}

		var match = (int) value;
		if (!inRange(match)) {
			return;
		}

		// The physical size bounds chunk rows in the iterator form, in place of chunkLimit.
		var capacity = getPhysicalSize(mapping);
		if(limit == 0) {
			while(filter.hasNext()) {
				// The filter yields global rows. With chunkBase 1024, a peeked 1030 gives chunkRow
				// 6.
				int chunkRow = filter.peek() - chunkBase;
				if(chunkRow >= capacity) {
					// The row is only peeked, not consumed, so the filter returns still positioned
					// on the first row at or past this chunk's size.
					return;
				}
				int localRow = localRow(chunkRow, mapping);
				// next is called only after the bounds check, and it advances the filter past the
				// row just tested.
				int globalRow = filter.next();
				if (equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while(filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if(chunkRow >= capacity) {
					return;
				}
				int localRow = localRow(chunkRow, mapping);
				int globalRow = filter.next();
				if (equals(localRow, match)) {
					result.set(globalRow);
					resultSize++;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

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
		// Builds a deduplicated int set of the non-null, in-range targets. For example, {3, 300,
		// null, 3} becomes {3}. A non-Integer element throws on the cast.
		var match = new TIntHashSet(values.size());
		for(Object value : values) {
			if(value != null) {
				int val = (int) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		// If every target was null or out of range, no stored byte can match, so the rows are
		// never read.
		if(match.isEmpty()) {
			return;
		}

		// For each row
		long negEpoch = ~epoch;
		if(limit == 0) {
			for (var chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				// If the row is visible, and the value belongs to the set
				long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					int localRow = localRow(chunkRow, mapping);
					// Each row's byte is read once and looked up in the hash set, not compared
					// target by target.
					if (match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (var chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				// If the row is visible, and the value belongs to the set
				long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					int localRow = localRow(chunkRow, mapping);
					if (match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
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
	public void findRowsInSet(
			Set<Object> values,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		// Same set preparation as the versioned form; only the row loop below differs.
		var match = new TIntHashSet(values.size());
		for(Object value : values) {
			if(value != null) {
				int val = (int) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if(match.isEmpty()) {
			return;
		}

		// For each row
		if(limit == 0) {
			for (var chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				// If the value belongs to the set
				int localRow = localRow(chunkRow, mapping);
				if (match.contains(readInt(localRow))) {
					result.set(chunkBase + chunkRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (var chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				// If the value belongs to the set
				int localRow = localRow(chunkRow, mapping);
				if (match.contains(readInt(localRow))) {
					result.set(chunkBase + chunkRow);
					resultSize++;
					if (resultSize >= limit) {
						return;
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
		var match = new TIntHashSet(values.size());
		for(Object value : values) {
			if(value != null) {
				int val = (int) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if(match.isEmpty()) {
			return;
		}

		// As in the iterator equality search, the scan ends without consuming the first filter row
		// past the physical size.
		var capacity = getPhysicalSize(mapping);
		if(limit == 0) {
			while(filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if(chunkRow >= capacity) {
					return;
				}
				int localRow = localRow(chunkRow, mapping);
				int globalRow = filter.next();

				// If the value belongs to the set
				if (match.contains(readInt(localRow))) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while(filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if(chunkRow >= capacity) {
					return;
				}
				int localRow = localRow(chunkRow, mapping);
				int globalRow = filter.next();

				// If the value belongs to the set
				if (match.contains(readInt(localRow))) {
					result.set(globalRow);
					resultSize++;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Transaction variant: only rows with a non-negative version are tested, and rows with a
	 * negative version are skipped whatever their value.
	 */
	@Override
	public void findRowsInTransactionEqualTo(
			Object value,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		if(value == null) {
			return;
		}

		var match = (int) value;
		if (!inRange(match)) {
			return;
		}

		// For each row
		if(limit == 0) {
			for (var chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				// If the row is visible, and the value equals what we are looking for
				if (version.readLong(chunkRow) >= 0) {
					int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (var chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				// If the row is visible, and the value equals what we are looking for
				if (version.readLong(chunkRow) >= 0) {
					int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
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
	public void findRowsInTransactionEqualTo(
			Object value,
			IChunkLong version,
			IBitmap deletions,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		if(value == null) {
			return;
		}

		var match = (int) value;
		if (!inRange(match)) {
			return;
		}

		// For each row
		if(limit == 0) {
			for (var chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				// If the row is visible, and the value equals what we are looking for
				int globalRow = chunkBase + chunkRow;
				// The deletions bitmap is indexed by global row and, because && short-circuits, is
				// queried only for rows that passed the version test.
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
					int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (var chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				// If the row is visible, and the value equals what we are looking for
				int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
					int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(globalRow);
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
	public void findRowsInTransactionEqualTo(
			Object value,
			IIntIterator filter,
			IBitmap deletions,
			int chunkBase,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		if(value == null) {
			return;
		}

		var match = (int) value;
		if (!inRange(match)) {
			return;
		}

		// Unlike the dense forms, this iterator form reads no version chunk; only the deletions
		// bitmap excludes rows.
		var capacity = getPhysicalSize(mapping);
		if(limit == 0) {
			while(filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if(chunkRow >= capacity) {
					return;
				}
				int localRow = localRow(chunkRow, mapping);
				int globalRow = filter.next();
				// A row in the deletions bitmap is consumed from the filter but never set, even if
				// its byte matches.
				if (!deletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while(filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if(chunkRow >= capacity) {
					return;
				}
				int localRow = localRow(chunkRow, mapping);
				int globalRow = filter.next();
				if (!deletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);
					resultSize++;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Combines the set preparation of findRowsInSet with the non-negative version test of the
	 * transaction equality scans.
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
		var match = new TIntHashSet(values.size());
		for(Object value : values) {
			if(value != null) {
				int val = (int) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if(match.isEmpty()) {
			return;
		}

		// For each row
		if(limit == 0) {
			for (var chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				// If the row is visible, and the value belongs to the set
				if (version.readLong(chunkRow) >= 0) {
					int localRow = localRow(chunkRow, mapping);
					if (match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (var chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				// If the row is visible, and the value belongs to the set
				if (version.readLong(chunkRow) >= 0) {
					int localRow = localRow(chunkRow, mapping);
					if (match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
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
	 * Like the form above, but rows marked in deletions are also excluded; the bitmap is checked
	 * only after the version test passes.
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
		var match = new TIntHashSet(values.size());
		for(Object value : values) {
			if(value != null) {
				int val = (int) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if(match.isEmpty()) {
			return;
		}

		// For each row
		if(limit == 0) {
			for (var chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				// If the row is visible, and the value belongs to the set
				int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
					int localRow = localRow(chunkRow, mapping);
					if (match.contains(readInt(localRow))) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (var chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				// If the row is visible, and the value belongs to the set
				int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
					int localRow = localRow(chunkRow, mapping);
					if (match.contains(readInt(localRow))) {
						result.set(globalRow);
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
	public void findRowsInTransactionInSet(
			Set<Object> values,
			IIntIterator filter,
			IBitmap deletions,
			int chunkBase,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		// Rows are excluded only through deletions here; there is no version test, matching the
		// iterator transaction equality search.
		var match = new TIntHashSet(values.size());
		for(Object value : values) {
			if(value != null) {
				int val = (int) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if(match.isEmpty()) {
			return;
		}

		var capacity = getPhysicalSize(mapping);
		if(limit == 0) {
			while(filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if(chunkRow >= capacity) {
					return;
				}
				int localRow = localRow(chunkRow, mapping);
				int globalRow = filter.next();

				// If the row is not deleted, and the value belongs to the set
				if (!deletions.get(globalRow) && match.contains(readInt(localRow))) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while(filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if(chunkRow >= capacity) {
					return;
				}
				int localRow = localRow(chunkRow, mapping);
				int globalRow = filter.next();

				// If the row is not deleted, and the value belongs to the set
				if (!deletions.get(globalRow) && match.contains(readInt(localRow))) {
					result.set(globalRow);
					resultSize++;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public IChunkFactory<Integer> getChunkCreatorForSparse(
			IChunkFactory<Integer> defaultChunkCreator) {
		// The new factory keeps the default factory's allocator, transient flag and allocation
		// settings but swaps in a creator that allocates positive-integer chunks of getOrder()
		// bits, 8 here.
		return new ChunkFactory<Integer>(
				defaultChunkCreator.getChunkAllocator(),
				defaultChunkCreator.isTransient(),
				defaultChunkCreator.getAllocationSettings(),
				(allocator, settings, size) -> allocator.allocateChunkPositiveInteger(size, getOrder()));
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Serialization is delegated to Buffers, and readExternal must read the stream back with
		// the matching byte reader.
		Buffers.writeExternal(buffer, out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Replaces the buffer field with one rebuilt from the stream, which is how a chunk made by
		// the no-arg constructor gets its storage.
		this.buffer = Buffers.readExternalByte(in);
	}
	
}
