/*
 * Keeps one long per row in a LongBuffer and serves it as a long column chunk: writes and reads go
 * to absolute buffer indexes, and float and double reads are widened from the stored long. The
 * query methods scan either a row range or a row iterator. Each chunk row is turned into a buffer
 * slot through localRow and the given row mapping, and matching rows are set in the caller's
 * bitmap. Some queries also read a version chunk, indexed by chunk row, or a deletions bitmap,
 * indexed by global row, to skip rows. A non-zero limit stops a scan once the result bitmap holds
 * that many bits, counting bits it held before the call.
 */
package com.selsaren.chunk.buffer.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.buf.IBufferAllocator;
import com.selsaren.buf.impl.Buffers;
import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.store.IChunkFactory;

import gnu.trove.set.hash.TLongHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.LongBuffer;
import java.util.Set;

/**
 * Implementation of {@link IChunkLong} backed onto a {@link LongBuffer}.
 * 
 */
public class BufferChunkLong extends AChunk<Long> implements IChunkLong, Externalizable {

	private static final long serialVersionUID = -7091257196552339111L;
	
	/**
	 * Holds one slot per row, addressed only by absolute index, so the reads and writes here never
	 * move the buffer's position or limit.
	 */
	protected LongBuffer buffer;
	
	/**
	 * Leaves buffer null. Externalizable needs this public no-argument constructor, and
	 * readExternal must supply the buffer before any other method is called.
	 */
	public BufferChunkLong() {
		super();
	}
	
	public BufferChunkLong(int chunkSize, IBufferAllocator allocator) {
		super();
		buffer = allocator.allocateLongBuffer(chunkSize);
	}
	
	/**
	 * Keeps the given buffer itself, so writes through this chunk are visible to any other holder
	 * of the same buffer.
	 */
	public BufferChunkLong(LongBuffer buffer) {
		super();
		this.buffer = buffer;
	}
	
	public BufferChunkLong(int chunkSize, IBufferAllocator allocator, long initialValue) {
		super();
		buffer = allocator.allocateLongBuffer(chunkSize);
		// Runs after allocation and sets every slot, up to capacity, to initialValue.
		fill(initialValue);
	}
	
	// Reading
	
	@Override
	public boolean isNull(int position) {
		// Longs have no null marker here, so every position reports a value.
		return false;
	}
	
	@Override
	public boolean isDead() {
		return false;
	}
	
	@Override
	public int capacity() {
		return buffer.capacity();
	}

	@Override
	public Long read(int position) {
		return Long.valueOf(readLong(position));
	}

	@Override
	public long readLong(int position) {
		return buffer.get(position);
	}
	
	@Override
	public float readFloat(int position) {
		// The long-to-float cast rounds large magnitudes: 16777217 reads back as 16777216.0f. The
		// double cast rounds only beyond 2^53.
		return (float) readLong(position);
	}
	
	@Override
	public double readDouble(int position) {
		return (double) readLong(position);
	}
	
	// Writing
	
	@Override
	public void write(int position, Object value) {
		// The cast throws ClassCastException for a non-Long value, and unboxing throws
		// NullPointerException for null, so null cannot be stored.
		writeLong(position, (Long) value);
	}
	
	@Override
	public void writeInt(int position, int value) {
		writeLong(position, value);
	}
	
	@Override
	public void writeLong(int position, long value) {
		buffer.put(position, value);
	}
	
	@Override
	public void addLong(int position, long addedValue) {
		final long before = buffer.get(position);
		// The sum wraps on overflow as Java long arithmetic does: Long.MAX_VALUE plus 1 is stored
		// as Long.MIN_VALUE.
		writeLong(position, before + addedValue);
	}
	
	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// rowsMapping holds numRows interleaved (source row, destination row) pairs, so 2 *
		// numRows entries are read. For example, {3, 0, 5, 1} with numRows 2 copies row 3 to
		// destination row 0 and row 5 to row 1.
		int j = 0;
		for (int i =0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeLong(to, destinationColumn, readLong(from));
		}
	}
	
	@Override
	public void fill(long value) {
		final int length = capacity();
		for (int i = 0; i < length; i++) {
			buffer.put(i, value);
		}
	}

	@Override
	public void reset() {
		// Do nothing
	}
	
	@Override
	public Runnable destroy() {
		// Frees nothing itself: the returned task releases the buffer when the caller runs it.
		return new BufferChunkAllocator.BufferDeallocator(buffer);
	}
	
	@Override
	protected long getOffHeapMemoryUsed() {
		// Only a direct buffer counts as off-heap; a heap buffer's payload is counted in
		// getOnHeapMemoryUsed instead.
		return buffer.isDirect() ? DirectBufferAllocator.getAllocatedMemory(buffer) : 0;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Gives a fixed 56-byte estimate for this object and its buffer objects, plus 8 bytes per
		// slot when the payload is on the heap. A heap buffer of 256 slots gives 56 + 2048 = 2104
		// bytes; a direct one gives just 56.
		long footprint = 16;	// object + alignment

		footprint += 8;			// longBuffer
		footprint += 16;		// long buffer object
		footprint += 16;		// longBuffer object
		if (!buffer.isDirect()) {
			footprint += 8L * buffer.capacity();	// longBuffer capacity (payload)
		}

		return footprint;
	}

	// Queries 
	
	@Override
	public boolean equals(int position, long value) {
		return value == readLong(position);
	}
	
	@Override
	public void findRowsEqualTo(Object value, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		if (value == null) {
			// Null never equals anything
			return;
		}
		
		// The cast throws ClassCastException unless the value is a Long. When inRange rejects the
		// value, the method returns with no rows set.
		final long match = (long) value;
		int chunkRow = 0;
		if (!inRange(match)) {
			return;
		}
		
		// negEpoch > rowVersion is the same test as ~rowVersion > epoch, since ~ reverses order.
		// With epoch 5, a row version of 7, or of -8 (~-8 = 7), is scanned, while -3 (~-3 = 2) is
		// skipped.
		final long negEpoch = ~epoch;
		int localRow;
		// A limit of 0 means no cap; the two branches differ only in the limit check.
		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);

				if (rowVersion >= 0L || negEpoch > rowVersion) {
					// The row is valid for this epoch
					localRow = localRow(chunkRow, mapping);
					// The version chunk is read by chunk row, but the value is read from the slot
					// that localRow gives for the mapping.
					if (equals(localRow, match)) {
						// Result bits are global: chunkBase plus the chunk row, not the buffer
						// slot.
						result.set(chunkBase + chunkRow);
					}
				}
				chunkRow++;
			}
		} else {
			// The count starts from the bits already in result, so with 3 bits set and limit 5, at
			// most 2 more rows are added. If result already holds 5 bits, the first match is still
			// set before the loop breaks.
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);

				if (rowVersion >= 0L || negEpoch > rowVersion) {
					// The row is valid for this epoch
					localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						if ((++resultSize) >= limit) {
							break;
						}
					}
				}
				chunkRow++;
			}
		}
	}

	/**
	 * Same range scan as the epoch variant but with no version check, so every row below
	 * chunkLimit is compared.
	 */
	@Override
	public void findRowsEqualTo(Object value, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		if (value == null) {
			// Null never equals anything
			return;
		}
		
		final long match = (long) value;
		int chunkRow = 0;
		if (!inRange(match)) {
			return;
		}
		
		int localRow;
		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
				}
				chunkRow++;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
					if ((++resultSize) >= limit) {
						break;
					}
				}
				chunkRow++;
			}
		}
	}
	
	/**
	 * Takes rows from an iterator instead of a range: each row's chunk position is its global
	 * number minus chunkBase.
	 */
	@Override
	public void findRowsEqualTo(Object inputValue, IIntIterator rows, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		if (inputValue == null) {
			// Null never equals anything
			return;
		}
		
		final long match = (long) inputValue;
		if (!inRange(match)) {
			return;
		}
		
		int chunkRow;
		int localRow;
		// The scan stops at the first row whose chunk position reaches getPhysicalSize(mapping).
		// Because that row is only peeked, it stays in the iterator for whatever reads it next.
		final int capacity= getPhysicalSize(mapping);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (rows.hasNext() && (chunkRow = rows.peek() - chunkBase) < capacity) {
				// The row is valid
				localRow = localRow(chunkRow, mapping);
				// next() is called only after peek has passed the bound, and it yields the global
				// row whose bit is set.
				final int globalRow = rows.next();
				if (equals(localRow, match)) {
					result.set(globalRow);
					if ((++resultSize) >= limit) {
						break;
					}
				}
			}
		} else {
			while (rows.hasNext() && (chunkRow = rows.peek() - chunkBase) < capacity) {
				// The row is valid
				localRow = localRow(chunkRow, mapping);
				final int globalRow = rows.next();
				if (equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		// The lookup set drops nulls and any value inRange rejects, and the cast throws unless
		// each value is a Long. If nothing is left, no row can match and the scan is skipped.
		final TLongHashSet match = new TLongHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final long val = (long) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}
		
		final long negEpoch = ~epoch;
		int localRow;
		int chunkRow = 0;
		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);

				if (rowVersion >= 0L || negEpoch > rowVersion) {
					// The row is valid for this epoch
					localRow = localRow(chunkRow, mapping);
					// Each visible row costs one lookup of its stored value in the primitive hash
					// set, however many values were given.
					if (match.contains(readLong(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
				chunkRow++;
			}		
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);

				if (rowVersion >= 0L || negEpoch > rowVersion) {
					// The row is valid for this epoch
					localRow = localRow(chunkRow, mapping);
					if (match.contains(readLong(localRow))) {
						result.set(chunkBase + chunkRow);
						if ((++resultSize) >= limit) {
							break;
						}
					}
				}
				chunkRow++;
			}
		}
	}

	/**
	 * Set form of the range scan, with no version check.
	 */
	@Override
	public void findRowsInSet(Set<Object> values, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		final TLongHashSet match = new TLongHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final long val = (long) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}
		
		int localRow;
		int chunkRow = 0;
		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				localRow = localRow(chunkRow, mapping);
				if (match.contains(readLong(localRow))) {
					result.set(chunkBase + chunkRow);
				}
				chunkRow++;
			}		
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				localRow = localRow(chunkRow, mapping);
				if (match.contains(readLong(localRow))) {
					result.set(chunkBase + chunkRow);
					if ((++resultSize) >= limit) {
						break;
					}
				}
				chunkRow++;
			}
		}
	}

	/**
	 * Set form of the iterator scan, with the same physical-size bound and peek-then-next order.
	 */
	@Override
	public void findRowsInSet(Set<Object> inputValues, IIntIterator rows, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		final TLongHashSet match = new TLongHashSet(inputValues.size());
		for (final Object value : inputValues) {
			if (value != null) {
				final long val = (long) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}				
		if (match.isEmpty()) {
			return;
		}
		
		int chunkRow;
		int localRow;
		final int capacity= getPhysicalSize(mapping);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (rows.hasNext() && (chunkRow = rows.peek() - chunkBase) < capacity) {
				// The row is valid
				localRow = localRow(chunkRow, mapping);
				final int globalRow = rows.next();
				if (match.contains(readLong(localRow))) {
					result.set(globalRow);
					if ((++resultSize) >= limit) {
						break;
					}
				}
			}
		} else {
			while (rows.hasNext() && (chunkRow = rows.peek() - chunkBase) < capacity) {
				// The row is valid
				localRow = localRow(chunkRow, mapping);
				final int globalRow = rows.next();
				if (match.contains(readLong(localRow))) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Only rows whose version is non-negative are compared. No epoch is involved, so every
	 * negative version is skipped.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object inputValue, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		if (inputValue == null) {
			// Null never equals anything
			return;
		}
		
		final long match = (long) inputValue;
		if (!inRange(match)) {
			return;
		}
		
		int localRow;
		int chunkRow = 0;
		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				if (version.readLong(chunkRow) >= 0L) {
					localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
				chunkRow++;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				if (version.readLong(chunkRow) >= 0L) {
					localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						if ((++resultSize) >= limit) {
							break;
						}
					}
				}
				chunkRow++;
			}
		}
	}

	/**
	 * Adds the deletions bitmap to the transaction scan: a row also needs its global bit clear in
	 * deletions.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object inputValue, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		if (inputValue == null) {
			// Null never equals anything
			return;
		}
		
		final long match = (long) inputValue;
		if (!inRange(match)) {
			return;
		}
		
		int globalRow;
		int localRow;
		int chunkRow = 0;
		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				globalRow= chunkBase + chunkRow;
				// The version test runs first, so deletions is read only for rows with a
				// non-negative version.
				if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
					localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(globalRow);
					}
				}
				chunkRow++;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				globalRow= chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
					localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(globalRow);
						if ((++resultSize) >= limit) {
							break;
						}
					}
				}
				chunkRow++;
			}
		}
	}

	/**
	 * Iterator form of the transaction scan: no version chunk is read, so rows are filtered by the
	 * deletions bitmap alone.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object inputValue, IIntIterator rows, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		if (inputValue == null) {
			// Null never equals anything
			return;
		}
		
		final long match = (long) inputValue;
		if (!inRange(match)) {
			return;
		}
		
		int chunkRow;
		int localRow;
		final int capacity= getPhysicalSize(mapping);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (rows.hasNext() && (chunkRow = rows.peek() - chunkBase) < capacity) {
				// The row is valid
				localRow = localRow(chunkRow, mapping);
				final int globalRow = rows.next();
				// deletions is tested before the value, so the buffer is not read for deleted
				// rows.
				if (!deletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);
					if ((++resultSize) >= limit) {
						break;
					}
				}
			}
		} else {
			while (rows.hasNext() && (chunkRow = rows.peek() - chunkBase) < capacity) {
				// The row is valid
				localRow = localRow(chunkRow, mapping);
				final int globalRow = rows.next();
				if (!deletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Set form of the non-negative-version range scan.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		final TLongHashSet match = new TLongHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final long val = (long) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}			
		if (match.isEmpty()) {
			return;
		}
		
		int localRow;
		int chunkRow = 0;
		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				if (version.readLong(chunkRow) >= 0L) {
					localRow = localRow(chunkRow, mapping);
					if (match.contains(readLong(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
				chunkRow++;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				if (version.readLong(chunkRow) >= 0L) {
					localRow = localRow(chunkRow, mapping);
					if (match.contains(readLong(localRow))) {
						result.set(chunkBase + chunkRow);
						if ((++resultSize) >= limit) {
							break;
						}
					}
				}
				chunkRow++;
			}
		}
	}

	/**
	 * Set form of the range scan that needs both a non-negative version and a clear deletions bit.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> inputValues, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		final TLongHashSet match = new TLongHashSet(inputValues.size());
		for (final Object value : inputValues) {
			if (value != null) {
				final long val = (long) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}				
		if (match.isEmpty()) {
			return;
		}
		
		int globalRow;
		int localRow;
		int chunkRow = 0;
		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				globalRow= chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
					localRow = localRow(chunkRow, mapping);
					if (match.contains(readLong(localRow))) {
						result.set(globalRow);
					}
				}
				chunkRow++;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				globalRow= chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
					localRow = localRow(chunkRow, mapping);
					if (match.contains(readLong(localRow))) {
						result.set(globalRow);
						if ((++resultSize) >= limit) {
							break;
						}
					}
				}
				chunkRow++;
			}
		}
	}
	
	/**
	 * Set form of the iterator scan that checks deletions per global row and reads no version
	 * chunk.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IIntIterator rows, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		final TLongHashSet match = new TLongHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final long val = (long) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}					
		if (match.isEmpty()) {
			return;
		}
		
		int chunkRow;
		int localRow;
		final int capacity= getPhysicalSize(mapping);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (rows.hasNext() && (chunkRow = rows.peek() - chunkBase) < capacity) {
				// The row is valid
				localRow = localRow(chunkRow, mapping);
				final int globalRow = rows.next();
				if (!deletions.get(globalRow) && match.contains(readLong(localRow))) {
					result.set(globalRow);
					if ((++resultSize) >= limit) {
						break;
					}
				}
			}
		} else {
			while (rows.hasNext() && (chunkRow = rows.peek() - chunkBase) < capacity) {
				// The row is valid
				localRow = localRow(chunkRow, mapping);
				final int globalRow = rows.next();
				if (!deletions.get(globalRow) && match.contains(readLong(localRow))) {
					result.set(globalRow);
				}
			}
		}
	}

	@Override
	public IChunk<Long> compress(IRowMapping mapping, int[] arrayMapping, int newChunkSize, IChunkFactory<Long> defaultChunkCreator) {
		// Delegates to ChunkCompressionUtil, passing this chunk with both mappings, the new size
		// and the factory for the default chunk.
		return ChunkCompressionUtil.compressChunkLong(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}
	
	// Externalizable

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Only the buffer is written, so readExternal reads back exactly that one value with the
		// long reader.
		Buffers.writeExternal(buffer,out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Replaces the buffer that the no-argument constructor left null.
		buffer = Buffers.readExternalLong(in);
	}

}
