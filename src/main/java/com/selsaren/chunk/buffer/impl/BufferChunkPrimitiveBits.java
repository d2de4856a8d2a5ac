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
import java.nio.LongBuffer;
import java.util.Set;

/**
 * Stores one bit per row packed into longs: row p lives in long p >>> 6, at bit p & 63. Every
 * value is therefore 0 or 1.
 */
public final class BufferChunkPrimitiveBits extends AChunkPrimitiveInteger implements Externalizable {

	protected LongBuffer buffer;
	protected int chunkSize;

	public BufferChunkPrimitiveBits() {}

	public BufferChunkPrimitiveBits(int chunkSize, IBufferAllocator allocator) {
		// Rounds chunkSize up to a power of two before sizing the buffer. For example, 100 becomes
		// 128, which needs 2 longs.
		int capacity = chunkSize == Integer.highestOneBit(chunkSize) ? chunkSize : Integer.highestOneBit(chunkSize) << 1; // power of 2
		// Gives 64 rows per long, with at least one long. For example, chunkSize 10 rounds to 16,
		// and 16 >>> 6 is 0, so the max keeps one long.
		int bufferSize = Math.max(1, capacity >>> 6); // compute the size of the buffer

		buffer = allocator.allocateLongBuffer(bufferSize);
		this.chunkSize = chunkSize;
	}

	@Override
	public int capacity() {
		return chunkSize;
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
	public int getBoundary() {
		return 1;
	}

	@Override
	public int getOrder() {
		return 1;
	}

	@Override
	public int readInt(int position) {
		// Picks the long and the bit inside it. For example, position 70 maps to long 1, bit 6.
		int pos = position >>> 6;
		int shift = position & 0x3F; // only get the required bits
		long bucket = buffer.get(pos);
		// The shift comes before the mask, so the result is always 0 or 1.
		return (int) (bucket >>> shift & 0x1); // only get the read value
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
		// A null value fails when it is unboxed.
		writeInt(position, (Integer) value);
	}

	/** @note Not thread-safe */
	@Override
	public void writeInt(int position, int value) {
		// Uses the same addressing as readInt: long position >>> 6, bit position & 63.
		int pos = position >>> 6;
		int shift = position & 0x3F; // only get the required bits
		// Clears only the target bit so the other 63 rows sharing this long keep their values.
		long mask = ~(1L << shift); // mask to remove old value
		// Expects value to be 0 or 1. The shifted value is OR-ed in as is, so any other value also
		// sets bits beside the target.
		long bit = ((long) value << shift); // 1 is represented by a set bit
		// This is a read-modify-write of the whole long. Two writers touching rows in the same
		// 64-row block can lose each other's update.
		buffer.put(pos, (buffer.get(pos) & mask) | bit); // update the value
	}

	@Override
	public void fill(int value) {
		// Zero clears every long. Any other value sets all 64 bits of every long, including the
		// padding bits past chunkSize.
		if (value == 0) {
			for (int i = 0; i < buffer.capacity(); i++) {
				buffer.put(i, 0);
			}
		} else {
			for (int i = 0; i < buffer.capacity(); i++) {
				buffer.put(i, -1L);
			}
		}
	}

	@Override
	public void reset() {
	}

	@Override
	public Runnable destroy() {
		// Nothing is released here. The buffer is freed only when the returned Runnable is run.
		return new BufferChunkAllocator.BufferDeallocator(buffer);
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// Only direct buffers count as off-heap. A heap buffer is counted in getOnHeapMemoryUsed
		// instead.
		return buffer.isDirect() ? DirectBufferAllocator.getAllocatedMemory(buffer) : 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Our class' size
		long footprint = 16L;

		// chunkSize
		footprint += 8L;

		// buffer
		footprint += 24L;

		// A heap buffer adds 8 bytes per long. A direct buffer's storage is already counted as
		// off-heap.
		if (!buffer.isDirect()) {
			footprint += 8L * buffer.capacity();
		}

		return footprint;
	}

	/**
	 * Left-pads to exactly 64 characters. For example, 5 gives 61 zeros followed by "101".
	 */
	protected static String binaryString(long b) {
		String binary = Long.toBinaryString(b);
		int length = binary.length();
		StringBuffer buffer = new StringBuffer();
		if (binary.length() <= Long.SIZE) {
			for (int i = 0; i < Long.SIZE - length; i++)
				buffer.append('0');
			buffer.append(binary);
			return buffer.toString();
		}
		return binary.substring(length - Long.SIZE);
	}

	@Override
	protected boolean inRange(int value) {
		// The valid range is 0 to getBoundary(), that is 0 or 1. Values outside it can never
		// match, so callers skip the scan.
		return value >= 0 && value <= getBoundary();
	}

	@Override
	public void findRowsEqualTo(Object value, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		if (value == null) {
			return; // positive values cannot contain null
		}

		int match = (Integer) value;

		// early return if the search does not make any sense
		if (!inRange(match)) {
			return;
		}

		// Row versions below zero are compared against ~epoch. Rows with a non-negative version
		// always pass the check.
		long negEpoch = ~epoch;

		// iterate the whole chunk if no earlier limit was given
		if (limit == 0) {
			// A limit of 0 means unlimited: every visible row is tested.
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 || negEpoch > rowVersion) { // we cannot see later version of a row
					int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						// Result bits are global row indexes: the chunk's base plus the row within
						// the chunk.
						result.set(chunkBase + chunkRow);
					}
				}
			}
			return;
		}

		// stop once the limit is reached
		int resultSize = result.cardinality();
		for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
			long rowVersion = version.readLong(chunkRow);
			if (rowVersion >= 0 || negEpoch > rowVersion) { // we cannot see later version of a row
				int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
					// Stops as soon as the total reaches the limit. Later matching rows in this
					// chunk are left unset.
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(Object value, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		if (value == null) {
			return; // positive values cannot contain null
		}

		int match = (Integer) value;

		// early return if the search does not make any sense
		if (!inRange(match)) {
			return;
		}

		// iterate the whole chunk if no earlier limit was given
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
				}
			}
			return;
		}

		// stop once the limit is reached
		int resultSize = result.cardinality();
		for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
			int localRow = localRow(chunkRow, mapping);
			if (equals(localRow, match)) {
				result.set(chunkBase + chunkRow);
				if (++resultSize >= limit) {
					return;
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(Object value, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		if (value == null) {
			return; // positive values cannot contain null
		}

		int match = (Integer) value;

		// early return if the search does not make any sense
		if (!inRange(match)) {
			return;
		}

		// The filter iterates global rows. Only rows below this physical size belong to this
		// chunk.
		int capacity = getPhysicalSize(mapping);

		if (limit == 0) {
			while (filter.hasNext()) {
				// The row is peeked before it is consumed. When it falls past this chunk, it stays
				// in the iterator for the next chunk.
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				int localRow = localRow(chunkRow, mapping);
				// The row is consumed only after the bounds check has passed.
				int globalRow = filter.next();
				if (equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				int localRow = localRow(chunkRow, mapping);
				int globalRow = filter.next();
				if (equals(localRow, match)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		// Only non-null, in-range values are kept, and duplicates collapse in the set.
		TIntHashSet match = new TIntHashSet(values.size());
		for (Object value : values) {
			if (value != null) {
				int val = (Integer) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		// When no usable value is left, nothing can match, so the scan is skipped.
		if (match.isEmpty()) {
			// positive values cannot contain null
			return;
		}

		// Same visibility rule as the equality search: non-negative versions always pass, negative
		// ones are compared with ~epoch.
		long negEpoch = ~epoch;

		// iterate the whole chunk if no earlier limit was given
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 || negEpoch > rowVersion) { // we cannot see later version of a row
					int localRow = localRow(chunkRow, mapping);
					// The read goes through the row mapping, while the result uses the unmapped
					// row index.
					int integer = readInt(localRow);

					if (match.contains(integer)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
			return;
		}

		// stop once the limit is reached
		int resultSize = result.cardinality();
		for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
			long rowVersion = version.readLong(chunkRow);
			if (rowVersion >= 0 || negEpoch > rowVersion) { // we cannot see later version of a row
				int localRow = localRow(chunkRow, mapping);
				int integer = readInt(localRow);

				if (match.contains(integer)) {
					result.set(chunkBase + chunkRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		// Nulls and values other than 0 and 1 are dropped before scanning.
		TIntHashSet match = new TIntHashSet(values.size());
		for (Object value : values) {
			if (value != null) {
				int val = (Integer) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			// positive values cannot contain null
			return;
		}

		// iterate the whole chunk if no earlier limit was given
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				int localRow = localRow(chunkRow, mapping);
				int integer = readInt(localRow);

				if (match.contains(integer)) {
					result.set(chunkBase + chunkRow);
				}
			}
			return;
		}

		// stop once the limit is reached
		int resultSize = result.cardinality();
		for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
			int localRow = localRow(chunkRow, mapping);
			int integer = readInt(localRow);

			if (match.contains(integer)) {
				result.set(chunkBase + chunkRow);
				if (++resultSize >= limit) {
					return;
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		// Nulls and values other than 0 and 1 are dropped before scanning.
		TIntHashSet match = new TIntHashSet(values.size());
		for (Object value : values) {
			if (value != null) {
				int val = (Integer) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			// positive values cannot contain null
			return;
		}

		// iterate the whole chunk if no earlier limit was given
		int capacity = getPhysicalSize(mapping);

		if (limit == 0) {
			while (filter.hasNext()) {
				// Peeks before consuming so the first row beyond this chunk is left for the next
				// chunk.
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				int localRow = localRow(chunkRow, mapping);
				int globalRow = filter.next();
				int integer = readInt(localRow);

				if (match.contains(integer)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				int localRow = localRow(chunkRow, mapping);
				int globalRow = filter.next();
				int integer = readInt(localRow);

				if (match.contains(integer)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		if (value == null) {
			// positive values cannot contain null
			return;
		}

		int match = (Integer) value;

		// early return if the search does not make any sense
		if (!inRange(match)) {
			return;
		}

		// iterate the whole chunk if no earlier limit was given
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				long rowVersion = version.readLong(chunkRow);
				// Only rows with a non-negative version are considered. The epoch plays no part
				// here.
				if (rowVersion >= 0) { // we only consider the current transaction's changes
					int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
			return;
		}

		// stop once the limit is reached
		int resultSize = result.cardinality();
		for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
			long rowVersion = version.readLong(chunkRow);
			if (rowVersion >= 0) { // we only consider the current transaction's changes
				int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		if (value == null) {
			// positive values cannot contain null
			return;
		}

		int match = (Integer) value;

		// early return if the search does not make any sense
		if (!inRange(match)) {
			return;
		}

		// iterate the whole chunk if no earlier limit was given
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				int globalRow = chunkBase + chunkRow;
				long rowVersion = version.readLong(chunkRow);
				// A row must both carry a non-negative version and not be marked in deletions. The
				// deletions bitmap is indexed by global row.
				if (rowVersion >= 0 && !deletions.get(globalRow)) {
					// transaction has a version saved for row, and transaction has not deleted the row
					int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			}
			return;
		}

		// stop once the limit is reached
		int resultSize = result.cardinality();
		for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
			int globalRow = chunkBase + chunkRow;
			long rowVersion = version.readLong(chunkRow);
			if (rowVersion >= 0 && !deletions.get(globalRow)) {
				// transaction has a version saved for row, and transaction has not deleted the row
				int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		if (value == null) {
			// positive values cannot contain null
			return;
		}

		int match = (Integer) value;

		// early return if the search does not make any sense
		if (!inRange(match)) {
			return;
		}

		// iterate the whole chunk if no earlier limit was given
		int capacity = getPhysicalSize(mapping);

		if (limit == 0) {
			while (filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				int localRow = localRow(chunkRow, mapping);
				int globalRow = filter.next();
				// A deleted row is still consumed from the filter, so the iteration moves past it.
				if (deletions.get(globalRow)) {
					continue; // the row has been deleted by the transaction
				}
				if (equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				int localRow = localRow(chunkRow, mapping);
				int globalRow = filter.next();
				// A deleted row is consumed and then skipped. It does not count toward the limit.
				if (deletions.get(globalRow)) {
					continue; // the row has been deleted by the transaction
				}
				if (equals(localRow, match)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		// Nulls and out-of-range values are discarded. An empty set ends the search early.
		TIntHashSet match = new TIntHashSet(values.size());
		for (Object value : values) {
			if (value != null) {
				int val = (Integer) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if (match.isEmpty()) {
			// positive values cannot contain null
			return;
		}

		// iterate the whole chunk if no earlier limit was given
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0) { // we only consider the current transaction's changes
					int localRow = localRow(chunkRow, mapping);
					int integer = readInt(localRow);

					if (match.contains(integer)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
			return;
		}

		// stop once the limit is reached
		int resultSize = result.cardinality();
		for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
			long rowVersion = version.readLong(chunkRow);
			if (rowVersion >= 0) {
				// only consider the current transaction's changes
				int localRow = localRow(chunkRow, mapping);
				int integer = readInt(localRow);

				if (match.contains(integer)) {
					result.set(chunkBase + chunkRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		// Nulls and out-of-range values are discarded. An empty set ends the search early.
		TIntHashSet match = new TIntHashSet(values.size());
		for (Object value : values) {
			if (value != null) {
				int val = (Integer) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			// positive values cannot contain null
			return;
		}

		// iterate the whole chunk if no earlier limit was given
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				int globalRow = chunkBase + chunkRow;
				long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 && !deletions.get(globalRow)) {
					// transaction has a version saved for row, and transaction has not deleted the row
					int localRow = localRow(chunkRow, mapping);
					int integer = readInt(localRow);

					if (match.contains(integer)) {
						result.set(globalRow);
					}
				}
			}
			return;
		}

		// stop once the limit is reached
		int resultSize = result.cardinality();
		for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
			int globalRow = chunkBase + chunkRow;
			long rowVersion = version.readLong(chunkRow);
			// Same rule as the unlimited loop: the row needs a non-negative version and must not
			// be in deletions.
			if (rowVersion >= 0 && !deletions.get(globalRow)) {
				int localRow = localRow(chunkRow, mapping);
				int integer = readInt(localRow);

				if (match.contains(integer)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		// Nulls and out-of-range values are discarded. An empty set ends the search early.
		TIntHashSet match = new TIntHashSet(values.size());
		for (Object value : values) {
			if (value != null) {
				int val = (Integer) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			// positive values cannot contain null
			return;
		}

		// iterate the whole chunk if no earlier limit was given
		int capacity = getPhysicalSize(mapping);

		if (limit == 0) {
			while (filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				int localRow = localRow(chunkRow, mapping);
				int globalRow = filter.next();
				// Deletions are checked after next(), so deleted rows are still consumed from the
				// filter.
				if (deletions.get(globalRow)) {
					continue; // the row has been deleted by the transaction
				}
				int integer = readInt(localRow);

				if (match.contains(integer)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				int localRow = localRow(chunkRow, mapping);
				int globalRow = filter.next();
				if (deletions.get(globalRow)) {
					continue; // the row has been deleted by the transaction
				}
				int integer = readInt(localRow);

				if (match.contains(integer)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public IChunkFactory<Integer> getChunkCreatorForSparse(IChunkFactory<Integer> defaultChunkCreator) {
		// The sparse factory reuses the default creator's allocator, transient flag and settings,
		// but allocates positive-integer chunks with this chunk's order, which is 1.
		return new ChunkFactory<>(defaultChunkCreator.getChunkAllocator(), defaultChunkCreator.isTransient(), defaultChunkCreator.getAllocationSettings(),
				(allocator, settings, size) -> allocator.allocateChunkPositiveInteger(size, getOrder()));
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The field order must match readExternal: chunkSize first, then the buffer.
		out.writeInt(chunkSize);
		Buffers.writeExternal(buffer, out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The fields are read in the order writeExternal wrote them.
		chunkSize = in.readInt();
		buffer = Buffers.readExternalLong(in);
	}

}
