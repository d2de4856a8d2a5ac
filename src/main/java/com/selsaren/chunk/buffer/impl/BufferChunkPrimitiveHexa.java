/*
 * Stores a fixed number of small non-negative integers, packing each into 4 bits so that one int
 * of an IntBuffer holds eight of them. Writes keep only the low 4 bits of a value, and reads
 * extract those bits again. Searches map each row index through localRow, then test the value with
 * readInt or the inherited equals helper. Each search comes in three shapes: a plain range of
 * rows, a range filtered by a parallel version chunk, and an iterator of global positions.
 * Instances are also Externalizable, writing the element count followed by the buffer contents.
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
 * This implementation of {@link IChunkPrimitive} stores values into a buffer of <code>int</code>.
 * Each value is encoded on 4 bits, thus each <code>int</code> contains 8 values.
 * It can store values from 0 to 15.
 * 
 */
public final class BufferChunkPrimitiveHexa extends AChunkPrimitiveInteger implements Externalizable {

	/** The buffer holding the packed values */
	protected IntBuffer buffer;
	/** Number of elements in this IChunkPrimitive */
	protected int chunkSize;

	/** Needed for externalizable */
	public BufferChunkPrimitiveHexa() {
		// Nothing
	}

	/**
	 * @param n the chunk size, ie number of elements that this chunk stores
	 * @param allocator the buffer allocator.
	 */
	public BufferChunkPrimitiveHexa(int n, IBufferAllocator allocator) {
		// Compute the size of buf, rounded to a power of 2
		int capa = (n == Integer.highestOneBit(n)) ? n : (Integer.highestOneBit(n) << 1);
		// The buffer length is the rounded capacity divided by eight, since eight 4-bit values fit
		// in one int. For n = 20 the capacity rounds up to 32, so 4 ints are allocated. For n = 5
		// it rounds to 8, giving one int. For n = 0 or 1 the division gives 0, and the Math.max
		// floor raises it to one int.
		int arraySize = Math.max(1, capa >>> 3);

		// Allocate the internal buffer
		this.buffer = allocator.allocateIntBuffer(arraySize);
		// Store the supplied chunkSize
		this.chunkSize = n;
	}

	@Override
	public int capacity() {
		// Reports the requested element count n, not the rounded number of slots the buffer holds
		// (for n = 20 the buffer has 32).
		return chunkSize;
	}

	@Override
	public boolean isNull(int position) {
		// Each slot holds some 4-bit value, and this encoding has no marker for null.
		return false;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public int readInt(int position) {
		// The low three bits of the position choose one of the eight nibbles inside an int, and
		// position >>> 3 chooses the int. For position 13 that is int 1, nibble 5, which covers
		// bits 20 to 23.
		int index = position & 0x07;
		int b = buffer.get(position >>> 3);
		// The shift binds tighter than &, so the int is shifted right by index * 4 first and then
		// masked to its low 4 bits, giving 0 to 15.
		return b >>> (index << 2) & 0x0f;
	}

	@Override
	public Integer read(int position) {
		return Integer.valueOf(readInt(position));
	}
	
	@Override
	public long readLong(int position) {
		// Widening a 0..15 value to long, float or double loses nothing.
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
		// The value is cast to Integer and unboxed, so null throws NullPointerException and any
		// other type throws ClassCastException.
		writeInt(position, (Integer) value);
	}

	@Override
	public void writeInt(int position, int value) {
		// Uses the same nibble addressing as readInt: position 13 gives shift 20 inside int 1.
		int shift = (position & 0x07) << 2;
		// The clear mask has zeros only in the 4 target bits, so the other seven values sharing
		// this int keep their bits.
		final int clear = ~(15<<shift);
		// Only the low 4 bits of the input are kept, so values outside 0..15 are stored truncated:
		// 17 reads back as 1, and -1 reads back as 15.
		value = (value & 0x0f) << shift;
		int oldValue = buffer.get(position >>> 3);
		// The & binds tighter than |, so the old nibble is cleared before the new one is merged
		// in.
		int newValue = oldValue & clear | value;
		buffer.put(position >>> 3, newValue);
	}

	@Override
	public int getBoundary() {
		// Largest storable value; inRange uses it to reject search values that no slot could hold.
		return 15;
	}

	@Override
	public int getOrder() {
		// Number of bits per value; getChunkCreatorForSparse passes it on when allocating chunks.
		return 4;
	}

	@Override
	public void reset() {
		// Nothing to do
	}

	@Override
	public Runnable destroy() {
		// Builds and returns a deallocation task for the buffer without running it here.
		return new BufferChunkAllocator.BufferDeallocator(buffer);
	}

	protected static String binaryString(int b) {
		// Renders an int as exactly 32 binary digits, left-padded with zeros; for example, 5
		// becomes twenty-nine zeros followed by 101.
		String binaryString = Integer.toBinaryString(b);
		int l = binaryString.length();
		StringBuffer test = new StringBuffer();
		if (binaryString.length() <= 32) {
			for (int i = 0; i < 32-l; i++)
				test.append('0');
			test.append(binaryString);
			return test.toString();
		}
		return binaryString.substring(l-32);
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// Only a direct buffer counts as off-heap, and its size comes from DirectBufferAllocator's
		// bookkeeping; a heap buffer reports 0.
		return buffer.isDirect() ? DirectBufferAllocator.getAllocatedMemory(buffer) : 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Uses a fixed estimate of 40 bytes for the object, plus 4 bytes per int when the buffer
		// is on the heap. A heap buffer of 4 ints gives 16 + 24 + 16 = 56.
		long footPrint = 16;    // the java object header
		footPrint += 24;        // this specific object stuff
		if (!buffer.isDirect()) {
			footPrint += 4L * buffer.capacity();
		}
		return footPrint;
	}

	@Override
	protected boolean inRange(int value) {
		// Accepts 0 to 15 inclusive, so a search value that writeInt would truncate never matches
		// a stored value.
		return !(value < 0 || value > getBoundary());
	}
	
	
	@Override
	public void findRowsEqualTo(Object value, long epoch, IChunkLong version, int offset, int nbRows, IRowMapping rowMapping, int limit, IBitmap rows) {
		// A null search value matches nothing and leaves rows untouched.
		if (value == null) {
			return;
		}
		// A value that is not an Integer throws ClassCastException here.
		int v = (Integer) value;
		
		// Value is not in range, so no row can match it
		if (!inRange(v)) {
			return;
		}
		
		// With epoch 5 the mask is -6. A row with a non-negative version entry is always tested,
		// while a negative entry passes only if it is below the mask: -7 passes, but -6 and -3 do
		// not.
		long mask = ~epoch;
		
		// A limit of 0 means the number of matches is not capped.
		if (limit == 0) {
			for (int i=0; i < nbRows; i++) {
				// The version chunk is read with the loop index i, not the mapped position, so its
				// entries line up with the logical rows of this range.
				long t = version.readLong(i);
				if (t >= 0 || mask > t) {
					int position = this.localRow(i, rowMapping);
					if (this.equals(position, v)) {
						// Matches are recorded at offset + i, the global row number, not at the
						// physical position.
						rows.set(offset + i);
					}
				}
			}
		} else {
			// The count starts from the bits already set in rows, so earlier matches count toward
			// the limit. The check comes after the increment, so one more match is still set even
			// when rows already holds limit bits: with cardinality 3 and limit 3, one row is added
			// before the break.
			int n = rows.cardinality();
			for (int i=0; i < nbRows; i++) {
				long t = version.readLong(i);
				if (t >= 0 || mask > t) {
					int position = this.localRow(i, rowMapping);
					if (this.equals(position, v)) {
						rows.set(offset + i);
						n++;
						if (n >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(Object value, int offset, int nbRows, IRowMapping rowMapping, int limit, IBitmap rows) {
		if (value == null) {
			return;
		}
		int v = (Integer) value;

		// Value is not in range, so no row can match it
		if (!inRange(v)) {
			return;
		}
		
		// Runs the same scan as the versioned overload, but tests every row from 0 to nbRows - 1
		// with no version filter.
		if (limit == 0) {
			for (int i=0; i < nbRows; i++) {
				int position = this.localRow(i, rowMapping);
				if (this.equals(position, v)) {
					rows.set(offset + i);
				}
			}
		} else {
			int n = rows.cardinality();
			for (int i=0; i < nbRows; i++) {
				int position = this.localRow(i, rowMapping);
				if (this.equals(position, v)) {
					rows.set(offset + i);
					n++;
					if (n >= limit) {
						break;
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(Object value, IIntIterator positionDelta, int offset, IRowMapping rowMapping, int limit, IBitmap rows) {
		if (value == null) {
			return;
		}
		int v = (Integer) value;
		
		// Value is not in range, so no row can match it
		if (!inRange(v)) {
			return;
		}

		// Physical size of the chunk
		int physicalSize = this.getPhysicalSize(rowMapping);
		
		if (limit == 0) {
			while (positionDelta.hasNext()) {
				// Positions from the iterator are global; subtracting offset gives the local row
				// index.
				int i = positionDelta.peek() - offset;
				if (i >= physicalSize) {
					// The boundary position is only peeked, not taken with next, so it stays in
					// the iterator for whatever reads it afterwards.
					break;
				} else {
					int position = this.localRow(i, rowMapping);
					int pos = positionDelta.next();
					if (this.equals(position, v)) {
						// The match is set at the global position returned by next, which equals
						// offset + i.
						rows.set(pos);
					}
				}
			}
		} else {
			int n = rows.cardinality();
			while (positionDelta.hasNext()) {
				int i = positionDelta.peek() - offset;
				if (i >= physicalSize) {
					break;
				} else {
					int position = this.localRow(i, rowMapping);
					int pos = positionDelta.next();
					if (this.equals(position, v)) {
						rows.set(pos);
						n++;
						if (n >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> lookup, long epoch, IChunkLong version, int offset, int nbRows, IRowMapping rowMapping, int limit, IBitmap rows) {
		// Null lookup values and values outside 0..15 are dropped up front; an element that is not
		// an Integer throws ClassCastException.
		TIntHashSet ints = new TIntHashSet(lookup.size());
		for (Object value : lookup) {
			if (value != null) {
				int v = (Integer) value;
				// Add only values that fall into the range
				if (this.inRange(v)) {
					ints.add(v);
				}
			}
		}
		// There are no values
		if (ints.isEmpty()) {
			// An empty or entirely out-of-range lookup cannot match any row, so the version chunk
			// is never read.
			return;
		}

		long mask = ~epoch;

		if (limit == 0) {
			for (int i=0; i < nbRows; i++) {
				long t = version.readLong(i);
				if (t >= 0 || mask > t) {
					int position = this.localRow(i, rowMapping);
					// Each visible row is read once and checked against the hash set, instead of
					// being compared against every lookup value.
					if (ints.contains(this.readInt(position))) {
						rows.set(offset + i);
					}
				}
			}
		} else {
			int n = rows.cardinality();
			for (int i=0; i < nbRows; i++) {
				long t = version.readLong(i);
				if (t >= 0 || mask > t) {
					int position = this.localRow(i, rowMapping);
					if (ints.contains(this.readInt(position))) {
						rows.set(offset + i);
						n++;
						if (n >= limit) {
							break;
						}
					}
				}
			}
		}

	}

	@Override
	public void findRowsInSet(Set<Object> lookup, int offset, int nbRows, IRowMapping rowMapping,
			int limit, IBitmap rows) {
		TIntHashSet ints = new TIntHashSet(lookup.size());
		for (Object value : lookup) {
			if (value != null) {
				int v = (Integer) value;
				// Add only values that fall into the range
				if (this.inRange(v)) {
					ints.add(v);
				}
			}
		}
		// There are no values
		if (ints.isEmpty()) {
			return;
		}

		// Runs the same membership scan without the version filter.
		if (limit == 0) {
			for (int i=0; i < nbRows; i++) {
				int position = this.localRow(i, rowMapping);
				if (ints.contains(this.readInt(position))) {
					rows.set(offset + i);
				}
			}
		} else {
			int n = rows.cardinality();
			for (int i=0; i < nbRows; i++) {
				int position = this.localRow(i, rowMapping);
				if (ints.contains(this.readInt(position))) {
					rows.set(offset + i);
					n++;
					if (n >= limit) {
						break;
					}
				}
			}
		}
	
	}

	@Override
	public void findRowsInSet(Set<Object> lookup, IIntIterator positionDelta, int offset, IRowMapping rowMapping,
			int limit, IBitmap rows) {
		TIntHashSet ints = new TIntHashSet(lookup.size());
		for (Object value : lookup) {
			if (value != null) {
				int v = (Integer) value;
				// Add only values that fall into the range
				if (this.inRange(v)) {
					ints.add(v);
				}
			}
		}
		// There are no values
		if (ints.isEmpty()) {
			return;
		}


		// Physical size of the chunk
		int physicalSize = this.getPhysicalSize(rowMapping);
		
		// Iterator-driven set search, with the same stop at the physical size and the same
		// boundary position left in the iterator.
		if (limit == 0) {
			while (positionDelta.hasNext()) {
				int i = positionDelta.peek() - offset;
				if (i >= physicalSize) {
					break;
				} else {
					int position = this.localRow(i, rowMapping);
					int pos = positionDelta.next();
					if (ints.contains(this.readInt(position))) {
						rows.set(pos);
					}
				}
			}
		} else {
			int n = rows.cardinality();
			while (positionDelta.hasNext()) {
				int i = positionDelta.peek() - offset;
				if (i >= physicalSize) {
					break;
				} else { 
					int position = this.localRow(i, rowMapping);
					int pos = positionDelta.next();
					if (ints.contains(this.readInt(position))) {
						rows.set(pos);
						n++;
						if (n >= limit) {
							break;
						}
					}
				}
			}
		}

	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, int offset, int nbRows, IRowMapping rowMapping, int limit, IBitmap rows) {
		if (value == null) {
			return;
		}
		int v = (Integer) value;

		// Value is not in range, so no row can match it
		if (!this.inRange(v)) {
			return;
		}
		
		if (limit == 0) {
			for (int i=0; i < nbRows; i++) {
				long t = version.readLong(i);
				// Transaction searches look only at the sign of the version entry: non-negative
				// rows are tested and negative ones are skipped, with no epoch comparison.
				if (t >= 0) {
					int position = this.localRow(i, rowMapping);
					if (this.equals(position, v)) {
						rows.set(offset + i);
					}
				}
			}
		} else {
			int n = rows.cardinality();
			for (int i=0; i < nbRows; i++) {
				long t = version.readLong(i);
				if (t >= 0) {
					int position = this.localRow(i, rowMapping);
					if (this.equals(position, v)) {
						rows.set(offset + i);
						n++;
						if (n >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap oldRows, int offset, int nbRows,
			IRowMapping rowMapping, int limit, IBitmap rows) {
		if (value == null) {
			return;
		}
		int v = (Integer) value;

		// Value is not in range, so no row can match it
		if (!this.inRange(v)) {
			return;
		}
		
		if (limit == 0) {
			for (int i=0; i < nbRows; i++) {
				int pos = offset + i;
				long t = version.readLong(i);
				// Rows already set in oldRows, looked up by global position, are excluded before
				// the value is read.
				if (t >= 0 && !oldRows.get(pos)) {
					int position = this.localRow(i, rowMapping);
					if (this.equals(position, v)) {
						rows.set(pos);
					}
				}
			}
		} else {
			int n = rows.cardinality();
			for (int i=0; i < nbRows; i++) {
				int pos = offset + i;
				long t = version.readLong(i);
				if (t >= 0 && !oldRows.get(pos)) {
					int position = this.localRow(i, rowMapping);
					if (this.equals(position, v)) {
						rows.set(pos);
						n++;
						if (n >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IIntIterator positionDelta, IBitmap oldRows, int offset, IRowMapping rowMapping, int limit, IBitmap rows) {
		if (value == null) {
			return;
		}
		int v = (Integer) value;

		// Value is not in range, so no row can match it
		if (!this.inRange(v)) {
			return;
		}
		
		// Physical size of the chunk
		int physicalSize = this.getPhysicalSize(rowMapping);
		
		if (limit == 0) {
			while (positionDelta.hasNext()) {
				int i = positionDelta.peek() - offset;
				if (i >= physicalSize) {
					break;
				} else {
					int position = this.localRow(i, rowMapping);
					int pos = positionDelta.next();
					// The oldRows test comes first, so a position already reported is consumed
					// from the iterator without its value being read.
					if (!oldRows.get(pos) && this.equals(position, v)) {
						rows.set(pos);
					}
				}
			}
		} else {
			int n = rows.cardinality();
			while (positionDelta.hasNext()) {
				int i = positionDelta.peek() - offset;
				if (i >= physicalSize) {
					break;
				} else {
					int position = this.localRow(i, rowMapping);
					int pos = positionDelta.next();
					if (!oldRows.get(pos) && this.equals(position, v)) {
						rows.set(pos);
						n++;
						if (n >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> lookup, IChunkLong version, int offset, int nbRows,
			IRowMapping rowMapping, int limit, IBitmap rows) {
		TIntHashSet ints = new TIntHashSet(lookup.size());
		for (Object value : lookup) {
			if (value != null) {
				int v = (Integer) value;
				// Add only values that fall into the range
				if (this.inRange(v)) {
					ints.add(v);
				}
			}
		}
		// There are no values
		if (ints.isEmpty()) {
			return;
		}

		if (limit == 0) {
			for (int i=0; i < nbRows; i++) {
				long t = version.readLong(i);
				// As in findRowsInTransactionEqualTo, only rows with a non-negative version entry
				// are tested.
				if (t >= 0) {
					int position = this.localRow(i, rowMapping);
					if (ints.contains(this.readInt(position))) {
						rows.set(offset + i);
					}
				}
			}
		} else {
			int n = rows.cardinality();
			for (int i=0; i < nbRows; i++) {
				long t = version.readLong(i);
				if (t >= 0) {
					int position = this.localRow(i, rowMapping);
					if (ints.contains(this.readInt(position))) {
						rows.set(offset + i);
						n++;
						if (n >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> lookup, IChunkLong version, IBitmap oldRows, int offset,
			int nbRows, IRowMapping rowMapping, int limit, IBitmap rows) {
		TIntHashSet ints = new TIntHashSet(lookup.size());
		for (Object value : lookup) {
			if (value != null) {
				int v = (Integer) value;
				// Add only values that fall into the range
				if (this.inRange(v)) {
					ints.add(v);
				}
			}
		}
		// There are no values
		if (ints.isEmpty()) {
			return;
		}

		if (limit == 0) {
			for (int i=0; i < nbRows; i++) {
				int pos = offset + i;
				long t = version.readLong(i);
				// Combines the version sign test with the oldRows exclusion at the global position
				// offset + i.
				if (t >= 0 && !oldRows.get(pos)) {
					int position = this.localRow(i, rowMapping);
					if (ints.contains(this.readInt(position))) {
						rows.set(pos);
					}
				}
			}
		} else {
			int n = rows.cardinality();
			for (int i=0; i < nbRows; i++) {
				int pos = offset + i;
				long t = version.readLong(i);
				if (t >= 0 && !oldRows.get(pos)) {
					int position = this.localRow(i, rowMapping);
					if (ints.contains(this.readInt(position))) {
						rows.set(pos);
						n++;
						if (n >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> lookup, IIntIterator positionDelta, IBitmap oldRows,
			int offset, IRowMapping rowMapping, int limit, IBitmap rows) {
		TIntHashSet ints = new TIntHashSet(lookup.size());
		for (Object value : lookup) {
			if (value != null) {
				int v = (Integer) value;
				// Add only values that fall into the range
				if (this.inRange(v)) {
					ints.add(v);
				}
			}
		}
		// There are no values
		if (ints.isEmpty()) {
			return;
		}

		// Physical size of the chunk
		int physicalSize = this.getPhysicalSize(rowMapping);
		
		if (limit == 0) {
			while (positionDelta.hasNext()) {
				int i = positionDelta.peek() - offset;
				if (i >= physicalSize) {
					break;
				} else {
					int position = this.localRow(i, rowMapping);
					int pos = positionDelta.next(); 
					// Positions already present in oldRows are consumed from the iterator but
					// never set in rows.
					if (!oldRows.get(pos) && ints.contains(this.readInt(position))) {
						rows.set(pos);
					}
				}
			}
		} else {
			int n = rows.cardinality();
			while (positionDelta.hasNext()) {
				int i = positionDelta.peek() - offset;
				if (i >= physicalSize) {
					break;
				} else {
					int position = this.localRow(i, rowMapping);
					int pos = positionDelta.next(); 
					if (!oldRows.get(pos) && ints.contains(this.readInt(position))) {
						rows.set(pos);
						n++;
						if (n >= limit) {
							break;
						}
					}
				}
			}
		}

	}

	@Override
	public IChunkFactory<Integer> getChunkCreatorForSparse(IChunkFactory<Integer> defaultChunkCreator) {
		// The new factory copies the default factory's chunk allocator, transient flag and
		// allocation settings. It allocates each chunk as a positive-integer chunk of the
		// requested size, using this chunk's 4-bit order.
		return new ChunkFactory<Integer>(
				defaultChunkCreator.getChunkAllocator(),
				defaultChunkCreator.isTransient(),
				defaultChunkCreator.getAllocationSettings(),
				(allocator, as, size) -> allocator.allocateChunkPositiveInteger(size, this.getOrder())
				);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The element count is written before the buffer, and readExternal reads them back in the
		// same order.
		out.writeInt(chunkSize);
		Buffers.writeExternal(buffer, out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Restores both fields on an instance built by the no-argument constructor, which leaves
		// them unset.
		chunkSize = in.readInt();
		buffer = Buffers.readExternalInt(in);
	}
}
