package com.selsaren.chunk.array.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.AChunkPrimitiveInteger;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

import gnu.trove.set.hash.TIntHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Set;

/**
 * An implementation of IChunk that allocates a byte array of size 3 * chunk size.
 */
public final class ArrayChunkTriBytes extends AChunkPrimitiveInteger implements Externalizable {
	/**
	 * Masks selecting each of the three bytes once shifted into place; R is the low byte.
	 */
	protected static final int R = 0x000000FF;
	protected static final int G = 0x0000FF00;
	protected static final int B = 0x00FF0000;

	/**
	 * Element i occupies bytes 3i, 3i + 1 and 3i + 2, least significant byte first.
	 */
	protected byte[] bytes;

	/** Used for externalizable */
	public ArrayChunkTriBytes() { }

	/**
	 * Creates an array chunk of size <code>chunkSize</code>.
	 *
	 * @param chunkSize Number of elements
	 */
	public ArrayChunkTriBytes(int chunkSize) {
		// Keeps 3 * chunkSize within int range. Integer.MAX_VALUE / 3 is 715,827,882, and one more
		// would overflow the array length.
		if (chunkSize > Integer.MAX_VALUE / 3) {
			throw new IllegalArgumentException("chunk size is too high: " + chunkSize);
		}

		// Same as 3 * chunkSize, which the check above keeps within int range.
		this.bytes = new byte[chunkSize + chunkSize + chunkSize];
	}

	public ArrayChunkTriBytes(byte[] bytes) {
		// Delegating runs the overflow check on the derived element count; the array it allocates
		// is replaced below.
		this(bytes.length / 3);

		// Trailing bytes that do not form a whole element are rejected rather than ignored.
		if (bytes.length % 3 != 0) {
			throw new IllegalArgumentException("Wrong array length: " + bytes.length);
		}

		// The given array is kept, not copied, so later writes through this chunk change the
		// caller's array.
		this.bytes = bytes;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public int capacity() {
		return bytes.length / 3;
	}

	@Override
	public boolean isNull(int position) {
		// There is no null marker: every position holds a value, and a fresh array reads as 0.
		return false;
	}

	@Override
	public int readInt(int position) {
		int bytePos = position * 3;
		byte red = bytes[bytePos];
		byte green = bytes[bytePos + 1];
		byte blue = bytes[bytePos + 2];
		// Each byte is sign-extended when promoted to int, so the masks are needed: without & R a
		// stored 0xFF would read as -1. Example: bytes 0x70, 0x11, 0x01 give 0x70 | 0x1100 |
		// 0x010000 = 70000. The result is always between 0 and 16,777,215.
		return (red & R) | (green << 8 & G) | (blue << 16 & B);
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
		// A null value fails on unboxing and a non-Integer value fails on the cast.
		writeInt(position, (Integer) value);
	}

	@Override
	public void writeInt(int position, int value) {
		int bytePos = position * 3;
		// Only the low 24 bits are kept, least significant byte first, and no range check is made
		// here. Writing 16,777,216 reads back 0 and writing -1 reads back 16,777,215, so callers
		// must stay within getBoundary().
		bytes[bytePos] = (byte) value;
		bytes[bytePos + 1] = (byte) (value >>> 8);
		bytes[bytePos + 2] = (byte) (value >>> 16);
	}

	@Override
	public int getBoundary() {
		// Largest value 24 bits can hold: 16,777,215.
		return (1 << 24) - 1;
	}

	@Override
	public int getOrder() {
		// Bits per stored value; also passed as the order of chunks made for sparse storage.
		return 24;
	}

	@Override
	public void reset() {
		// Nothing to do
	}

	@Override
	public Runnable destroy() {
		// Nothing to do
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// Only heap array are used
		return 0;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Fixed overhead of 40 plus one byte per array slot; a capacity of 1000 gives 3040.
		long footprint = 8L;
		footprint += 32L;
		footprint += this.bytes.length; // number of byte elements
		return footprint;
	}

	@Override
	protected boolean inRange(int value) {
		// Negative values and values above 16,777,215 can never be stored, so the searches return
		// early for them.
		return value >= 0 && value <= getBoundary();
	}

	// Search methods

	@Override
	public void findRowsEqualTo(Object value, long txnStamp, IChunkLong transactions, int chunkOffset, int chunkSize, IRowMapping rowMapping, int maxResults, IBitmap bitmap) {
		if (value == null) {
			return;
		}
		// The value must be an Integer; any other type throws ClassCastException.
		int match = (int) value;
		int localRow = 0;

		if (!this.inRange(match)) {
			// There is no need to compare if the requested value is outside of the range of this chunk
			return;
		}
		long nTxnStamp = ~txnStamp;

		// Zero means no limit. Any other value stops the scan once the bitmap holds that many
		// bits.
		if (maxResults == 0) {
			while (localRow < chunkSize) {
				// Verify that we can read the row (if the transaction had already been committed)
				long txnValue = transactions.readLong(localRow);

				// A non-negative transaction value is always readable. A negative one is readable
				// only when below ~txnStamp, which equals -txnStamp - 1. Example: txnStamp 5 gives
				// -6, so -7 is readable while -6 and -5 are not.
				if (txnValue >= 0 || nTxnStamp > txnValue) {
					// The value is read at the row the mapping returns, while the bit set below
					// uses the unmapped local row plus chunkOffset.
					int row = this.localRow(localRow, rowMapping);
					if (this.equals(row, match)) {
						bitmap.set(chunkOffset + localRow);
					}
				}
				localRow++;
			}
		} else {
			// The limit counts bits already set in the bitmap, so maxResults is a total across
			// calls, not per chunk.
			int correctSize = bitmap.cardinality();
			while (localRow < chunkSize) {
				// Verify that we can read the row
				long txnValue = transactions.readLong(localRow);

				if (txnValue >= 0 || nTxnStamp > txnValue) {
					int row = this.localRow(localRow, rowMapping);
					if (this.equals(row, match)) {
						bitmap.set(chunkOffset + localRow);
						correctSize++;

						if (correctSize >= maxResults) {
							break;
						}
					}
				}
				localRow++;
			}
		}
	}

	@Override
	public void findRowsEqualTo(Object value, int chunkOffset, int chunkSize, IRowMapping rowMapping, int maxResults, IBitmap bitmap) {
		if (value == null) {
			return;
		}
		int match = (int) value;
		int localRow = 0;

		if (!this.inRange(match)) {
			// There is no need to compare if the requested value is outside of the range of this chunk
			return;
		}

		if (maxResults == 0) {
			while (localRow < chunkSize) {
				int row = this.localRow(localRow, rowMapping);
				if (this.equals(row, match)) {
					bitmap.set(chunkOffset + localRow);
				}

				localRow++;
			}
		} else {
			int correctSize = bitmap.cardinality();

			while (localRow < chunkSize) {
				int row = this.localRow(localRow, rowMapping);
				if (this.equals(row, match)) {
					bitmap.set(chunkOffset + localRow);
					correctSize++;

					if (correctSize >= maxResults) {
						break;
					}
				}
				localRow++;
			}
		}
	}

	@Override
	public void findRowsEqualTo(Object value, IIntIterator startRows, int chunkOffset, IRowMapping rowMapping, int maxResults, IBitmap bitmap) {
		if (value == null) {
			return;
		}

		int match = (int) value;

		if (!this.inRange(match)) {
			// There is no need to compare if the requested value is outside of the range of this chunk
			return;
		}

		// Rows of the filter at or beyond the physical size are outside this chunk
		int physicalSize = this.getPhysicalSize(rowMapping);

		int localRow = 0;

		if (maxResults != 0) {
			int correctSize = bitmap.cardinality();
			// Stops at the first filter row at or past physicalSize, so the iterator must yield
			// rows in ascending order. peek() comes before next() so that first row outside this
			// chunk stays unconsumed.
			while (startRows.hasNext() && (localRow = startRows.peek() - chunkOffset) < physicalSize) {
				int row = this.localRow(localRow, rowMapping);

				// Global row given by the filter, to set in the bitmap
				int startIndex = startRows.next();

				// Next, if value match equality, we set the corresponding bit
				if (this.equals(row, match)) {
					bitmap.set(startIndex);
					correctSize++;

					if (correctSize >= maxResults) {
						break;
					}
				}
			}
		} else {
			while (startRows.hasNext() && (localRow = startRows.peek() - chunkOffset) < physicalSize) {
				int row = this.localRow(localRow, rowMapping);

				// Global row given by the filter, to set in the bitmap
				int startIndex = startRows.next();

				// Next, if value match equality, we set the corresponding bit
				if (this.equals(row, match)) {
					bitmap.set(startIndex);
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, long txnStamp, IChunkLong transactions, int chunkOffset, int chunkSize, IRowMapping rowMapping, int maxResults, IBitmap bitmap) {
		// Nulls and values this chunk cannot hold are dropped. If none remain, the bitmap is left
		// untouched.
		TIntHashSet match = new TIntHashSet(values.size());

		// We first cast each element as an integer and we check if it inside the range of valid values for this
		// chunk. If so, we add them as integer to the match array.
		// Else, we ignore the current value
		for (Object value : values) {
			if (value != null) {
				int val = (int) value;
				if (this.inRange(val)) {
					match.add(val);
				}
			}
		}
		// Nothing can match, so no row is read.
		if (match.isEmpty()) {
			return;
		}

		int localRow = 0;
		long nTxnStamp = ~txnStamp;

		if (maxResults == 0) {
			while (localRow < chunkSize) {
				// Verify that we can read the row (if the transaction had already been committed)
				long txnValue = transactions.readLong(localRow);

				if (txnValue >= 0 || nTxnStamp > txnValue) {
					int row = this.localRow(localRow, rowMapping);
					if (match.contains(this.readInt(row))) {
						bitmap.set(chunkOffset + localRow);
					}
				}
				localRow++;
			}
		} else {
			int correctSize = bitmap.cardinality();
			while (localRow < chunkSize) {
				// Verify that we can read the row (if the transaction had already been committed)
				long txnValue = transactions.readLong(localRow);

				if (txnValue >= 0 || nTxnStamp > txnValue) {
					int row = this.localRow(localRow, rowMapping);
					if (match.contains(this.readInt(row))) {
						bitmap.set(chunkOffset + localRow);
						correctSize++;

						if (correctSize >= maxResults) {
							break;
						}
					}
				}
				localRow++;
			}
		}
	}


	@Override
	public void findRowsInSet(Set<Object> values, int chunkOffset, int chunkSize, IRowMapping rowMapping, int maxResults, IBitmap bitmap) {
		TIntHashSet match = new TIntHashSet(values.size());

		// We first cast each element as an integer and we check if it inside the range of valid values for this
		// chunk. If so, we add them as integer to the match array.
		// Else, we ignore the current value
		for (Object value : values) {
			if (value != null) {
				int val = (int) value;
				if (this.inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		int localRow = 0;
		if (maxResults == 0) {
			while (localRow < chunkSize) {
				int row = this.localRow(localRow, rowMapping);

				if (match.contains(this.readInt(row))) {
					bitmap.set(chunkOffset + localRow);
				}

				localRow++;
			}
		} else {
			int correctSize = bitmap.cardinality();
			while (localRow < chunkSize) {
				int row = this.localRow(localRow, rowMapping);

				if (match.contains(this.readInt(row))) {
					bitmap.set(chunkOffset + localRow);
					correctSize++;

					if (correctSize >= maxResults) {
						break;
					}
				}

				localRow++;
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, IIntIterator startRows, int chunkOffset, IRowMapping rowMapping, int maxResults, IBitmap bitmap) {
		TIntHashSet match = new TIntHashSet(values.size());

		// We first cast each element as an integer and we check if it inside the range of valid values for this
		// chunk. If so, we add them as integer to the match array.
		// Else, we ignore the current value
		for (Object value : values) {
			if (value != null) {
				int val = (int) value;
				if (this.inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		// Rows of the filter at or beyond the physical size are outside this chunk
		int physicalSize = this.getPhysicalSize(rowMapping);

		int localRow = 0;
		if (maxResults != 0) {
			int correctSize = bitmap.cardinality();
			while (startRows.hasNext() && (localRow = startRows.peek() - chunkOffset) < physicalSize) {
				int row = this.localRow(localRow, rowMapping);

				// Global row given by the filter, to set in the bitmap
				int startIndex = startRows.next();

				// Next, if value match equality, we set the corresponding bit
				if (match.contains(this.readInt(row))) {
					bitmap.set(startIndex);
					correctSize++;

					if (correctSize >= maxResults) {
						break;
					}
				}
			}
		} else {
			while (startRows.hasNext() && (localRow = startRows.peek() - chunkOffset) < physicalSize) {
				int row = this.localRow(localRow, rowMapping);

				// Global row given by the filter, to set in the bitmap
				int startIndex = startRows.next();

				// Next, if value match equality, we set the corresponding bit
				if (match.contains(this.readInt(row))) {
					bitmap.set(startIndex);
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong transactions, int chunkOffset, int chunkSize, IRowMapping rowMapping, int maxResults, IBitmap bitmap) {
		if (value == null) {
			return;
		}

		int match = (int) value;

		if (!this.inRange(match)) {
			// There is no need to compare if the requested value is outside of the range of this chunk
			return;
		}

		int localRow = 0;
		if (maxResults == 0) {
			while (localRow < chunkSize) {
				// Verify we should compare the current row
				long txnValue = transactions.readLong(localRow);
				// Only rows whose transaction value is non-negative are compared; there is no
				// stamp to test against here.
				if (txnValue >= 0) {
					int row = this.localRow(localRow, rowMapping);
					if (this.equals(row, match)) {
						bitmap.set(chunkOffset + localRow);
					}
				}
				localRow++;
			}
		} else {
			int correctSize = bitmap.cardinality();
			while (localRow < chunkSize) {
				// Verify we should compare the current row
				long txnValue = transactions.readLong(localRow);
				if (txnValue >= 0) {
					int row = this.localRow(localRow, rowMapping);
					if (this.equals(row, match)) {
						bitmap.set(chunkOffset + localRow);
						correctSize++;

						if (correctSize >= maxResults) {
							break;
						}
					}
				}
				localRow++;
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong transactions, IBitmap deletions, int chunkOffset, int chunkSize, IRowMapping rowMapping, int maxResults, IBitmap bitmap) {
		if (value == null) {
			return;
		}

		int match = (int) value;

		if (!this.inRange(match)) {
			// There is no need to compare if the requested value is outside of the range of this chunk
			return;
		}
		int localRow = 0;
		if (maxResults == 0) {
			while (localRow < chunkSize) {

				int globalRow = chunkOffset + localRow;

				// We don't want to include the deleted rows in the result
				if ((transactions.readLong(localRow) >= 0) && (!deletions.get(globalRow))) {

					int row = this.localRow(localRow, rowMapping);
					if (this.equals(row, match)) {
						bitmap.set(globalRow);
					}
				}
				localRow++;
			}
		} else {
			int correctSize = bitmap.cardinality();
			while (localRow < chunkSize) {

				int globalRow = chunkOffset + localRow;
				// We don't want to include the deleted rows in the result
				if ((transactions.readLong(localRow) >= 0) && (!deletions.get(globalRow))) {

					int row = this.localRow(localRow, rowMapping);
					if (this.equals(row, match)) {
						bitmap.set(globalRow);
						correctSize++;

						if (correctSize >= maxResults) {
							break;
						}
					}
				}
				localRow++;
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IIntIterator startRows, IBitmap deletions, int chunkOffset, IRowMapping rowMapping, int maxResults, IBitmap bitmap) {
		if (value == null) {
			return;
		}

		int match = (int) value;

		if (!this.inRange(match)) {
			// There is no need to compare if the requested value is outside of the range of this chunk
			return;
		}

		// Rows of the filter at or beyond the physical size are outside this chunk
		int physicalSize = this.getPhysicalSize(rowMapping);

		int localRow = 0;

		if (maxResults != 0) {
			int correctSize = bitmap.cardinality();
			while (startRows.hasNext() && (localRow = startRows.peek() - chunkOffset) < physicalSize) {
				int row = this.localRow(localRow, rowMapping);

				// Global row given by the filter, to set in the bitmap
				int startIndex = startRows.next();

				// We don't want to include the deleted rows in the result
				if (!deletions.get(startIndex) && this.equals(row, match)) {

					bitmap.set(startIndex);
					correctSize++;

					if (correctSize >= maxResults) {
						break;
					}
				}
			}
		} else {
			while (startRows.hasNext() && (localRow = startRows.peek() - chunkOffset) < physicalSize) {
				int row = this.localRow(localRow, rowMapping);

				// Global row given by the filter, to set in the bitmap
				int startIndex = startRows.next();

				// We don't want to include the deleted rows in the result
				if (!deletions.get(startIndex) && this.equals(row, match)) {
					bitmap.set(startIndex);
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong transactions, int chunkOffset, int chunkSize, IRowMapping rowMapping, int maxResults, IBitmap bitmap) {
		TIntHashSet match = new TIntHashSet(values.size());

		// We first cast each element as an integer and we check if it inside the range of valid values for this
		// chunk. If so, we add them as integer to the match array.
		// Else, we ignore the current value
		for (Object value : values) {
			if (value != null) {
				int val = (int) value;
				if (this.inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		int localRow = 0;
		if (maxResults == 0) {
			while (localRow < chunkSize) {

				// Verify we should compare the current row
				long txnValue = transactions.readLong(localRow);
				if (txnValue >= 0) {
					int row = this.localRow(localRow, rowMapping);
					if (match.contains(this.readInt(row))) {
						bitmap.set(chunkOffset + localRow);
					}
				}
				localRow++;
			}
		} else {
			int correctSize = bitmap.cardinality();
			while (localRow < chunkSize) {
				// Verify we should compare the current row
				long txnValue = transactions.readLong(localRow);
				if (txnValue >= 0) {
					int row = this.localRow(localRow, rowMapping);
					if (match.contains(this.readInt(row))) {
						bitmap.set(chunkOffset + localRow);
						correctSize++;

						if (correctSize >= maxResults) {
							break;
						}
					}
				}
				localRow++;
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong transactions, IBitmap deletions, int chunkOffset, int chunkSize, IRowMapping rowMapping, int maxResults, IBitmap bitmap) {
		TIntHashSet match = new TIntHashSet(values.size());

		// We first cast each element as an integer and we check if it inside the range of valid values for this
		// chunk. If so, we add them as integer to the match array.
		// Else, we ignore the current value
		for (Object value : values) {
			if (value != null) {
				int val = (int) value;
				if (this.inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		int localRow = 0;
		if (maxResults == 0) {
			while (localRow < chunkSize) {

				int globalRow = chunkOffset + localRow;

				// We don't want to include the deleted rows in the result
				if ((transactions.readLong(localRow) >= 0) && (!deletions.get(globalRow))) {

					int row = this.localRow(localRow, rowMapping);
					if (match.contains(this.readInt(row))) {
						bitmap.set(globalRow);
					}
				}
				localRow++;
			}
		} else {
			int correctSize = bitmap.cardinality();
			while (localRow < chunkSize) {

				int globalRow = chunkOffset + localRow;

				// We don't want to include the deleted rows in the result
				if ((transactions.readLong(localRow) >= 0) && (!deletions.get(globalRow))) {

					int row = this.localRow(localRow, rowMapping);
					if (match.contains(this.readInt(row))) {
						bitmap.set(globalRow);
						correctSize++;

						if (correctSize >= maxResults) {
							break;
						}
					}
				}
				localRow++;
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IIntIterator startRows, IBitmap deletions, int chunkOffset, IRowMapping rowMapping, int maxResults, IBitmap bitmap) {
		TIntHashSet match = new TIntHashSet(values.size());

		// We first cast each element as an integer and we check if it inside the range of valid values for this
		// chunk. If so, we add them as integer to the match array.
		// Else, we ignore the current value
		for (Object value : values) {
			if (value != null) {
				int val = (int) value;
				if (this.inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		// Rows of the filter at or beyond the physical size are outside this chunk
		int physicalSize = this.getPhysicalSize(rowMapping);

		int localRow = 0;
		if (maxResults != 0) {
			int correctSize = bitmap.cardinality();
			while (startRows.hasNext() && (localRow = startRows.peek() - chunkOffset) < physicalSize) {
				int row = this.localRow(localRow, rowMapping);

				// Global row given by the filter, to set in the bitmap
				int startIndex = startRows.next();

				// We don't want to include the deleted rows in the result
				if (!deletions.get(startIndex) && match.contains(this.readInt(row))) {

					bitmap.set(startIndex);
					correctSize++;

					if (correctSize >= maxResults) {
						break;
					}
				}
			}
		} else {
			while (startRows.hasNext() && (localRow = startRows.peek() - chunkOffset) < physicalSize) {
				int row = this.localRow(localRow, rowMapping);

				// Global row given by the filter, to set in the bitmap
				int startIndex = startRows.next();

				// We don't want to include the deleted rows in the result
				if (!deletions.get(startIndex) && match.contains(this.readInt(row))) {
					bitmap.set(startIndex);
				}
			}
		}
	}

	@Override
	public IChunkFactory<Integer> getChunkCreatorForSparse(IChunkFactory<Integer> defaultChunkCreator) {
		// Keeps the default factory's allocator, transience and settings, but allocates
		// positive-integer chunks of this order so every 24-bit value fits.
		return new ChunkFactory<>(defaultChunkCreator.getChunkAllocator(),
				defaultChunkCreator.isTransient(),
				defaultChunkCreator.getAllocationSettings(),
				(allocator, settings, size) -> allocator.allocateChunkPositiveInteger(size, this.getOrder()));
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The byte length goes first so readExternal can size its array before reading the
		// contents.
		out.writeInt(this.bytes.length);
		out.write(this.bytes);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// This int is the byte length writeExternal wrote, three bytes per element, not an element
		// count. readFully throws EOFException if the stream ends early.
		int chunkSize = in.readInt();
		byte[] bytes = new byte[chunkSize];
		in.readFully(bytes);
		this.bytes = bytes;
	}
}
