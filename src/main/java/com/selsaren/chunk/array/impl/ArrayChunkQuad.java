/*
 * Stores a column of 2-bit unsigned integers packed sixteen to an int, and answers equality and
 * set-membership scans over a row range or a filtered row set. Reads and writes find the int slot
 * as position >>> 4 and the bit offset as twice position & 15, so a write changes only its own two
 * bits. Each scan maps chunk rows through localRow, may skip rows by version or by a deletion
 * bitmap, and sets matches in a result bitmap shared across calls, stopping once its count reaches
 * a nonzero limit. Serialization writes chunkSize and then each packed int, and reading rebuilds
 * the array length from chunkSize.
 */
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
 * Chunk of 2-bit unsigned integers, packed 16 values per int of a single int array.
 * This chunk can only handle non-null values that are between 0 and 3 included.
 */
public final class ArrayChunkQuad extends AChunkPrimitiveInteger implements Externalizable {

	/**
	 * Number of 2-bit slots; capacity reports this value, not data.length * 16, so padding slots
	 * in the last int are not counted.
	 */
	protected int chunkSize;
	/**
	 * Packed values, sixteen per int with position 0 in the lowest two bits; its length is always
	 * computeArrayLength(chunkSize).
	 */
	protected int[] data;

	/**
	 * Needed by Externalizable; data stays null until readExternal fills it, so any read or write
	 * before that throws NullPointerException.
	 */
	public ArrayChunkQuad() {
		this.data = null;
	}

	public ArrayChunkQuad(int chunkSize) {
		int length = computeArrayLength(chunkSize);

		this.data = new int[length];
		this.chunkSize = chunkSize;
	}

	/**
	 * Rounds chunkSize / 16 up: 33 >>> 4 is 2, and 2 << 4 is 32, not 33, so 3 ints are used; 32
	 * gives exactly 2, and 0 gives 0.
	 */
	protected static int computeArrayLength(int chunkSize) {
		int length = chunkSize >>> 4; // dividing by 16

		// In case chunkSize is not a multiple of 16
		if (length << 4 != chunkSize)
			length++;

		return length;
	}

	@Override
	public boolean isDead() {
		// Holds no resource that can be released, so the chunk never reports itself dead.
		return false;
	}

	@Override
	public int capacity() {
		return this.chunkSize;
	}

	@Override
	public boolean isNull(int position) {
		// Every slot holds some value from 0 to 3 with no null marker, so no position is ever
		// null.
		return false;
	}

	@Override
	public int getBoundary() {
		// Largest value two bits can hold; inRange uses it as the upper bound for matches.
		return 3;
	}

	@Override
	public int getOrder() {
		// Bits per value; getChunkCreatorForSparse passes it on so new chunks use the same width.
		return 2;
	}

	@Override
	public int readInt(int position) {
		// Example: position 37 gives index 5 and int data[2], so the value sits in bits 10 and 11.
		int index = position & 0x0F; // Computing the modulus 16
		int bucket = this.data[position >>> 4]; // Reading the bucket, which correspond to dividing by 16

		// Only the slot's int is bounds-checked, so a position past chunkSize but inside the last
		// int reads padding bits instead of failing.
		return (bucket >>> (index << 1)) & 0x03;
	}

	@Override
	public Integer read(int position) {
		return this.readInt(position);
	}

	@Override
	public long readLong(int position) {
		return this.readInt(position);
	}

	@Override
	public float readFloat(int position) {
		return this.readInt(position);
	}

	@Override
	public double readDouble(int position) {
		return this.readInt(position);
	}

	@Override
	public void write(int position, Object value) {
		// The cast and unboxing mean a null value throws NullPointerException and a non-Integer
		// throws ClassCastException.
		this.writeInt(position, (Integer) value);
	}

	@Override
	public void writeInt(int position, int value) {
		// Example: position 5 gives shift 10; the mask clears bits 10 and 11, and value 2 becomes
		// 0x800 before being merged in.
		int shift = (position & 0x0F) << 1;
		int mask = ~(0x03 << shift);

		// Only the low two bits are kept, so 5 is stored as 1 and -1 as 3; scans guard against
		// this by checking inRange before matching.
		value = (value & 0x03) << shift;

		// Read, clear and merge so the other fifteen values in the int are preserved.
		int oldBucket = this.data[position >>> 4];
		int newBucket = (oldBucket & mask) | value;

		this.data[position >>> 4] = newBucket;
	}

	/**
	 * Values are left unchanged; nothing is cleared.
	 */
	@Override
	public void reset() {
		// Do nothing
	}

	@Override
	public Runnable destroy() {
		// Nothing is held off heap (see getOffHeapMemoryUsed), so there is nothing for the cleaner
		// to release.
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Fixed estimate of object header, array header and 4 bytes per int: chunkSize 100 needs 7
		// ints, giving 16 + 32 + 28 = 76 bytes.
		long footprint = 0L;

		// Object header
		footprint += 16L;

		// data array header
		footprint += 32L;

		// data array instance
		footprint += 4L * (long) this.data.length;

		return footprint;
	}

	@Override
	protected boolean inRange(int value) {
		return (value >= 0) && (value <= this.getBoundary());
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
			IBitmap result)
	{
		// A null or out-of-range value cannot equal any stored 2-bit value, so the call returns
		// without touching result.
		if (value == null)
			return;

		int match = (Integer) value;

		if (!this.inRange(match))
			return;

		// A row is visible when its version is non-negative or below ~epoch: with epoch 5,
		// negEpoch is -6, so version -7 passes while -6 and -5 are skipped.
		long negEpoch = ~epoch;

		// A limit of 0 means no cap on matches; the branch avoids counting when uncapped.
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				long rowVersion = version.readLong(chunkRow);

				if ((rowVersion >= 0) || (negEpoch > rowVersion)) {
					// chunkRow is translated through the mapping before reading, but the result
					// bit uses the unmapped chunkBase + chunkRow.
					int localRow = this.localRow(chunkRow, mapping);

					if (this.equals(localRow, match))
						result.set(chunkBase + chunkRow);
				}
			}
		} else {
			// Counting starts from bits already in result, so earlier chunks' matches count toward
			// the limit; because the check follows set, at least one new match is set even when
			// result is already at the limit.
			int resultSize = result.cardinality();

			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				long rowVersion = version.readLong(chunkRow);

				if ((rowVersion >= 0) || (negEpoch > rowVersion)) {
					int localRow = this.localRow(chunkRow, mapping);

					if (this.equals(localRow, match)) {
						result.set(chunkBase + chunkRow);

						if (++resultSize >= limit)
							return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(
			Object value,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result)
	{
		if (value == null)
			return;

		int match = (Integer) value;

		if (!this.inRange(match))
			return;

		// Same as the versioned scan but every row up to chunkLimit is considered, with no
		// visibility check.
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				int localRow = this.localRow(chunkRow, mapping);

				if (this.equals(localRow, match))
					result.set(chunkBase + chunkRow);
			}
		} else {
			int resultSize = result.cardinality();

			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				int localRow = this.localRow(chunkRow, mapping);

				if (this.equals(localRow, match)) {
					result.set(chunkBase + chunkRow);

					if (++resultSize >= limit)
						return;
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
			IBitmap result)
	{
		if (value == null)
			return;

		int match = (Integer) value;

		if (!this.inRange(match))
			return;

		int chunkRow;
		// The filter is read until its next row falls at or past this chunk's physical size; peek
		// leaves that row unconsumed for the call that handles the next chunk.
		int capacity = this.getPhysicalSize(mapping);

		if (limit == 0) {
			// The bound check uses only the upper end, so the filter is expected to be ascending
			// and to hold no rows below chunkBase.
			while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
				int localRow = this.localRow(chunkRow, mapping);
				// next is called only after the bound check succeeds, so each filter row is
				// consumed exactly once, whether it matches or not.
				int globalRow = filter.next();

				if (this.equals(localRow, match))
					result.set(globalRow);
			}
		} else {
			int resultSize = result.cardinality();

			while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
				int localRow = this.localRow(chunkRow, mapping);
				int globalRow = filter.next();

				if (this.equals(localRow, match)) {
					result.set(globalRow);

					if (++resultSize >= limit)
						return;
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
			IBitmap result)
	{
		// Builds the set of usable targets; nulls and values outside 0..3 are dropped, and a
		// non-Integer element throws ClassCastException on the cast.
		TIntHashSet match = new TIntHashSet(values.size());

		for (Object value : values) {
			if (value == null)
				continue;

			int val = (int) value;

			if (this.inRange(val))
				match.add(val);
		}

		// No target can match, so the scan is skipped and result is unchanged.
		if (match.isEmpty())
			return;

		long negEpoch = ~epoch;

		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				long rowVersion = version.readLong(chunkRow);

				if ((rowVersion >= 0) || (negEpoch > rowVersion)) {
					int localRow = this.localRow(chunkRow, mapping);

					// The raw 2-bit value is looked up in the hash set instead of being compared
					// one target at a time.
					if (match.contains(this.readInt(localRow)))
						result.set(chunkBase + chunkRow);
				}
			}
		} else {
			int resultSize = result.cardinality();

			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				long rowVersion = version.readLong(chunkRow);

				if ((rowVersion >= 0) || (negEpoch > rowVersion)) {
					int localRow = this.localRow(chunkRow, mapping);

					if (match.contains(this.readInt(localRow))) {
						result.set(chunkBase + chunkRow);

						if (++resultSize >= limit)
							return;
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
			IBitmap result)
	{
		TIntHashSet match = new TIntHashSet(values.size());

		for (Object value : values) {
			if (value == null)
				continue;

			int val = (int) value;

			if (this.inRange(val))
				match.add(val);
		}

		if (match.isEmpty())
			return;

		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				int localRow = this.localRow(chunkRow, mapping);

				if (match.contains(this.readInt(localRow)))
					result.set(chunkBase + chunkRow);
			}
		} else {
			int resultSize = result.cardinality();

			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				int localRow = this.localRow(chunkRow, mapping);

				if (match.contains(this.readInt(localRow))) {
					result.set(chunkBase + chunkRow);

					if (++resultSize >= limit)
						return;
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
			IBitmap result)
	{
		// Same target filtering as the range versions before walking the filter iterator.
		TIntHashSet match = new TIntHashSet(values.size());

		for (Object value : values) {
			if (value == null)
				continue;

			int val = (int) value;

			if (this.inRange(val))
				match.add(val);
		}

		if (match.isEmpty())
			return;

		int chunkRow;
		int capacity = this.getPhysicalSize(mapping);

		if (limit == 0) {
			while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
				int localRow = this.localRow(chunkRow, mapping);
				int globalRow = filter.next();

				if (match.contains(this.readInt(localRow)))
					result.set(globalRow);
			}
		} else {
			int resultSize = result.cardinality();

			while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
				int localRow = this.localRow(chunkRow, mapping);
				int globalRow = filter.next();

				if (match.contains(this.readInt(localRow))) {
					result.set(globalRow);

					if (++resultSize >= limit)
						return;
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
			Object value,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result)
	{
		if (value == null)
			return;

		int match = (Integer) value;

		if (!this.inRange(match))
			return;

		// Only rows with non-negative versions are considered; no epoch is involved, unlike
		// findRowsEqualTo.
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				long rowVersion = version.readLong(chunkRow);

				if (rowVersion < 0)
					continue;

				int localRow = this.localRow(chunkRow, mapping);

				if (this.equals(localRow, match))
					result.set(chunkBase + chunkRow);
			}
		} else {
			int resultSize = result.cardinality();

			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				long rowVersion = version.readLong(chunkRow);

				if (rowVersion < 0)
					continue;

				int localRow = this.localRow(chunkRow, mapping);

				if (this.equals(localRow, match)) {
					result.set(chunkBase + chunkRow);

					if (++resultSize >= limit)
						return;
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
			IBitmap result)
	{
		if (value == null)
			return;

		int match = (Integer) value;

		if (!this.inRange(match))
			return;

		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				int globalRow = chunkBase + chunkRow;
				long rowVersion = version.readLong(chunkRow);

				// Deletions are indexed by global row, so the lookup uses chunkBase + chunkRow,
				// not the mapped row.
				if ((rowVersion < 0) || deletions.get(globalRow))
					continue;

				int localRow = this.localRow(chunkRow, mapping);

				if (this.equals(localRow, match))
					result.set(chunkBase + chunkRow);
			}
		} else {
			int resultSize = result.cardinality();

			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				int globalRow = chunkBase + chunkRow;
				long rowVersion = version.readLong(chunkRow);

				if ((rowVersion < 0) || deletions.get(globalRow))
					continue;

				int localRow = this.localRow(chunkRow, mapping);

				if (this.equals(localRow, match)) {
					result.set(globalRow);

					if (++resultSize >= limit)
						return;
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
			IBitmap result)
	{
		if (value == null)
			return;

		int match = (Integer) value;

		if (!this.inRange(match))
			return;

		int chunkRow;
		int capacity = this.getPhysicalSize(mapping);

		if (limit == 0) {
			// Same filter walk as findRowsEqualTo, with deleted rows skipped.
			while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
				int localRow = this.localRow(chunkRow, mapping);
				int globalRow = filter.next();

				// The row was already consumed by next, so a deleted row is passed over and not
				// seen again.
				if (deletions.get(globalRow))
					continue;

				if (this.equals(localRow, match))
					result.set(globalRow);
			}
		} else {
			int resultSize = result.cardinality();

			while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
				int localRow = this.localRow(chunkRow, mapping);
				int globalRow = filter.next();

				if (deletions.get(globalRow))
					continue;

				if (this.equals(localRow, match)) {
					result.set(globalRow);

					if (++resultSize >= limit)
						return;
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(
			Set<Object> values,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result)
	{
		TIntHashSet match = new TIntHashSet(values.size());

		for (Object value : values) {
			if (value == null)
				continue;

			int val = (int) value;

			if (this.inRange(val))
				match.add(val);
		}

		if (match.isEmpty())
			return;

		// Same version rule as findRowsInTransactionEqualTo: negative versions are skipped.
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				long rowVersion = version.readLong(chunkRow);

				if (rowVersion < 0)
					continue;

				int localRow = this.localRow(chunkRow, mapping);

				if (match.contains(this.readInt(localRow)))
					result.set(chunkBase + chunkRow);
			}
		} else {
			int resultSize = result.cardinality();

			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				long rowVersion = version.readLong(chunkRow);

				if (rowVersion < 0)
					continue;

				int localRow = this.localRow(chunkRow, mapping);

				if (match.contains(this.readInt(localRow))) {
					result.set(chunkBase + chunkRow);

					if (++resultSize >= limit)
						return;
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(
			Set<Object> values,
			IChunkLong version,
			IBitmap deletions,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result)
	{
		TIntHashSet match = new TIntHashSet(values.size());

		for (Object value : values) {
			if (value == null)
				continue;

			int val = (int) value;

			if (this.inRange(val))
				match.add(val);
		}

		if (match.isEmpty())
			return;

		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				int globalRow = chunkBase + chunkRow;
				long rowVersion = version.readLong(chunkRow);

				// Rows are skipped by version or deletion before the mapping is applied.
				if ((rowVersion < 0) || deletions.get(globalRow))
					continue;

				int localRow = this.localRow(chunkRow, mapping);

				if (match.contains(this.readInt(localRow)))
					result.set(globalRow);
			}
		} else {
			int resultSize = result.cardinality();

			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				int globalRow = chunkBase + chunkRow;
				long rowVersion = version.readLong(chunkRow);

				if ((rowVersion < 0) || deletions.get(globalRow))
					continue;

				int localRow = this.localRow(chunkRow, mapping);

				if (match.contains(this.readInt(localRow))) {
					result.set(globalRow);

					if (++resultSize >= limit)
						return;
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
			IBitmap result)
	{
		TIntHashSet match = new TIntHashSet(values.size());

		for (Object value : values) {
			if (value == null)
				continue;

			int val = (int) value;

			if (this.inRange(val))
				match.add(val);
		}

		if (match.isEmpty())
			return;

		int chunkRow;
		int capacity = this.getPhysicalSize(mapping);

		if (limit == 0) {
			// Deleted rows are consumed from the filter and skipped, as in the equality variant.
			while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
				int localRow = this.localRow(chunkRow, mapping);
				int globalRow = filter.next();

				if (deletions.get(globalRow))
					continue;

				if (match.contains(this.readInt(localRow)))
					result.set(globalRow);
			}
		} else {
			int resultSize = result.cardinality();

			while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
				int localRow = this.localRow(chunkRow, mapping);
				int globalRow = filter.next();

				if (deletions.get(globalRow))
					continue;

				if (match.contains(this.readInt(localRow))) {
					result.set(globalRow);

					if (++resultSize >= limit)
						return;
				}
			}
		}
	}

	@Override
	public IChunkFactory<Integer> getChunkCreatorForSparse(IChunkFactory<Integer> defaultChunkCreator) {
		// Reuses the default factory's allocator, transient flag and allocation settings, but
		// every chunk it allocates is a positive-integer chunk of this chunk's order, 2 bits.
		return new ChunkFactory<>(
				defaultChunkCreator.getChunkAllocator(),
				defaultChunkCreator.isTransient(),
				defaultChunkCreator.getAllocationSettings(),
				(allocator, settings, size) -> allocator.allocateChunkPositiveInteger(size, this.getOrder()));
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Layout is chunkSize followed by data.length ints; readExternal must read in the same
		// order.
		out.writeInt(this.chunkSize);

		for (int i = 0; i < this.data.length; i++)
			out.writeInt(this.data[i]);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.chunkSize = in.readInt();

		// The length is not written; it is recomputed from chunkSize the same way the sizing
		// constructor does, so both sides stay consistent.
		int length = computeArrayLength(this.chunkSize);

		this.data = new int[length];

		for (int i = 0; i < length; i++)
			this.data[i] = in.readInt();
	}

}
