/*
 * Stores a chunk of integers limited to 0..3 by packing each into two bits of an IntBuffer,
 * sixteen values per int. readInt and writeInt locate a value's int and bit pair by shifting the
 * position, and every numeric read widens that two-bit result. The find methods scan rows either
 * up to chunkOffsetEnd or as given by a row filter, and map each row through localRow. Each match
 * sets a bit in the caller's result bitmap, and a limit counts the bits already set there. The
 * epoch variants filter rows through a version chunk, and the transaction variants also skip
 * deleted rows. Serialization writes chunkSize and then the buffer, and readExternal reads them
 * back in that order.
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
import java.nio.IntBuffer;
import java.util.Set;

/**
 * A memory efficient chunk for primitive types in the range [0,3]
 */
public final class BufferChunkPrimitiveQuad extends AChunkPrimitiveInteger implements Externalizable {

	/**
	 * Position p lives in int p >>> 4 at bits 2*(p & 15) and 2*(p & 15)+1.
	 */
	protected IntBuffer buffer;
	/**
	 * Logical size reported by capacity(); the buffer can hold more slots because its size is
	 * rounded up to a power of two.
	 */
	protected int chunkSize;

	/**
	 * Leaves both fields null until readExternal fills them, so no read or write may happen before
	 * that.
	 */
	public BufferChunkPrimitiveQuad() {}

	public BufferChunkPrimitiveQuad(int chunkSize, IBufferAllocator allocator) {
		// Rounds up to a power of two, e.g. chunkSize 100 gives capacity 128 and 8 ints, 256 stays
		// 256 with 16 ints, and 5 gives 8, which shifts to 0 and is raised to 1 int by the max
		// below.
		int capacity = (chunkSize == Integer.highestOneBit(chunkSize)) ? chunkSize : Integer.highestOneBit(chunkSize) << 1;
		// 16 two-bit values per int
		int bufferSize = Math.max(1, capacity >>> 4);
		this.buffer = allocator.allocateIntBuffer(bufferSize);
		this.chunkSize = chunkSize;
	}


	@Override
	public int capacity() {
		// Returns the requested size, not the rounded slot count of the buffer.
		return chunkSize;
	}

	@Override
	public boolean isNull(int position) {
		// Every slot always decodes to some value in 0..3, so no position can be null.
		return false;
	}

	@Override
	public boolean isDead() {
		return false;
	}

    @Override
    public int getBoundary() {
        // Largest storable value; inRange uses it to reject search values that could never match.
        return 3;
    }

    @Override
    public int getOrder() {
        // Two bits per value; getChunkCreatorForSparse passes this as the order of the chunks it
        // allocates.
        return 2;
    }

	@Override
	public int readInt(int position) {
	    // E.g. position 37 gives index 5, so the value sits in int 37 >>> 4 = 2 at bits 10 and 11.
	    int index = position & (16 - 1);
	    int bucket = buffer.get(position >>> 4);
	    // The unsigned shift keeps index 15 (shift 30) from dragging sign bits down, though the
	    // final & 3 discards them anyway.
	    return (bucket >>> (index << 1)) & 3;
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
		// The cast throws ClassCastException for a non-Integer, and unboxing a null throws
		// NullPointerException.
		writeInt(position, (Integer) value);
	}

    @Override
    public void writeInt(int position, int value) {
        // E.g. position 19 gives shift (19 & 15) << 1 = 6.
        int shift = (position & (16 - 1)) << 1;
        // Clears only this position's two bits so the other fifteen values in the int survive the
        // write.
        int mask = ~(3 << shift);
        // Only the low two bits are kept, so writing 5 stores 1 and writing -1 stores 3.
        value = (value & 3) << shift;
        int oldBucket = buffer.get(position >>> 4);
        int newBucket = (oldBucket & mask) | value;
        // Read-modify-write of a shared int, so concurrent writes to neighbouring positions in the
        // same int can overwrite each other.
        buffer.put(position >>> 4, newBucket);
    }


	@Override
	public void reset() {}

	@Override
	public Runnable destroy() {
		// Hands back the release work as a Runnable instead of freeing the buffer here, so the
		// caller controls when it runs.
		return new BufferChunkAllocator.BufferDeallocator(this.buffer);
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// A heap buffer reports zero here because getOnHeapMemoryUsed counts its ints instead.
		return this.buffer.isDirect() ? DirectBufferAllocator.getAllocatedMemory(this.buffer) : 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Fixed 40-byte estimate for the object, plus 4 bytes per int when the buffer is on the
		// heap, e.g. an 8-int heap buffer gives 72.
		long footprint = 0L;

		// object header and int field
		footprint += 16;

		// buffer reference and padding
		footprint += 24;

		// Buffer allocated on heap
		if (!this.buffer.isDirect()) {
			// 4b per int
			footprint += 4L * this.buffer.capacity();
		}

		return footprint;
	}

	/**
	 * Left-pads to 32 characters, e.g. 5 becomes 29 zeros followed by "101".
	 */
	protected static String binaryString(int b) {
		String s = Integer.toBinaryString(b);
		int n = s.length();
		StringBuffer buf = new StringBuffer();
		if (s.length() <= 32) {
			for (int i = 0; i < 32 - n; i++) {
				buf.append('0');
			}
			buf.append(s);
			return buf.toString();
		} else {
			return s.substring(n - 32);
		}
	}

	@Override
	protected boolean inRange(int value) {
		// Also true for 0, so any stored value passes.
		return value >= 0 && value <= getBoundary();
	}

	 @Override
	public void findRowsEqualTo(Object object, long epoch, IChunkLong version, int chunkOffset, int chunkOffsetEnd,
			IRowMapping rowMapping, int limit,
			IBitmap bitmap) {
		// A null search value matches nothing, since no slot can be null.
		if (object == null)
			return;
		final int value = (Integer) object;
		int row = 0, r = 0, resultSize=0;
		if(!inRange(value))
			return;

		// A row passes when its version entry is non-negative, or when ~entry > epoch. With epoch
		// 5, an entry of -8 (~ = 7) passes, while -3 (~ = 2) is skipped.
		final long epochI = ~epoch;
		// A limit of 0 means no limit.
		if (limit == 0) {
			// Rows are local indexes below chunkOffsetEnd, and results go into the bitmap at
			// chunkOffset + row.
			for (row = 0; row < chunkOffsetEnd; row++) {
				final long updateEpoch = version.readLong(row);
				if (updateEpoch >= 0 || epochI > updateEpoch) {
					// The row is translated through rowMapping before the packed value is read.
					r = localRow(row, rowMapping);
					if (this.equals(r, value))
						bitmap.set(chunkOffset + row);
				}
			}
		} else {
			// The limit counts bits already in the bitmap, e.g. with cardinality 9 and limit 10
			// the first match is set and the scan returns.
			resultSize = bitmap.cardinality();
			for (row = 0; row < chunkOffsetEnd; row++) {
				final long updateEpoch = version.readLong(row);
				if (updateEpoch >= 0 || epochI > updateEpoch) {
					r = localRow(row, rowMapping);
					if (this.equals(r, value)) {
						bitmap.set(chunkOffset + row);
						resultSize++;
						if (resultSize >= limit)
							return;
					}
				}
			}
		}

	}

	@Override
	public void findRowsEqualTo(Object object, int chunkOffset, int chunkOffsetEnd, IRowMapping rowMapping, int limit,
			IBitmap bitmap) {

		if (object == null)
			return;
		final int value = (Integer) object;
		int row = 0, r = 0, resultSize=0;
		if(!inRange(value))
		    return;

		if (limit == 0) {
			for (row = 0; row < chunkOffsetEnd; row++) {
				r = localRow(row, rowMapping);
				if (this.equals(r, value))
					bitmap.set(chunkOffset + row);
			}
		} else {
			resultSize = bitmap.cardinality();
			for (row = 0; row < chunkOffsetEnd; row++) {
				r = localRow(row, rowMapping);
				if (this.equals(r, value)) {
					bitmap.set(chunkOffset + row);
					resultSize++;
					if (resultSize >= limit)
						return;
				}
			}
		}

	}

	@Override
	public void findRowsEqualTo(Object object, IIntIterator rowFilter, int chunkOffset, IRowMapping rowMapping,
			int limit, IBitmap bitmap) {
		if (object == null)
			return;
		final int value = (Integer) object;
		int r = 0, row = 0, resultSize=0;
		if(!inRange(value))
		    return;
		// The filter supplies absolute rows, and physicalSize is where this chunk's rows end.
		final int physicalSize = getPhysicalSize(rowMapping);
		if (limit != 0) {
			resultSize = bitmap.cardinality();
		}
		while (rowFilter.hasNext()) {
			// peek lets the first row past this chunk stay unconsumed, so the scan relies on the
			// filter yielding rows in increasing order.
			if ((row = rowFilter.peek() - chunkOffset) < physicalSize) {
				r = localRow(row, rowMapping);
				// row now holds the absolute index from next(), which is the index passed to
				// bitmap.set.
				row = rowFilter.next();
			} else
				break;
			if (limit == 0) {
				if (this.equals(r, value))
					bitmap.set(row);
			} else {
				if (this.equals(r, value)) {
					bitmap.set(row);
					resultSize++;
					if (resultSize >= limit) {
						break;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> objects, long epoch, IChunkLong version, int chunkOffset, int chunkOffsetEnd,
			IRowMapping rowMapping, int limit, IBitmap bitmap) {
		// Only non-null, in-range Integers are kept, so a set such as {7, null} leaves the lookup
		// empty and the method returns at once.
		final TIntHashSet lookup = new TIntHashSet(objects.size());
		for (Object object : objects) {
			if (object != null) {
				int val = (Integer) object;
				if(inRange(val))
				    lookup.add(val);
			}
		}

		if(lookup.isEmpty())
		    return;
		int row = 0, r = 0, resultSize=0;
		final long epochI = ~epoch;
		if (limit == 0) {
			for (row = 0; row < chunkOffsetEnd; row++) {
				final long updateEpoch = version.readLong(row);
				if (updateEpoch >= 0 || epochI > updateEpoch) {
					r = localRow(row, rowMapping);
					// Membership is tested on the decoded 0..3 value of the mapped row.
					if (lookup.contains(readInt(r)))
						bitmap.set(chunkOffset + row);
				}
			}
		} else {
			resultSize = bitmap.cardinality();
			for (row = 0; row < chunkOffsetEnd; row++) {
				final long updateEpoch = version.readLong(row);
				if (updateEpoch >= 0 || epochI > updateEpoch) {
					r = localRow(row, rowMapping);
					if (lookup.contains(readInt(r))) {
						bitmap.set(chunkOffset + row);
						resultSize++;
						if (resultSize >= limit)
							return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> objects, int chunkOffset, int chunkOffsetEnd, IRowMapping rowMapping,
			int limit, IBitmap bitmap) {

		final TIntHashSet lookup = new TIntHashSet(objects.size());
		for (Object object : objects) {
			if(object != null) {
			    final int val = (Integer)object;
			    if(inRange(val))
			        lookup.add(val);
			}
		}

		if(lookup.isEmpty())
		    return;
		int row = 0, r = 0, resultSize=0;

		if (limit == 0) {
			for (row = 0; row < chunkOffsetEnd; row++) {
				r = localRow(row, rowMapping);
				if (lookup.contains(readInt(r)))
					bitmap.set(chunkOffset + row);
			}
		} else {
			resultSize = bitmap.cardinality();
			for (row = 0; row < chunkOffsetEnd; row++) {
				r = localRow(row, rowMapping);
				if (lookup.contains(readInt(r))) {
					bitmap.set(chunkOffset + row);
					resultSize++;
					if (resultSize >= limit)
						return;
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> objects, IIntIterator rowFilter, int chunkOffset, IRowMapping rowMapping,
			int limit, IBitmap bitmap) {

		final TIntHashSet lookup = new TIntHashSet(objects.size());
		for (Object object : objects) {
	            if(object != null) {
	                final int val = (Integer)object;
	                if(inRange(val))
	                    lookup.add(val);
	            }
		}

		if(lookup.isEmpty())
		    return;
		int row = 0, r = 0, resultSize=0;
		// Same peek-then-next stepping as the single-value filter variant, with set membership
		// replacing equality.
		final int physicalSize = getPhysicalSize(rowMapping);
		if (limit != 0) {
			resultSize = bitmap.cardinality();
		}
		while (rowFilter.hasNext()) {
			if ((row = rowFilter.peek() - chunkOffset) < physicalSize) {
				r = localRow(row, rowMapping);
				row = rowFilter.next();
			} else
				break;
			if (limit == 0) {
				if (lookup.contains(readInt(r)))
					bitmap.set(row);
			} else {
				if (lookup.contains(readInt(r))) {
					bitmap.set(row);
					resultSize++;
					if (resultSize >= limit) {
						break;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object object, IChunkLong version, int chunkOffset, int chunkOffsetEnd,
			IRowMapping rowMapping,
			int limit, IBitmap bitmap) {

		if (object == null)
			return;
		final int value = (Integer) object;
		int row = 0, r = 0, resultSize=0;
        if(!inRange(value))
            return;

		if (limit == 0) {
			for (row = 0; row < chunkOffsetEnd; row++) {
				// Transaction variants keep only rows with a non-negative version entry and take
				// no epoch.
				if (version.readLong(row) >= 0) {
					r = localRow(row, rowMapping);
					if (this.equals(r, value))
						bitmap.set(chunkOffset + row);
				}
			}
		} else {
			resultSize = bitmap.cardinality();
			for (row = 0; row < chunkOffsetEnd; row++) {
				if (version.readLong(row) >= 0) {
					r = localRow(row, rowMapping);
					if (this.equals(r, value)) {
						bitmap.set(chunkOffset + row);
						resultSize++;
						if (resultSize >= limit)
							return;
					}
				}
			}
		}

	}

	@Override
	public void findRowsInTransactionEqualTo(Object object, IChunkLong version, IBitmap deletedRows, int chunkOffset,
			int chunkOffsetEnd, IRowMapping rowMapping, int limit,
			IBitmap bitmap) {

		if (object == null)
			return;
		final int value = (Integer) object;
		int row = 0, r = 0, resultSize=0;
        if(!inRange(value))
            return;
        if (limit == 0) {
			for (row = 0; row < chunkOffsetEnd; row++) {
                            final int absRow = row + chunkOffset;
				// deletedRows is indexed by the absolute row, while version is read at the local
				// row.
				if (version.readLong(row) >= 0 && !deletedRows.get(absRow)) {
					r = localRow(row, rowMapping);
					if (this.equals(r, value))
						bitmap.set(absRow);
				}
			}
		} else {
			resultSize = bitmap.cardinality();
			for (row = 0; row < chunkOffsetEnd; row++) {
                            final int absRow = row + chunkOffset;
				if (version.readLong(row) >= 0 && !deletedRows.get(absRow)) {
					r = localRow(row, rowMapping);

					if (this.equals(r, value)) {
						bitmap.set(absRow);
						resultSize++;
						if (resultSize >= limit)
							return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object object, IIntIterator rowFilter, IBitmap deletedRows,
			int chunkOffset, IRowMapping rowMapping, int limit, IBitmap bitmap) {
		if (object == null)
			return;
		final int value = (Integer) object;
		int r = 0, row = 0, resultSize=0;
        if(!inRange(value))
            return;
        final int physicalSize = getPhysicalSize(rowMapping);
		if (limit != 0) {
			resultSize = bitmap.cardinality();
		}
		while (rowFilter.hasNext()) {
			if ((row = rowFilter.peek() - chunkOffset) < physicalSize)  {
				r = localRow(row, rowMapping);
				row = rowFilter.next();
			} else
				break;

			if (limit == 0) {
				// row is already absolute here, so deletedRows and the bitmap share the same
				// index.
				if (!deletedRows.get(row) && this.equals(r, value))
					bitmap.set(row);
			} else {
				if (!deletedRows.get(row) && this.equals(r, value)) {
					bitmap.set(row);
					resultSize++;
					if (resultSize >= limit) {
						break;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> objects, IChunkLong version, int chunkOffset, int chunkOffsetEnd,
			IRowMapping rowMapping, int limit,
			IBitmap bitmap) {

		// A non-Integer element throws ClassCastException while the lookup is built.
		final TIntHashSet lookup = new TIntHashSet(objects.size());
		for (Object object : objects) {
			if(object != null){
				final int o = (Integer)object;
				if(inRange(o))
					lookup.add(o);
			}
		}

		if(lookup.isEmpty())
		    return;
		int row = 0, r = 0, resultSize=0;
		if (limit == 0) {
			for (row = 0; row < chunkOffsetEnd; row++) {
				if (version.readLong(row) >= 0) {
					r = localRow(row, rowMapping);
					if (lookup.contains(readInt(r)))
						bitmap.set(chunkOffset + row);
				}
			}
		} else {
			resultSize = bitmap.cardinality();
			for (row = 0; row < chunkOffsetEnd; row++) {
				if (version.readLong(row) >= 0) {
					r = localRow(row, rowMapping);
					if (lookup.contains(readInt(r))) {
						bitmap.set(chunkOffset + row);
						resultSize++;
						if (resultSize >= limit)
							return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> objects, IChunkLong version, IBitmap deletedRows,
			int chunkOffset, int chunkOffsetEnd, IRowMapping rowMapping, int limit,
			IBitmap bitmap) {

		final TIntHashSet lookup = new TIntHashSet(objects.size());
		for (Object object : objects) {
			if(object != null){
				final int o = (Integer)object;
				if(inRange(o))
					lookup.add(o);
			}
		}

		if(lookup.isEmpty())
			return;
		int row = 0, r = 0, resultSize=0;
		if (limit == 0) {
			for (row = 0; row < chunkOffsetEnd; row++) {
                            final int absRow = row + chunkOffset;
				if (version.readLong(row) >= 0 && !deletedRows.get(absRow)) {
					r = localRow(row, rowMapping);
					if (lookup.contains(readInt(r)))
						bitmap.set(absRow);
				}
			}
		} else {
			resultSize = bitmap.cardinality();
			for (row = 0; row < chunkOffsetEnd; row++) {
                            final int absRow = row + chunkOffset;
				// Deleted rows are skipped before localRow, so they never count toward the limit.
				if (version.readLong(row) >= 0 && !deletedRows.get(absRow)) {
					r = localRow(row, rowMapping);
					if (lookup.contains(readInt(r))) {
						bitmap.set(absRow);
						resultSize++;
						if (resultSize >= limit)
							return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> objects, IIntIterator rowFilter, IBitmap deletedRows,
			int chunkOffset, IRowMapping rowMapping, int limit, IBitmap bitmap) {
		final TIntHashSet lookup = new TIntHashSet(objects.size());
		for (Object object : objects) {
			if(object != null){
				final int o = (Integer)object;
				if(inRange(o))
					lookup.add(o);
			}
		}

		if(lookup.isEmpty())
		    return;
		int row = 0, r = 0, resultSize=0;
		final int physicalSize = getPhysicalSize(rowMapping);
		if (limit != 0) {
			resultSize = bitmap.cardinality();
		}
		while (rowFilter.hasNext()) {
			// The stop condition compares with physicalSize, not chunkOffsetEnd, because this
			// variant gets no end bound.
			if ((row = rowFilter.peek() - chunkOffset) < physicalSize) {
				r = localRow(row, rowMapping);
				row = rowFilter.next();
			} else
				break;

			if (limit == 0) {
				if (!deletedRows.get(row) && lookup.contains(readInt(r)))
					bitmap.set(row);
			} else {
				if (!deletedRows.get(row) && lookup.contains(readInt(r))) {
					bitmap.set(row);
					resultSize++;
					if (resultSize >= limit) {
						break;
					}
				}
			}
		}
	}

	@Override
	public IChunkFactory<Integer> getChunkCreatorForSparse(IChunkFactory<Integer> defaultChunkCreator) {
		// Takes the default factory's allocator, transient flag and allocation settings, and makes
		// it allocate positive-integer chunks at this chunk's order.
		return new ChunkFactory<>(defaultChunkCreator.getChunkAllocator(), defaultChunkCreator.isTransient(), defaultChunkCreator.getAllocationSettings(), (allocator, settings, size) -> allocator.allocateChunkPositiveInteger(size, getOrder()));
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// chunkSize must come before the buffer, because readExternal reads the two in that order.
		out.writeInt(this.chunkSize);
		Buffers.writeExternal(this.buffer, out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Restores the buffer through Buffers rather than an allocator, so any off-heap or on-heap
		// choice comes from that helper.
		this.chunkSize = in.readInt();
		this.buffer = Buffers.readExternalInt(in);
	}

}
