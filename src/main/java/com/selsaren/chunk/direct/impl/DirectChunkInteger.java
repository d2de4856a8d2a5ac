/*
 * Stores a fixed number of 32-bit ints in off-heap memory, reached through the inherited UNSAFE
 * handle and base address, at four bytes per element starting at address + position * 4. Plain,
 * volatile and compare-and-set accessors read and write single slots, and no row is ever reported
 * as null. The findRows* scans walk chunk rows and map each one through localRow with the given
 * IRowMapping. Each scan compares the stored int with a single value or an int set and sets
 * matching global rows in a result bitmap, optionally filtered by version, a deletions bitmap or
 * an iterator of candidate rows. Java serialization goes through a nested Externalizable proxy
 * that copies the values out and back into a freshly allocated chunk.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IConcurrentChunkInteger;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.Chunks;

import gnu.trove.set.hash.TIntHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

/**
 * Implementation of {@link IConcurrentChunkInteger} using off-heap memory.
 */
public class DirectChunkInteger extends ADirectChunkPrimitiveInteger implements IConcurrentChunkInteger, Serializable
{
	private static final long	serialVersionUID	= -8491694791436131862L;

	/** Log2 of the number of bytes per element */
	protected static final int	ELEMENT_SIZE_ORDER	= 2;

	/**
	 * The byte size comes from computeSize, which runs before the superclass constructor, so an
	 * invalid chunkSize fails before any memory is requested.
	 */
	public DirectChunkInteger(int chunkSize, INativeMemoryAllocator allocator)
	{
		super(chunkSize, computeSize(chunkSize), allocator);
	}

	public DirectChunkInteger(int chunkSize, int initialValue, INativeMemoryAllocator allocator)
	{
		// validateInitialValue reduces the initial value to one byte before the superclass
		// constructor runs, so only ints whose four bytes are equal are accepted.
		super(chunkSize, computeSize(chunkSize), validateInitialValue(initialValue), allocator);
	}

	/**
	 * Returns the shared byte when all four bytes of initialValue match and throws otherwise. For
	 * example, 0x01010101 yields 1, and -1 (0xFFFFFFFF) yields (byte) 255, which is -1, while 256
	 * splits into bytes 0, 1, 0, 0 and is rejected.
	 */
	protected static byte validateInitialValue(int initialValue)
	{
		int byteSize = Byte.SIZE;
		int mask = 255;
		int ref = initialValue & mask;
		// The shift binds tighter than the mask, so each of these lines shifts right by 8, 16 or
		// 24 bits and then keeps the low 8 bits.
		int byte2 = initialValue >>> byteSize & mask;
		int byte3 = initialValue >>> (byteSize * 2) & mask;
		int byte4 = initialValue >>> (byteSize * 3) & mask;
		if (byte2 == ref && byte3 == ref && byte4 == ref)
			return (byte) ref;

		throw new IllegalArgumentException(initialValue + " cannot be used to initialize a "
				+ DirectChunkInteger.class.getSimpleName()
				+ " because all its bytes do not have the same value: " + ref + ", " + byte2 + ", " + byte3 + ", " + byte4);
	}

	/**
	 * @param chunkSize
	 *            - the requested chunkSize
	 * @return the computed memory size
	 * @throws IllegalArgumentException
	 *             - if the memory size in bytes overflows.
	 */
	public static int computeSize(int chunkSize)
	{
		// Multiplies by four through a left shift: a chunkSize of 1000 gives 4000 bytes.
		int chunkSizeInBytes = chunkSize << ELEMENT_SIZE_ORDER;

		// Zero and negative inputs are rejected here, as are shifts that land on zero or a
		// negative number: 0x20000000 << 2 is Integer.MIN_VALUE and 0x40000000 << 2 is 0, and both
		// throw.
		if (chunkSizeInBytes <= 0)
			throw new IllegalArgumentException("Overflow: the input chunkSize should be smaller than MAX_INT / "
					+ (1 << ELEMENT_SIZE_ORDER) + ". Got " + chunkSize + ".");

		return chunkSizeInBytes;
	}

	/**
	 * Return the real chunk capacity, means how many elements can be stored in.
	 */
	@Override
	public int capacity()
	{
		// Reverses computeSize, so 4000 bytes give 1000 elements, and the unsigned shift keeps the
		// result non-negative.
		return size >>> ELEMENT_SIZE_ORDER;
	}

	@Override
	public boolean isDead()
	{
		return false;
	}

	@Override
	public boolean isNull(int position)
	{
		// Primitive int storage has no null marker, so every position reads as a value.
		return false;
	}

	@Override
	public int readInt(int position)
	{
		assert 0 <= position && position < capacity();

		// The position is widened to long before the shift so the byte offset is computed in 64
		// bits. Position 5, for example, reads the four bytes at address + 20.
		return UNSAFE.getInt(address + ((long) position << ELEMENT_SIZE_ORDER));
	}

	@Override
	public Integer read(int position)
	{
		return readInt(position);
	}

	@Override
	public long readLong(int position)
	{
		return (long) readInt(position);
	}

	@Override
	public float readFloat(int position)
	{
		// Converting int to float rounds any value whose magnitude exceeds 2^24, while the long
		// and double conversions are exact.
		return (float) readInt(position);
	}

	@Override
	public double readDouble(int position)
	{
		return (double) readInt(position);
	}

	@Override
	public void write(int position, Object value)
	{
		// Unboxing a null value throws NullPointerException, and a value that is not an Integer
		// throws ClassCastException.
		writeInt(position, (Integer) value);
	}

	@Override
	public int readIntVolatile(int position)
	{
		assert 0 <= position && position < capacity();

		// With a null base object, Unsafe treats the offset as an absolute address, and a volatile
		// read sees the latest volatile write to that slot by any thread.
		return UNSAFE.getIntVolatile(null, address + ((long) position << ELEMENT_SIZE_ORDER));
	}

	@Override
	public void writeInt(int position, int value)
	{
		assert 0 <= position && position < capacity();

		// A plain store gives no ordering guarantee; when other threads read the chunk
		// concurrently, writeIntVolatile or compareAndSet provide one.
		UNSAFE.putInt(address + ((long) position << ELEMENT_SIZE_ORDER), value);
	}

	@Override
	public void writeIntVolatile(int position, int value)
	{
		assert 0 <= position && position < capacity();

		UNSAFE.putIntVolatile(null, address + (position << ELEMENT_SIZE_ORDER), value);
	}

	@Override
	public boolean compareAndSet(int position, int expectedValue, int updatedValue)
	{
		assert 0 <= position && position < capacity();

		// Atomically replaces the slot only if it still holds expectedValue; otherwise it returns
		// false and leaves the memory unchanged.
		return UNSAFE.compareAndSwapInt(null, address + (position << ELEMENT_SIZE_ORDER), expectedValue, updatedValue);
	}

	@Override
	public int getBoundary()
	{
		return Integer.MAX_VALUE;
	}

	@Override
	public int getOrder()
	{
		// Integer.SIZE is 32, so the order is 31.
		return Integer.SIZE - 1;
	}

	@Override
	public void findRowsEqualTo(Object value, long epoch, IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result)
	{
		// A null value matches nothing, because no stored int is null, and the result bitmap is
		// left untouched.
		if (value == null)
			return;

		// The cast unboxes through Integer, so a value of any other boxed type throws
		// ClassCastException.
		final int match = (int) value;
		// A value that the inherited inRange check rejects skips the whole scan, leaving result
		// unchanged.
		if (!inRange(match))
			return;

		int chunkRow;
		int localRow;
		// ~epoch equals -epoch - 1, so each row's visibility is decided by a single comparison.
		final long negEpoch = ~epoch;

		// A limit of zero means no cap, so this branch scans all chunkLimit rows without counting
		// matches.
		if (limit == 0)
		{
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow)
			{
				final long rowVersion = version.readLong(chunkRow);
				// A non-negative version is always visible. A negative version v is skipped when v
				// >= ~epoch, which is the same as ~v <= epoch. With epoch 5, ~epoch is -6, so v =
				// -3 (~v = 2) is skipped and v = -8 (~v = 7) is kept.
				if (rowVersion < 0 && negEpoch <= rowVersion)
					// row not visible at this epoch
					continue;

				// Versions and result bits use chunk row numbers, but the stored value is read at
				// the mapped local row.
				localRow = localRow(chunkRow, mapping);

				if (equals(localRow, match))
					result.set(chunkBase + chunkRow);
			}
		}
		else
		{
			// The count starts from the bits already in result, so the limit covers earlier chunks
			// too. With 3 bits set and a limit of 5, the scan stops after 2 new matches.
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow)
			{
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion < 0 && negEpoch <= rowVersion)
					// row not visible at this epoch
					continue;

				localRow = localRow(chunkRow, mapping);

				if (equals(localRow, match))
				{
					result.set(chunkBase + chunkRow);
					if (++resultSize >= limit)
						return;
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(Object value, int chunkBase, int chunkLimit, IRowMapping mapping, int limit,
			IBitmap result)
	{
		if (value == null)
			return;

		final int match = (int) value;
		if (!inRange(match))
			return;

		int chunkRow;
		int localRow;
		if (limit == 0)
		{
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow)
			{
				localRow = localRow(chunkRow, mapping);

				if (equals(localRow, match))
					result.set(chunkBase + chunkRow);
			}
		}
		else
		{
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow)
			{
				localRow = localRow(chunkRow, mapping);

				if (equals(localRow, match))
				{
					result.set(chunkBase + chunkRow);
					if (++resultSize >= limit)
						return;
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(Object value, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit,
			IBitmap result)
	{
		if (value == null)
			return;

		final int match = (int) value;
		if (!inRange(match))
			return;

		int chunkRow, localRow, globalRow;
		// The physical size bounds chunk-relative rows, so a filter row that falls beyond this
		// chunk ends the loop.
		final int capacity = getPhysicalSize(mapping);

		if (limit == 0)
		{
			// Filtered row iteration
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity)
			{
				// The loop condition uses peek before next, so the first row past this chunk stays
				// in the iterator for the next chunk, and only rows inside this chunk are
				// consumed.
				localRow = localRow(chunkRow, mapping);
				// Filter values are already global row numbers, so the matching row is set without
				// adding chunkBase.
				globalRow = filter.next();

				if (equals(localRow, match))
					result.set(globalRow);
			}
		}
		else
		{
			int resultSize = result.cardinality();
			// Filtered row iteration
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity)
			{
				localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();

				if (equals(localRow, match))
				{
					result.set(globalRow);
					if (++resultSize >= limit)
						return;
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result)
	{
		// The primitive set drops nulls and values rejected by inRange, and duplicates collapse
		// into one entry.
		final TIntHashSet match = new TIntHashSet(values.size());
		for (Object value : values)
		{
			if (value == null)
				continue;
			int val = (int) value;
			if (!inRange(val))
				continue;
			match.add(val);
		}
		// When no usable value remains, no row can match, so result is left unchanged.
		if (match.isEmpty())
			return;

		int chunkRow;
		int localRow;
		final long negEpoch = ~epoch;

		if (limit == 0)
		{
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow)
			{
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion < 0 && negEpoch <= rowVersion)
					// row not visible at this epoch
					continue;

				localRow = localRow(chunkRow, mapping);

				// A single hash lookup per visible row replaces a comparison against every
				// requested value.
				if (match.contains(readInt(localRow)))
					result.set(chunkBase + chunkRow);
			}
		}
		else
		{
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow)
			{
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion < 0 && negEpoch <= rowVersion)
					// row not visible at this epoch
					continue;

				localRow = localRow(chunkRow, mapping);

				if (match.contains(readInt(localRow)))
				{
					result.set(chunkBase + chunkRow);
					if (++resultSize >= limit)
						return;
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, int chunkBase, int chunkLimit, IRowMapping mapping, int limit,
			IBitmap result)
	{
		// Prepares the set the same way as the versioned overload, but every row below chunkLimit
		// is examined because no version chunk is given.
		final TIntHashSet match = new TIntHashSet(values.size());
		for (Object value : values)
		{
			if (value == null)
				continue;
			int val = (int) value;
			if (!inRange(val))
				continue;
			match.add(val);
		}
		if (match.isEmpty())
			return;

		int chunkRow;
		int localRow;

		if (limit == 0)
		{
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow)
			{
				localRow = localRow(chunkRow, mapping);

				if (match.contains(readInt(localRow)))
					result.set(chunkBase + chunkRow);
			}
		}
		else
		{
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow)
			{
				localRow = localRow(chunkRow, mapping);

				if (match.contains(readInt(localRow)))
				{
					result.set(chunkBase + chunkRow);
					if (++resultSize >= limit)
						return;
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit,
			IBitmap result)
	{
		// Builds the same primitive set; the candidate rows then come from the filter rather than
		// from a range.
		final TIntHashSet match = new TIntHashSet(values.size());
		for (Object value : values)
		{
			if (value == null)
				continue;
			int val = (int) value;
			if (!inRange(val))
				continue;
			match.add(val);
		}
		if (match.isEmpty())
			return;

		int chunkRow, localRow, globalRow;
		final int capacity = getPhysicalSize(mapping);

		if (limit == 0)
		{
			// Filtered row iteration
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity)
			{
				localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();

				if (match.contains(readInt(localRow)))
					result.set(globalRow);
			}
		}
		else
		{
			int resultSize = result.cardinality();
			// Filtered row iteration
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity)
			{
				localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();

				if (match.contains(readInt(localRow)))
				{
					result.set(globalRow);
					if (++resultSize >= limit)
						return;
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result)
	{
		if (value == null)
			return;

		final int match = (int) value;
		if (!inRange(match))
			return;

		int chunkRow;
		int localRow;

		if (limit == 0)
		{
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow)
			{
				// Only rows with a non-negative version take part; every negative version is
				// skipped, whatever epoch it holds.
				if (version.readLong(chunkRow) >= 0)
				{
					localRow = localRow(chunkRow, mapping);

					if (equals(localRow, match))
						result.set(chunkBase + chunkRow);
				}
			}
		}
		else
		{
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow)
			{
				if (version.readLong(chunkRow) >= 0)
				{
					localRow = localRow(chunkRow, mapping);

					if (equals(localRow, match))
					{
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit)
							return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deletions, int chunkBase,
			int chunkLimit, IRowMapping mapping, int limit, IBitmap result)
	{
		if (value == null)
			return;

		final int match = (int) value;
		if (!inRange(match))
			return;

		int chunkRow;
		int globalRow;
		int localRow;

		if (limit == 0)
		{
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow)
			{
				globalRow = chunkBase + chunkRow;
				// The deletions bitmap is indexed by global row, while the version is read by
				// chunk row, so both indices are needed.
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow))
				{
					localRow = localRow(chunkRow, mapping);

					if (equals(localRow, match))
						result.set(globalRow);
				}
			}
		}
		else
		{
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow)
			{
				globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow))
				{
					localRow = localRow(chunkRow, mapping);

					if (equals(localRow, match))
					{
						result.set(globalRow);
						if (++resultSize >= limit)
							return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions, int chunkBase,
			IRowMapping mapping, int limit, IBitmap result)
	{
		if (value == null)
			return;

		final int match = (int) value;
		if (!inRange(match))
			return;

		int chunkRow, localRow, globalRow;
		final int capacity = getPhysicalSize(mapping);

		if (limit == 0)
		{
			// Filtered row iteration
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity)
			{
				localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();

				// Rows taken from the filter are checked only against deletions; no version chunk
				// is consulted in this overload.
				if (!deletions.get(globalRow) && equals(localRow, match))
					result.set(globalRow);
			}
		}
		else
		{
			int resultSize = result.cardinality();
			// Filtered row iteration
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity)
			{
				localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();

				if (!deletions.get(globalRow) && equals(localRow, match))
				{
					result.set(globalRow);
					if (++resultSize >= limit)
						return;
				}
			}
		}
	}

	/**
	 * Works like the transactional equality scan but takes a set of values: rows with a negative
	 * version are ignored, and a row matches when its stored int is in the prepared set.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result)
	{
		final TIntHashSet match = new TIntHashSet(values.size());
		for (Object value : values)
		{
			if (value == null)
				continue;
			final int val = (int) value;
			if (!inRange(val))
				continue;
			match.add(val);
		}
		if (match.isEmpty())
			return;

		int chunkRow;
		int localRow;
		if (limit == 0)
		{
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow)
			{
				if (version.readLong(chunkRow) >= 0)
				{
					localRow = localRow(chunkRow, mapping);

					if (match.contains(readInt(localRow)))
						result.set(chunkBase + chunkRow);
				}
			}
		}
		else
		{
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow)
			{
				if (version.readLong(chunkRow) >= 0)
				{
					localRow = localRow(chunkRow, mapping);

					if (match.contains(readInt(localRow)))
					{
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit)
							return;
					}
				}
			}
		}
	}

	/**
	 * Adds the global-row deletions check to the transactional set scan, so a row must have a
	 * non-negative version and no deletion bit.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version,
			IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit,
			IBitmap result)
	{
		final TIntHashSet match = new TIntHashSet(values.size());
		for (Object value : values)
		{
			if (value == null)
				continue;
			final int val = (int) value;
			if (!inRange(val))
				continue;
			match.add(val);
		}
		if (match.isEmpty())
			return;

		int chunkRow;
		int globalRow;
		int localRow;
		if (limit == 0)
		{
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow)
			{
				globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow))
				{
					localRow = localRow(chunkRow, mapping);

					if (match.contains(readInt(localRow)))
						result.set(globalRow);
				}
			}
		}
		else
		{
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow)
			{
				globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow))
				{
					localRow = localRow(chunkRow, mapping);

					if (match.contains(readInt(localRow)))
					{
						result.set(globalRow);
						if (++resultSize >= limit)
							return;
					}
				}
			}
		}
	}

	/**
	 * Filtered form of the transactional set scan: it consumes filter rows that fall inside this
	 * chunk and skips any row marked in deletions.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter,
			IBitmap deletions, int chunkBase, IRowMapping mapping, int limit,
			IBitmap result)
	{
		final TIntHashSet match = new TIntHashSet(values.size());
		for (Object value : values)
		{
			if (value == null)
				continue;
			final int val = (int) value;
			if (!inRange(val))
				continue;
			match.add(val);
		}
		if (match.isEmpty())
			return;

		int chunkRow, localRow, globalRow;
		final int capacity = getPhysicalSize(mapping);

		if (limit == 0)
		{
			// Filtered row iteration
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity)
			{
				localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();

				if (!deletions.get(globalRow) && match.contains(readInt(localRow)))
					result.set(globalRow);
			}
		}
		else
		{
			int resultSize = result.cardinality();
			// Filtered row iteration
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity)
			{
				localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();

				if (!deletions.get(globalRow) && match.contains(readInt(localRow)))
				{
					result.set(globalRow);
					if (++resultSize >= limit)
						return;
				}
			}
		}
	}

	/**
	 * Java serialization calls writeReplace, so the stream holds a Serializer rather than this
	 * object with its native address.
	 */
	Object writeReplace() throws ObjectStreamException
	{
		return new Serializer(this);
	}

	/**
	 * Serialization proxy: writing records the capacity followed by each int, and reading rebuilds
	 * a chunk that readResolve returns in place of the proxy.
	 */
	private static class Serializer implements Externalizable
	{
		DirectChunkInteger chunk;

		/**
		 * Externalizable needs a public no-argument constructor to create the proxy before
		 * readExternal fills it.
		 */
		public Serializer()
		{}

		Serializer(DirectChunkInteger chunk)
		{
			this.chunk = chunk;
		}

		Object readResolve() throws ObjectStreamException
		{
			return chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException
		{
			final DirectChunkInteger chunk = this.chunk;
			// The capacity written here is the same element count that the constructor call in
			// readExternal restores.
			final int length = chunk.capacity();
			out.writeInt(length);
			for (int i = 0; i < length; i++)
			{
				out.writeInt(chunk.readInt(i));
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			final int length = in.readInt();
			final DirectChunkInteger chunk =
					new DirectChunkInteger(length, Chunks.allocator().getNativeMemoryAllocator());
			for (int i = 0; i < length; i++)
			{
				chunk.writeInt(i, in.readInt());
			}
			// readResolve returns this field, so it is assigned only after all values have been
			// copied in.
			this.chunk = chunk;
		}

	}

}
