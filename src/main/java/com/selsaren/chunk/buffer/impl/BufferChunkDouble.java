package com.selsaren.chunk.buffer.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.buf.IBufferAllocator;
import com.selsaren.buf.impl.Buffers;
import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.store.IChunkFactory;

import gnu.trove.set.hash.TDoubleHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.DoubleBuffer;
import java.util.Set;

/**
 * A buffer chunk of type {@code double}, using a {@link DoubleBuffer}.
 *
 */
public class BufferChunkDouble extends AChunk<Double> implements IChunkDouble, Externalizable {

	/** Buffer to store the element */
	protected DoubleBuffer buffer;

	/**
	 * Default constructor for externalizable
	 */
	public BufferChunkDouble() {
		// nothing to do
	}

	/**
	 * Constructor
	 *
	 * @param chunkSize Chunk size
	 * @param allocator Buffer allocator
	 */
	public BufferChunkDouble(final int chunkSize, final IBufferAllocator allocator) {
		this.buffer = allocator.allocateDoubleBuffer(chunkSize);
	}

	/**
	 * Constructor
	 *
	 * @param buffer Underlying buffer
	 */
	public BufferChunkDouble(final DoubleBuffer buffer) {
		this.buffer = buffer;
	}

	/**
	 * Get the buffer maximum capacity.
	 *
	 * @return buffer capacity
	 */
	@Override
	public int capacity() {
		return this.buffer.capacity();
	}

	@Override
	public boolean isNull(final int index) {
		// Doubles are stored as raw primitives, so this chunk has no null marker and an unwritten
		// row reads as whatever the buffer holds.
		return false;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public Double read(final int index) {
		return readDouble(index);
	}

	@Override
	public double readDouble(final int index) {
		return this.buffer.get(index);
	}

	@Override
	public void write(final int index, final Object value) {
		// The value must be a Double; other boxed types fail the cast instead of being converted.
		writeDouble(index, (double) value);
	}

	@Override
	public void writeInt(final int row, final int value) {
		// int and float widen exactly to double. long loses precision beyond 2^53, for example
		// 2^53 + 1 is stored as 2^53.
		writeDouble(row, value);
	}

	@Override
	public void writeLong(final int row, final long value) {
		writeDouble(row, value);
	}

	@Override
	public void writeFloat(final int row, final float value) {
		writeDouble(row, value);
	}

	@Override
	public void writeDouble(final int row, final double value) {
		this.buffer.put(row, value);
	}

	@Override
	public void addDouble(final int row, final double addedValue) {
		// This read-add-write is not atomic, so concurrent adds to the same row can lose updates.
		final double before = this.buffer.get(row);
		writeDouble(row, before + addedValue);
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		int j = 0;
		for (int i = 0; i < numRows; i++) {
			// rowsMapping holds numRows (from, to) pairs laid flat, so it must have at least 2 *
			// numRows entries. Pairs {3, 0, 7, 1} copy row 3 to destination row 0 and row 7 to
			// destination row 1.
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeDouble(to, destinationColumn, readDouble(from));
		}
	}

	/**
	 * Values are left in place; rows stay readable until overwritten.
	 */
	@Override
	public void reset() {
		// do nothing
	}

	@Override
	public Runnable destroy() {
		// The runnable releases the buffer when run, so the chunk must not be read or written
		// after that.
		return new BufferChunkAllocator.BufferDeallocator(this.buffer);
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// Off-heap bytes are counted only for direct buffers; heap buffers are counted in
		// getOnHeapMemoryUsed instead.
		return buffer.isDirect() ? DirectBufferAllocator.getAllocatedMemory(buffer) : 0;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Fixed estimate: 16 for the object header, 8 for the base-class field and 16 for the
		// buffer object.
		long footprint = 16L;

		// one field in the base class
		footprint += Long.BYTES;

		// buffer reference
		footprint += 16L;

		// if the buffer is on heap, add the 8 bytes per element cost
		if (!buffer.isDirect()) {
			// A heap buffer adds 8 bytes per slot of capacity, so capacity 1024 adds 8192 bytes,
			// whether or not the slots were written.
			footprint += (long) Double.BYTES * capacity();
		}

		return footprint;
	}

	@Override
	public void fill(double value) {
		// Every slot up to capacity is filled, not just the rows in use.
		final int length = capacity();
		for (int i = 0; i < length; i++) {
			buffer.put(i, value);
		}
	}

	@Override
	public boolean equals(int chunkRow, double value) {
		// This uses primitive ==, so NaN never matches, not even NaN, and 0.0 matches -0.0.
		return value == readDouble(chunkRow);
	}

	@Override
	public void findRowsEqualTo(Object match,
			final long epoch,
			final IChunkLong version,
			final int chunkOffset,
			final int chunkSize,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		if (match == null) {
			return;
		}

		// match must be a Double; an Integer or Long here throws ClassCastException instead of
		// being widened.
		final double doubleMatch = (double) match;

		if (!inRange(doubleMatch)) {
			return;
		}

		int chunkRow = 0;
		// Bitwise complement of the epoch, used below to tell which negative row versions to skip.
		final long epochBitMask = ~epoch;

		if (limit == 0) {
			for (; chunkRow < chunkSize; chunkRow++) {
				final long v = version.readLong(chunkRow);
				// A negative version in [~epoch, -1] is skipped; non-negative versions and
				// negative versions below ~epoch are kept. For example, with epoch 5, ~epoch is
				// -6, so versions -6 through -1 are skipped and -7 is kept.
				if (v < 0 && epochBitMask <= v) {
					/*
					 * Version associated to the row is in the future or from
					 * another branch: we ignore it
					 */
					continue;
				}

				// The mapping turns a logical chunk row into the row physically stored in the
				// buffer. The version chunk, the result bitmap and the deletions are all indexed
				// by the logical row instead.
				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, doubleMatch)) {
					result.set(chunkOffset + chunkRow);
				}
			}
		} else {
			// Counting starts from what result already holds, so limit caps the total size of the
			// bitmap, not only the rows added by this call. If result already has limit or more
			// bits, the first match still gets set before the method returns.
			int currentCount = result.cardinality();
			for (; chunkRow < chunkSize; chunkRow++) {
				final long v = version.readLong(chunkRow);
				if (v < 0 && epochBitMask <= v) {
					/*
					 * Version associated to the row is in the future or from
					 * another branch: we ignore it
					 */
					continue;
				}

				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, doubleMatch)) {
					result.set(chunkOffset + chunkRow);
					currentCount++;
					// Uses >= rather than == so that a result that already held limit bits still
					// stops after one match.
					if (currentCount >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(Object match,
			final int chunkOffset,
			final int chunkSize,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		if (match == null) {
			return;
		}

		final double actualMatch = (double) match;

		if (!inRange(actualMatch)) {
			return;
		}

		int chunkRow = 0;

		if (limit == 0) {
			for (; chunkRow < chunkSize; chunkRow++) {
				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, actualMatch)) {
					result.set(chunkOffset + chunkRow);
				}
			}
		} else {
			int currentCount = result.cardinality();
			for (; chunkRow < chunkSize; chunkRow++) {
				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, actualMatch)) {
					result.set(chunkOffset + chunkRow);
					currentCount++;
					if (currentCount >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(Object match,
			final IIntIterator rowIds,
			final int chunkOffset,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		if (match == null) {
			return;
		}

		final double actualMatch = (double) match;

		if (!inRange(actualMatch)) {
			return;
		}

		// This is the physical size under the mapping and serves as the upper bound for ids taken
		// from the iterator.
		final int chunkSize = getPhysicalSize(mapping);
		if (limit == 0) {
			while (rowIds.hasNext()) {
				// rowIds must be ascending. The first id past this chunk ends the scan and stays
				// unconsumed, because peek does not advance, so the caller can hand the same
				// iterator to the next chunk.
				final int chunkRow = rowIds.peek() - chunkOffset;
				// There is no lower-bound check, so an id below chunkOffset would give a negative
				// chunkRow.
				if (chunkRow >= chunkSize) {
					// Rows were not in chunk range
					return;
				}

				final int localRow = localRow(chunkRow, mapping);
				// next is only called after the range check, so the iterator advances exactly once
				// for each row handled here.
				final int globalRow = rowIds.next();
				if (equals(localRow, actualMatch)) {
					result.set(globalRow);
				}
			}
		} else {
			int currentCount = result.cardinality();
			while (rowIds.hasNext()) {
				final int chunkRow = rowIds.peek() - chunkOffset;
				if (chunkRow >= chunkSize) {
					// Rows were not in chunk range
					return;
				}

				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = rowIds.next();
				if (equals(localRow, actualMatch)) {
					result.set(globalRow);
					currentCount++;
					if (currentCount >= limit) {
						return;
					}
				}
			}
		}

	}

	@Override
	public void findRowsInSet(Set<Object> match,
			final long epoch,
			final IChunkLong version,
			final int chunkOffset,
			final int chunkSize,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// the match is based on a primitive set for higher performances.
		final TDoubleHashSet fastutilSet = new TDoubleHashSet(match.size());
		for (final Object o : match) {
			if (o != null) {
				// Entries must be Double objects; any other boxed number makes this cast throw
				// ClassCastException.
				final double doubleO = (double) o;
				if (inRange(doubleO)) {
					fastutilSet.add(doubleO);
				}
			}
		}
		if (fastutilSet.isEmpty()) {
			return;
		}

		int chunkRow = 0;
		final long epochBitMask = ~epoch;

		if (limit == 0) {
			for (; chunkRow < chunkSize; chunkRow++) {
				final long v = version.readLong(chunkRow);
				if (v < 0 && epochBitMask <= v) {
					/*
					 * Version associated to the row is in the future or from
					 * another branch: we ignore it
					 */
					continue;
				}

				final int localRow = localRow(chunkRow, mapping);
				final double current = readDouble(localRow);
				// The set compares by the double's value, not by primitive ==, so NaN handling and
				// -0.0 versus 0.0 can differ from equals(int, double) used by findRowsEqualTo.
				if (fastutilSet.contains(current)) {
					result.set(chunkOffset + chunkRow);
				}
			}
		} else {
			int currentCount = result.cardinality();
			for (; chunkRow < chunkSize; chunkRow++) {
				final long v = version.readLong(chunkRow);
				if (v < 0 && epochBitMask <= v) {
					/*
					 * Version associated to the row is in the future or from
					 * another branch: we ignore it
					 */
					continue;
				}

				final int localRow = localRow(chunkRow, mapping);
				final double current = readDouble(localRow);
				if (fastutilSet.contains(current)) {
					result.set(chunkOffset + chunkRow);
					currentCount++;
					if (currentCount >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> match,
			final int chunkOffset,
			final int chunkSize,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// the match is based on a primitive set for higher performances.
		final TDoubleHashSet fastutilSet = new TDoubleHashSet(match.size());
		for (final Object o : match) {
			if (o != null) {
				final double doubleO = (double) o;
				if (inRange(doubleO)) {
					fastutilSet.add(doubleO);
				}
			}
		}
		if (fastutilSet.isEmpty()) {
			return;
		}

		int chunkRow = 0;

		if (limit == 0) {
			for (; chunkRow < chunkSize; chunkRow++) {
				final int localRow = localRow(chunkRow, mapping);
				final double current = readDouble(localRow);
				if (fastutilSet.contains(current)) {
					result.set(chunkOffset + chunkRow);
				}
			}
		} else {
			int currentCount = result.cardinality();
			for (; chunkRow < chunkSize; chunkRow++) {
				final int localRow = localRow(chunkRow, mapping);
				final double current = readDouble(localRow);
				if (fastutilSet.contains(current)) {
					result.set(chunkOffset + chunkRow);
					currentCount++;
					if (currentCount >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> match,
			final IIntIterator rowIds,
			final int chunkOffset,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// the match is based on a primitive set for higher performances.
		final TDoubleHashSet fastutilSet = new TDoubleHashSet(match.size());
		for (final Object o : match) {
			if (o != null) {
				final double doubleO = (double) o;
				if (inRange(doubleO)) {
					fastutilSet.add(doubleO);
				}
			}
		}
		if (fastutilSet.isEmpty()) {
			return;
		}

		final int chunkSize = getPhysicalSize(mapping);
		if (limit == 0) {
			while (rowIds.hasNext()) {
				final int chunkRow = rowIds.peek() - chunkOffset;
				if (chunkRow >= chunkSize) {
					// Rows were not in chunk range
					return;
				}

				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = rowIds.next();
				final double current = readDouble(localRow);
				if (fastutilSet.contains(current)) {
					result.set(globalRow);
				}
			}
		} else {
			int currentCount = result.cardinality();
			while (rowIds.hasNext()) {
				final int chunkRow = rowIds.peek() - chunkOffset;
				if (chunkRow >= chunkSize) {
					// Rows were not in chunk range
					return;
				}

				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = rowIds.next();
				final double current = readDouble(localRow);
				if (fastutilSet.contains(current)) {
					result.set(globalRow);
					currentCount++;
					if (currentCount >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object match,
			IChunkLong version,
			int chunkOffset,
			int chunkSize,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		if (match == null) {
			return;
		}

		final double actualMatch = (double) match;

		if (!inRange(actualMatch)) {
			return;
		}

		int chunkRow = 0;

		if (limit == 0) {
			for (; chunkRow < chunkSize; chunkRow++) {
				final long v = version.readLong(chunkRow);
				// Only rows with a non-negative version count here; every negative version is
				// skipped, whatever its value.
				if (v < 0) {
					/*
					 * Version associated to the row is not a transaction: we
					 * ignore it
					 */
					continue;
				}

				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, actualMatch)) {
					result.set(chunkOffset + chunkRow);
				}
			}
		} else {
			int currentCount = result.cardinality();
			for (; chunkRow < chunkSize; chunkRow++) {
				final long v = version.readLong(chunkRow);
				if (v < 0) {
					/*
					 * Version associated to the row is not a transaction: we
					 * ignore it
					 */
					continue;
				}

				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, actualMatch)) {
					result.set(chunkOffset + chunkRow);
					currentCount++;
					if (currentCount >= limit) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Method for matching tuples in transactions making changes in distribution.
	 */
	@Override
	public void findRowsInTransactionEqualTo(
			Object match,
			IChunkLong version,
			IBitmap deletions,
			int chunkOffset,
			int chunkSize,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		if (match == null) {
			return;
		}

		final double actualMatch = (double) match;

		if (!inRange(actualMatch)) {
			return;
		}

		int chunkRow = 0;

		if (limit == 0) {
			for (; chunkRow < chunkSize; chunkRow++) {
				final int globalRow = chunkOffset + chunkRow;

				final long v = version.readLong(chunkRow);
				if (v < 0) {
					/*
					 * Version associated to the row is not a transaction: we
					 * ignore it
					 */
					continue;
				}

				// The deletion bitmap is indexed by global row (chunkOffset + chunkRow), not by
				// chunk row.
				if(deletions.get(globalRow)) {
					/* We ignore the row if it should have been "deleted" */
					continue;
				}

				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, actualMatch)) {
					result.set(globalRow);
				}
			}
		} else {
			int currentCount = result.cardinality();
			for (; chunkRow < chunkSize; chunkRow++) {
				final int globalRow = chunkOffset + chunkRow;

				final long v = version.readLong(chunkRow);
				if (v < 0) {
					/*
					 * Version associated to the row is not a transaction: we
					 * ignore it
					 */
					continue;
				}

				if(deletions.get(globalRow)) {
					/* We ignore the row if it should have been "deleted" */
					continue;
				}

				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, actualMatch)) {
					result.set(globalRow);
					currentCount++;
					if (currentCount >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object match,
			IIntIterator rowIds,
			IBitmap deletions,
			int chunkOffset,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		if (match == null) {
			return;
		}

		final double actualMatch = (double) match;

		if (!inRange(actualMatch)) {
			return;
		}

		final int chunkSize = getPhysicalSize(mapping);
		if (limit == 0) {
			while (rowIds.hasNext()) {
				final int chunkRow = rowIds.peek() - chunkOffset;
				if (chunkRow >= chunkSize) {
					// Rows were not in chunk range
					return;
				}

				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = rowIds.next();

				// Deleted rows have already been consumed by next above, so skipping them does not
				// stall the iterator.
				if(deletions.get(globalRow)) {
					/* We ignore the row if it should have been "deleted" */
					continue;
				}

				if (equals(localRow, actualMatch)) {
					result.set(globalRow);
				}
			}
		} else {
			int currentCount = result.cardinality();
			while (rowIds.hasNext()) {
				final int chunkRow = rowIds.peek() - chunkOffset;
				if (chunkRow >= chunkSize) {
					// Rows were not in chunk range
					return;
				}

				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = rowIds.next();

				if(deletions.get(globalRow)) {
					/* We ignore the row if it should have been "deleted" */
					continue;
				}

				if (equals(localRow, actualMatch)) {
					result.set(globalRow);
					currentCount++;
					if (currentCount >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> match, IChunkLong version, int chunkOffset, int chunkSize,
			IRowMapping mapping, int limit, IBitmap result) {
		// the match is based on a primitive set for higher performances.
		final TDoubleHashSet fastutilSet = new TDoubleHashSet(match.size());
		for (final Object o : match) {
			if (o != null) {
				final double doubleO = (double) o;
				if (inRange(doubleO)) {
					fastutilSet.add(doubleO);
				}
			}
		}
		if (fastutilSet.isEmpty()) {
			return;
		}

		int chunkRow = 0;

		if (limit == 0) {
			for (; chunkRow < chunkSize; chunkRow++) {
				final long v = version.readLong(chunkRow);
				if (v < 0) {
					/*
					 * Version associated to the row is not a transaction: we
					 * ignore it
					 */
					continue;
				}

				final int localRow = localRow(chunkRow, mapping);
				final double current = readDouble(localRow);
				if (fastutilSet.contains(current)) {
					result.set(chunkOffset + chunkRow);
				}
			}
		} else {
			int currentCount = result.cardinality();
			for (; chunkRow < chunkSize; chunkRow++) {
				final long v = version.readLong(chunkRow);
				if (v < 0) {
					/*
					 * Version associated to the row is not a transaction: we
					 * ignore it
					 */
					continue;
				}

				final int localRow = localRow(chunkRow, mapping);
				final double current = readDouble(localRow);
				if (fastutilSet.contains(current)) {
					result.set(chunkOffset + chunkRow);
					currentCount++;
					if (currentCount >= limit) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Efficient method for matching tuples in Transactions making changes in distribution.
	 * @param match Set to apply match comparison
	 * @param version Corresponding version datastore
	 * @param deletions List of deletions present in the transaction
	 * @param chunkOffset Start row index of the chunk
	 * @param chunkSize Size of the chunk
	 * @param mapping user to store mapping
	 * @param limit The maximum number of rows to add to the result set.
	 * @param result Output result as a bitmap for time efficiency
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> match, IChunkLong version, IBitmap deletions, int chunkOffset,
			int chunkSize, IRowMapping mapping, int limit, IBitmap result) {
		// the match is based on a primitive set for higher performances.
		final TDoubleHashSet fastutilSet = new TDoubleHashSet(match.size());
		for (final Object o : match) {
			if (o != null) {
				final double doubleO = (double) o;
				if (inRange(doubleO)) {
					fastutilSet.add(doubleO);
				}
			}
		}
		if (fastutilSet.isEmpty()) {
			return;
		}

		int chunkRow = 0;

		if (limit == 0) {
			for (; chunkRow < chunkSize; chunkRow++) {
				final int globalRow = chunkOffset + chunkRow;

				final long v = version.readLong(chunkRow);
				if (v < 0) {
					/*
					 * Version associated to the row is not a transaction: we
					 * ignore it
					 */
					continue;
				}

				if(deletions.get(globalRow)) {
					/* We ignore the row if it should have been "deleted" */
					continue;
				}

				final int localRow = localRow(chunkRow, mapping);
				final double current = readDouble(localRow);
				if (fastutilSet.contains(current)) {
					result.set(globalRow);
				}

			}
		} else {
			int currentCount = result.cardinality();
			for (; chunkRow < chunkSize; chunkRow++) {
				final int globalRow = chunkOffset + chunkRow;

				final long v = version.readLong(chunkRow);
				if (v < 0) {
					/*
					 * Version associated to the row is not a transaction: we
					 * ignore it
					 */
					continue;
				}

				if(deletions.get(globalRow)) {
					/* We ignore the row if it should have been "deleted" */
					continue;
				}

				final int localRow = localRow(chunkRow, mapping);
				final double current = readDouble(localRow);
				if (fastutilSet.contains(current)) {
					result.set(globalRow);
					currentCount++;
					if (currentCount >= limit) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Efficient method for matching tuples in Transactions making changes in distribution.
	 * @param match Set to apply match comparison
	 * @param rowIds Rows to interate over in the bitmap representation
 	 * @param deletions List of deletions present in the transaction
	 * @param chunkOffset Start row index of the chunk
	 * @param mapping user to store mapping
	 * @param limit The maximum number of rows to add to the result set.
	 * @param result Output result as a bitmap for time efficiency
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> match, IIntIterator rowIds, IBitmap deletions,
			int chunkOffset, IRowMapping mapping, int limit, IBitmap result) {
		// the match is based on a primitive set for higher performances.
		final TDoubleHashSet fastutilSet = new TDoubleHashSet(match.size());
		for (final Object o : match) {
			if (o != null) {
				final double doubleO = (double) o;
				if (inRange(doubleO)) {
					fastutilSet.add(doubleO);
				}
			}
		}
		if (fastutilSet.isEmpty()) {
			return;
		}

		final int chunkSize = getPhysicalSize(mapping);
		if (limit == 0) {
			while (rowIds.hasNext()) {
				final int chunkRow = rowIds.peek() - chunkOffset;
				if (chunkRow >= chunkSize) {
					// Rows were not in chunk range
					return;
				}

				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = rowIds.next();

				if(deletions.get(globalRow)) {
					/* We ignore the row if it should have been "deleted" */
					continue;
				}

				final double current = readDouble(localRow);
				if (fastutilSet.contains(current)) {
					result.set(globalRow);
				}
			}
		} else {
			int currentCount = result.cardinality();
			while (rowIds.hasNext()) {
				final int chunkRow = rowIds.peek() - chunkOffset;
				if (chunkRow >= chunkSize) {
					// Rows were not in chunk range
					return;
				}

				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = rowIds.next();

				if(deletions.get(globalRow)) {
					/* We ignore the row if it should have been "deleted" */
					continue;
				}

				final double current = readDouble(localRow);
				if (fastutilSet.contains(current)) {
					result.set(globalRow);
					currentCount++;
					if (currentCount >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public IChunk<Double> compress(
			IRowMapping source,
			int[] rowIds,
			int newCapacity,
			IChunkFactory<Double> factory) {
		// The compressed chunk is built by the shared helper through the given factory, and this
		// chunk is left unchanged.
		return ChunkCompressionUtil.compressChunkDouble(this, source, rowIds, newCapacity, factory);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// This chunk's only state is the buffer, so serialization writes just the buffer contents.
		Buffers.writeExternal(this.buffer, out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Called after the no-arg constructor, which leaves buffer null until this runs.
		this.buffer = Buffers.readExternalDouble(in);
	}
}
