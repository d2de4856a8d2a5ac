/*
 * Stores small non-negative integers (0 to 15) packed eight to an int, four bits per position, in
 * one on-heap array, and answers row-matching queries over them. Reads widen a four-bit value to
 * int, long, float or double, and writes keep only its low four bits. Each finder walks chunk
 * rows, or global rows from an iterator, and sends each row through localRow with the given
 * mapping before reading. Where given, it checks the row version and a deletions bitmap, then sets
 * matching global rows in the result bitmap. A nonzero limit stops the scan once the result's
 * cardinality reaches it. Serialisation writes chunkSize followed by the packed words, and
 * readExternal sizes the array from chunkSize, so the two must stay in step.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunkAllocator;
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
 * No position can be null and there is no per-row state to clear, so the null, reset and destroy
 * hooks are constant.
 */
public final class ArrayChunkHexa extends AChunkPrimitiveInteger implements Externalizable
{
	/**
	 * Packed storage: word i holds positions 8i to 8i+7, with position p in bits 4*(p&7) to
	 * 4*(p&7)+3; for example, position 10 lives in word 1, bits 8 to 11.
	 */
	protected int[] data;
	
	/**
	 * Logical number of positions. capacity returns it, serialisation writes it first, and
	 * data.length is derived from it.
	 */
	protected int chunkSize;
	
	/**
	 * Needed for Externalizable; data stays null until readExternal fills it.
	 */
	public ArrayChunkHexa()
	{
		
	}
	
	/**
	 * Every position starts at zero because new int arrays are zero-filled.
	 */
	public ArrayChunkHexa(int chunkSize)
	{
		int length = computeArrayLength(chunkSize);
		this.data = new int[length];
		this.chunkSize = chunkSize;
	}
	
	/**
	 * Ceiling division by 8. For chunkSize 20, 20>>>3 is 2, and 2<<3 is 16, which is not 20, so
	 * the result is 3 words. For 16 it is exactly 2, and for 0 it is 0.
	 */
	protected static int computeArrayLength(int chunkSize)
	{
		int length = chunkSize >>> 3; // div by 8
		if(length<<3 != chunkSize)
		{
			length++;
		}
		return length;
	}
	
	/* internal api */

	@Override
	public boolean isDead()
	{
		return false;
	}

	@Override
	public int capacity()
	{
		return this.chunkSize;
	}

	/* read/write api */
	
	@Override
	public boolean isNull(int position)
	{
		// Every position holds a value; a position that was never written reads as 0.
		return false;
	}

	@Override
	public int readInt(int position)
	{
		// For position 10: index is 2, the bucket is data[1], it is shifted right by 8 and masked
		// with 15. The unsigned shift and the mask keep the result in 0 to 15. Positions past
		// chunkSize but inside the last word read as padding without error.
		int index = position & 7;
		int bucket = this.data[position>>>3]; 
		return (bucket >>> (index << 2)) & 15;
	}

	@Override
	public Integer read(int position)
	{
		return this.readInt(position);
	}

	@Override
	public long readLong(int position)
	{
		return this.readInt(position);
	}

	@Override
	public float readFloat(int position)
	{
		return this.readInt(position);
	}

	@Override
	public double readDouble(int position)
	{
		return this.readInt(position);
	}

	/**
	 * A null value fails on unboxing and a non-Integer value fails on the cast.
	 */
	@Override
	public void write(int position, Object value)
	{
		this.writeInt(position, (Integer) value);
	}

	@Override
	public void writeInt(int position, int value)
	{
		// For position 3 with value 9: shift is 12, the mask clears bits 12 to 15, and 0x9000 is
		// ORed in, leaving the other seven positions in the word untouched. Because of value & 15,
		// 17 is stored as 1 and -1 as 15.
		int shift = (position & 7) << 2;
		final int mask = ~(15 << shift);
		value = (value & 15) << shift;
		int oldValue = this.data[position>>>3];
		int newValue = (oldValue & mask) | value;
		this.data[position>>>3] = newValue;
	}

	/**
	 * Largest storable value; inRange uses it as the upper bound.
	 */
	@Override
	public int getBoundary()
	{
		return 15;
	}

	/**
	 * Bits per value, also passed to the allocator when building sparse chunks.
	 */
	@Override
	public int getOrder()
	{
		return 4;
	}

	@Override
	public void reset()
	{
		// static chunk - does nothing
	}

	/**
	 * Nothing is held off heap, so the shared empty cleaner is returned.
	 */
	@Override
	public Runnable destroy()
	{
		return ActiveCollector.EMPTY_CLEANER;
	}
	
	@Override
	protected long getOffHeapMemoryUsed()
	{
		return 0;
	}
	
	@Override
	protected long getOnHeapMemoryUsed()
	{
		// A fixed 48 bytes plus 4 per packed word; chunkSize 20 gives 3 words, so 60 bytes.
		long footprint = 16l;
		footprint += 32l;
		footprint += 4 * this.data.length;
		return footprint;
	}

	/* optimized prefiltered queries */
	
	@Override
	protected boolean inRange(int value)
	{
		// Stored values are always 0 to 15, so a query value outside that range can never match,
		// and the finders return early on it.
		return value >= 0 && value <= this.getBoundary();
	}

	/**
	 * Considers chunk rows 0 to chunkLimit-1 that are visible at epoch according to version.
	 */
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
		// No stored value is null, so a null query matches nothing.
		if(value == null)
		{
			return;
		}
		int match = (Integer)value;
		int chunkRow = 0;
		if(inRange(match) == false)
		{
			return;
		}
		// A row passes if its version is non-negative or if ~epoch is greater than it. With epoch
		// 5, negEpoch is -6: version -7 passes, and versions -6 and -3 do not.
		long negEpoch = ~epoch;
		// faster version without limit
		if(limit == 0)
		{
			// A limit of 0 means unlimited, so this loop skips counting.
			while(chunkRow < chunkLimit)
			{
				long rowVersion = version.readLong(chunkRow);
				if(rowVersion >= 0 || negEpoch > rowVersion)
				{
					int localRow = localRow(chunkRow, mapping);
					if(equals(localRow, match))
					{
						// The result is indexed by global row, which is chunkBase plus chunkRow.
						result.set(chunkBase + chunkRow);
					}
				}
				chunkRow++;
			}
		}
		else
		{
			// Counting starts from the result's existing cardinality, so bits set by earlier
			// chunks count toward limit. Because the check follows the increment, one new match is
			// still set even if the result is already at limit; with limit 10 and 8 bits set, the
			// scan stops after 2 new matches.
			int resultSize = result.cardinality();
			while(chunkRow < chunkLimit)
			{
				long rowVersion = version.readLong(chunkRow);
				if(rowVersion >= 0 || negEpoch > rowVersion)
				{
					int localRow = localRow(chunkRow, mapping);
					if(equals(localRow, match))
					{
						result.set(chunkBase + chunkRow);
						resultSize++;
						if(resultSize >= limit)
						{
							return;
						}
					}
				}
				chunkRow++;
			}		
		}
	}

	/**
	 * Same scan with no version check: every row below chunkLimit is tested.
	 */
	@Override
	public void findRowsEqualTo(
			Object value,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result)
	{
		if(value == null)
		{
			return;
		}
		int match = (Integer)value;
		int chunkRow = 0;
		if(inRange(match) == false)
		{
			return;
		}
		// faster version without limit
		if(limit == 0)
		{
			while(chunkRow < chunkLimit)
			{
				int localRow = localRow(chunkRow, mapping);
				if(equals(localRow, match))
				{
					result.set(chunkBase + chunkRow);
				}
				chunkRow++;
			}
		}
		else
		{
			int resultSize = result.cardinality();
			while(chunkRow < chunkLimit)
			{
				int localRow = localRow(chunkRow, mapping);
				if(equals(localRow, match))
				{
					result.set(chunkBase + chunkRow);
					resultSize++;
					if(resultSize >= limit)
					{
						return;
					}
				}
				chunkRow++;
			}		
		}
	}
	
	/**
	 * Tests only the global rows the filter yields, stopping at the first one beyond this chunk.
	 */
	@Override
	public void findRowsEqualTo(
			Object value,
			IIntIterator filter,
			int chunkBase,
			IRowMapping mapping,
			int limit,
			IBitmap result)
	{
		if(value == null)
		{
			return;
		}
		int match = (Integer)value;
		if(inRange(match) == false)
		{
			return;
		}
		// Chunk rows at or past this physical size belong to a later chunk.
		int capacity = getPhysicalSize(mapping);
		int chunkRow;
		int globalRow;
		// faster version without limit
		if(limit == 0)
		{
			while(filter.hasNext())
			{
				// peek comes before next so that the row ending the loop stays in the iterator for
				// whoever reads it next.
				chunkRow = filter.peek() - chunkBase;
				if(chunkRow >= capacity)
				{
					break;
				}
				int localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();
				if(equals(localRow, match))
				{
					result.set(globalRow);
				}
			}
		}
		else
		{
			int resultSize = result.cardinality();
			while(filter.hasNext())
			{
				chunkRow = filter.peek() - chunkBase;
				if(chunkRow >= capacity)
				{
					break;
				}
				int localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();
				if(equals(localRow, match))
				{
					result.set(globalRow);
					resultSize++;
					if(resultSize >= limit)
					{
						return;
					}
				}
			}
		}
	}

	/**
	 * Like the single-value finder, but matches any value in the set.
	 */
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
		// Null and out-of-range values are dropped because no stored value can equal them.
		TIntHashSet match = new TIntHashSet(values.size());
		for(Object value : values)
		{
			if(value != null)
			{
				int val = (Integer)value;
				if(inRange(val))
				{
					match.add(val);
				}
			}
		}
		// Returns early on an empty input set or one holding only null or out-of-range values.
		if(match.isEmpty())
		{
			return;
		}
		int chunkRow = 0;
		long negEpoch = ~epoch;
		// faster version without limit
		if(limit == 0)
		{
			while(chunkRow < chunkLimit)
			{
				long rowVersion = version.readLong(chunkRow);
				if(rowVersion >= 0 || negEpoch > rowVersion)
				{
					int localRow = localRow(chunkRow, mapping);
					// Each visible row costs one four-bit read and one hash lookup.
					if(match.contains(readInt(localRow)))
					{
						result.set(chunkBase + chunkRow);
					}
				}
				chunkRow++;
			}
		}
		else
		{
			int resultSize = result.cardinality();
			while(chunkRow < chunkLimit)
			{
				long rowVersion = version.readLong(chunkRow);
				if(rowVersion >= 0 || negEpoch > rowVersion)
				{
					int localRow = localRow(chunkRow, mapping);
					if(match.contains(readInt(localRow)))
					{
						result.set(chunkBase + chunkRow);
						resultSize++;
						if(resultSize >= limit)
						{
							return;
						}
					}
				}
				chunkRow++;
			}		
		}
	}

	/**
	 * Set match over rows 0 to chunkLimit-1 with no version check.
	 */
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
		for(Object value : values)
		{
			if(value != null)
			{
				int val = (Integer)value;
				if(inRange(val))
				{
					match.add(val);
				}
			}
		}
		if(match.isEmpty())
		{
			return;
		}
		int chunkRow = 0;
		// faster version without limit
		if(limit == 0)
		{
			while(chunkRow < chunkLimit)
			{
				int localRow = localRow(chunkRow, mapping);
				if(match.contains(readInt(localRow)))
				{
					result.set(chunkBase + chunkRow);
				}
				chunkRow++;
			}
		}
		else
		{
			int resultSize = result.cardinality();
			while(chunkRow < chunkLimit)
			{
				int localRow = localRow(chunkRow, mapping);
				if(match.contains(readInt(localRow)))
				{
					result.set(chunkBase + chunkRow);
					resultSize++;
					if(resultSize >= limit)
					{
						return;
					}
				}
				chunkRow++;
			}		
		}
	}

	/**
	 * Set match over the filter's rows, stopping at the first row past this chunk's physical size
	 * and leaving it in the iterator.
	 */
	@Override
	public void findRowsInSet(
			Set<Object> values,
			IIntIterator filter,
			int chunkBase,
			IRowMapping mapping,
			int limit,
			IBitmap result)
	{
		TIntHashSet match = new TIntHashSet(values.size());
		for(Object value : values)
		{
			if(value != null)
			{
				int val = (Integer)value;
				if(inRange(val))
				{
					match.add(val);
				}
			}
		}
		if(match.isEmpty())
		{
			return;
		}
		int capacity = getPhysicalSize(mapping);
		int chunkRow;
		int globalRow;
		// faster version without limit
		if(limit == 0)
		{
			while(filter.hasNext())
			{
				chunkRow = filter.peek() - chunkBase;
				if(chunkRow >= capacity)
				{
					break;
				}
				int localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();
				if(match.contains(readInt(localRow)))
				{
					result.set(globalRow);
				}
			}
		}
		else
		{
			int resultSize = result.cardinality();
			while(filter.hasNext()) {
				chunkRow = filter.peek() - chunkBase;
				if(chunkRow >= capacity)
				{
					break;
				}
				int localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();
				if(match.contains(readInt(localRow)))
				{
					result.set(globalRow);
					resultSize++;
					if(resultSize >= limit)
					{
						return;
					}
				}
			}
		}
	}
	
	// transaction
	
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
		// Unlike the epoch variants, only rows with a non-negative version are considered;
		// negative versions never pass.
		if(value == null)
		{
			return;
		}
		int match = (Integer)value;
		if(inRange(match) == false)
		{
			return;
		}
		int chunkRow = 0;
		// faster version without limit
		if(limit == 0)
		{
			while(chunkRow < chunkLimit)
			{
				if(version.readLong(chunkRow) >= 0)
				{
					int localRow = localRow(chunkRow, mapping);
					if(equals(localRow, match))
					{
						result.set(chunkBase + chunkRow);
					}
				}
				chunkRow++;
			}
		}
		else
		{
			int resultSize = result.cardinality();
			while(chunkRow < chunkLimit)
			{
				if(version.readLong(chunkRow) >= 0)
				{
					int localRow = localRow(chunkRow, mapping);
					if(equals(localRow, match))
					{
						result.set(chunkBase + chunkRow);
						resultSize++;
						if(resultSize >= limit)
						{
							return;
						}
					}
				}
				chunkRow++;
			}
		}
	}
	
	/**
	 * Adds a deletions bitmap to the non-negative version check.
	 */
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
		if(value == null)
		{
			return;
		}
		int match = (Integer)value;
		if(inRange(match) == false)
		{
			return;
		}
		int chunkRow = 0;
		int globalRow;
		// faster version without limit
		if(limit == 0)
		{
			while(chunkRow < chunkLimit)
			{
				// Computed first because deletions is keyed by global row, the same index written
				// to the result.
				globalRow = chunkBase + chunkRow;
				if(version.readLong(chunkRow) >= 0 && deletions.get(globalRow) == false)
				{
					int localRow = localRow(chunkRow, mapping);
					if(equals(localRow, match))
					{
						result.set(globalRow);
					}
				}
				chunkRow++;
			}
		}
		else
		{
			int resultSize = result.cardinality();
			while(chunkRow < chunkLimit)
			{
				globalRow = chunkBase + chunkRow;
				if(version.readLong(chunkRow) >= 0 && deletions.get(globalRow) == false)
				{
					int localRow = localRow(chunkRow, mapping);
					if(equals(localRow, match))
					{
						result.set(globalRow);
						resultSize++;
						if(resultSize >= limit)
						{
							return;
						}
					}
				}
				chunkRow++;
			}
		}
	}
		
	/**
	 * Filter-driven scan that checks deletions but reads no version.
	 */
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
		if(value == null)
		{
			return;
		}
		int match = (Integer)value;
		if(inRange(match) == false)
		{
			return;
		}
		int capacity = getPhysicalSize(mapping);
		int chunkRow;
		int globalRow;
		// faster version without limit
		if(limit == 0)
		{
			while(filter.hasNext())
			{
				chunkRow = filter.peek() - chunkBase;
				if(chunkRow >= capacity)
				{
					break;
				}
				int localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();
				// Deleted rows are skipped before the value is read.
				if(deletions.get(globalRow) == false && equals(localRow, match))
				{
					result.set(globalRow);
				}
			}
		}
		else
		{
			int resultSize = result.cardinality();
			while(filter.hasNext())
			{
				chunkRow = filter.peek() - chunkBase;
				if(chunkRow >= capacity)
				{
					break;
				}
				int localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();
				if(deletions.get(globalRow) == false && equals(localRow, match))
				{
					result.set(globalRow);
					resultSize++;
					if(resultSize >= limit)
					{
						return;
					}
				}
			}
		}
	}

	/**
	 * Set match restricted to rows with a non-negative version.
	 */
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
		for(Object value : values)
		{
			if(value != null)
			{
				int val = (Integer)value;
				if(inRange(val))
				{
					match.add(val);
				}
			}
		}
		if(match.isEmpty())
		{
			return;
		}
		int chunkRow = 0;
		// faster version without limit
		if(limit == 0)
		{
			while(chunkRow < chunkLimit)
			{
				if(version.readLong(chunkRow) >= 0)
				{
					int localRow = localRow(chunkRow, mapping);
					if(match.contains(readInt(localRow)))
					{
						result.set(chunkBase + chunkRow);
					}
				}
				chunkRow++;
			}
		}
		else
		{
			int resultSize = result.cardinality();
			while(chunkRow < chunkLimit)
			{
				if(version.readLong(chunkRow) >= 0)
				{
					int localRow = localRow(chunkRow, mapping);
					if(match.contains(readInt(localRow)))
					{
						result.set(chunkBase + chunkRow);
						resultSize++;
						if(resultSize >= limit)
						{
							return;
						}
					}
				}
				chunkRow++;
			}
		}
	}

	/**
	 * Set match requiring a non-negative version and a clear bit in deletions for the global row.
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
			IBitmap result)
	{
		TIntHashSet match = new TIntHashSet(values.size());
		for(Object value : values)
		{
			if(value != null)
			{
				int val = (Integer)value;
				if(inRange(val))
				{
					match.add(val);
				}
			}
		}
		if(match.isEmpty())
		{
			return;
		}
		int chunkRow = 0;
		int globalRow;
		// faster version without limit
		if(limit == 0)
		{
			while(chunkRow < chunkLimit)
			{
				globalRow = chunkBase + chunkRow;
				if(version.readLong(chunkRow) >= 0 && deletions.get(globalRow) == false)
				{
					int localRow = localRow(chunkRow, mapping);
					if(match.contains(readInt(localRow)))
					{
						result.set(globalRow);
					}
				}
				chunkRow++;
			}
		}
		else
		{
			int resultSize = result.cardinality();
			while(chunkRow < chunkLimit)
			{
				globalRow = chunkBase + chunkRow;
				if(version.readLong(chunkRow) >= 0 && deletions.get(globalRow) == false)
				{
					int localRow = localRow(chunkRow, mapping);
					if(match.contains(readInt(localRow)))
					{
						result.set(globalRow);
						resultSize++;
						if(resultSize >= limit)
						{
							return;
						}
					}
				}
				chunkRow++;
			}
		}
	}
	
	/**
	 * Set match over the filter's rows, skipping rows set in deletions; no version is read.
	 */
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
		for(Object value : values)
		{
			if(value != null)
			{
				int val = (Integer)value;
				if(inRange(val))
				{
					match.add(val);
				}
			}
		}
		if(match.isEmpty())
		{
			return;
		}
		int capacity = getPhysicalSize(mapping);
		int chunkRow;
		int globalRow;
		// faster version without limit
		if(limit == 0)
		{
			while(filter.hasNext())
			{
				chunkRow = filter.peek() - chunkBase;
				if(chunkRow >= capacity)
				{
					break;
				}
				int localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();
				if(deletions.get(globalRow) == false && match.contains(readInt(localRow)))
				{
					result.set(globalRow);
				}
			}
		}
		else
		{
			int resultSize = result.cardinality();
			while(filter.hasNext())
			{
				chunkRow = filter.peek() - chunkBase;
				if(chunkRow >= capacity)
				{
					break;
				}
				int localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();
				if(deletions.get(globalRow) == false && match.contains(readInt(localRow)))
				{
					result.set(globalRow);
					resultSize++;
					if(resultSize >= limit)
					{
						return;
					}
				}
			}
		}
	}
	
	/* sparse chunk */
	
	@Override
	public IChunkFactory<Integer> getChunkCreatorForSparse(IChunkFactory<Integer> defaultChunkCreator)
	{
		// Copies the default factory's allocator, transient flag and settings. The lambda ignores
		// its settings argument and asks for a positive-integer chunk with this chunk's order of
		// 4, so sparse chunks use the same bit width.
		return new ChunkFactory<>(defaultChunkCreator.getChunkAllocator(),
				defaultChunkCreator.isTransient(),
				defaultChunkCreator.getAllocationSettings(),
				(IChunkAllocator allocator, IAllocationSettings settings, int size)
				-> allocator.allocateChunkPositiveInteger(size, this.getOrder()));
	}

	/* serialisation */
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The format is chunkSize followed by data.length ints; readExternal relies on data.length
		// equaling computeArrayLength(chunkSize).
		out.writeInt(this.chunkSize);
		for(int i=0;i<this.data.length;i++)
		{
			out.writeInt(this.data[i]);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		this.chunkSize = in.readInt();
		// The array length is recomputed rather than read from the stream, so changing
		// computeArrayLength would misread streams written before the change.
		int length = computeArrayLength(this.chunkSize);
		this.data = new int[length];
		for(int i=0;i<length;i++)
		{
			this.data[i] = in.readInt();
		}
	}
}
