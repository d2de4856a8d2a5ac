/*
 * Stores a chunk of int values in one IntBuffer, either heap or direct, and answers equality and
 * set-membership scans by setting matching row positions in a result bitmap. Each scan first
 * reduces the searched value or values to ints, dropping nulls and values the inherited inRange
 * check rejects. It then walks rows either from 0 up to chunkLimit or along a filter iterator of
 * global row positions, and maps each chunk row through localRow before reading the buffer.
 * Version-aware variants skip rows by their version entry, transaction variants can also consult a
 * deletions bitmap, and a nonzero limit stops a scan early. The buffer field is the only state; a
 * constructor sets it and readExternal replaces it.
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

import gnu.trove.set.hash.TIntHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.IntBuffer;
import java.util.Set;

/**
 * Implementation of a ChunkNumber store based on an IntBuffer (on or
 * off-heap).
 */
public class BufferChunkPrimitiveInts extends AChunkPrimitiveInteger implements Externalizable
{
    /** underlying storage **/
    protected IntBuffer buffer;

    /**
     * Leaves buffer null, so every read, write, capacity or memory call throws
     * NullPointerException until readExternal assigns a buffer.
     */
    public BufferChunkPrimitiveInts()
    {
        // required for externalizable
    }

    /**
     * The allocator chooses heap or direct storage, and that choice later decides which of the two
     * memory counters reports the ints.
     */
    public BufferChunkPrimitiveInts(int chunkSize, IBufferAllocator allocator)
    {
        this.buffer = allocator.allocateIntBuffer(chunkSize);
    }

    public BufferChunkPrimitiveInts(int chunkSize, IBufferAllocator allocator, int initialValue)
    {
        this.buffer = allocator.allocateIntBuffer(chunkSize);

        // buffer is assigned first so that the inherited fill, called with initialValue, runs
        // against allocated storage.
        fill(initialValue);
    }

    public BufferChunkPrimitiveInts(IntBuffer buffer)
    {
        // Shares the caller's buffer rather than copying it, so writes through this chunk are
        // visible to every other holder of the same buffer object.
        this.buffer = buffer;
    }

    @Override
    public int capacity()
    {
        // Reports the buffer's capacity, not its limit or remaining count; reads and writes use
        // absolute indexes that ignore the buffer's position.
        return this.buffer.capacity();
    }

    @Override
    public boolean isNull(int position)
    {
        // Primitive ints carry no null marker, so every position reports non-null, including
        // positions never written.
        return false;
    }

    @Override
    public boolean isDead()
    {
        return false;
    }

    @Override
    public Integer read(int position)
    {
        // Boxes the value returned by readInt.
        return readInt(position);
    }

    @Override
    public int readInt(int position)
    {
        // Absolute get; a position below 0 or at or beyond capacity throws
        // IndexOutOfBoundsException.
        return buffer.get(position);
    }

    @Override
    public long readLong(int position)
    {
        return readInt(position);
    }

    @Override
    public float readFloat(int position)
    {
        // The int-to-float widening can round large values, for example 16777217 reads back as
        // 16777216.0f, since float holds only 24 significant bits.
        return readInt(position);
    }

    @Override
    public double readDouble(int position)
    {
        // Widening to double is exact for every int value.
        return readInt(position);
    }

    @Override
    public void write(int position, Object value)
    {
        // The unboxing cast throws NullPointerException on null and ClassCastException on any
        // non-Integer value, so callers must pass an Integer.
        writeInt(position, (Integer)value);
    }

    @Override
    public void writeInt(int position, int value)
    {
        // Absolute put; the same index bounds as readInt apply, and a read-only buffer throws
        // ReadOnlyBufferException.
        buffer.put(position, value);
    }

    @Override
    public int getBoundary()
    {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getOrder()
    {
        return 31;
    }

    @Override
    public void reset()
    {
        // do nothing
    }

    @Override
    public Runnable destroy()
    {
        // Hands back a Runnable built over this buffer instead of releasing anything here, so the
        // caller decides when that work runs.
        return new BufferChunkAllocator.BufferDeallocator(buffer);
    }

    @Override
    protected long getOffHeapMemoryUsed()
    {
        // Direct buffers are counted through the allocator's record for that buffer; heap buffers
        // report zero here because their ints are added in getOnHeapMemoryUsed.
        return (buffer.isDirect()) ? DirectBufferAllocator.getAllocatedMemory(buffer) : 0L;
    }

    @Override
    protected long getOnHeapMemoryUsed()
    {
        // Object header + 1 field of 8 bytes
        long footPrint = 16L;
        // Adds the eight bytes of the single buffer field to the sixteen-byte header.
        footPrint += 8L;
        // buffer object
        footPrint += 16L;

        // if buffer is allocated in heap, we add its size.
        if (!buffer.isDirect())
        {
            // Heap ints cost four bytes each, so a heap chunk of capacity 1024 reports 16 + 8 + 16
            // + 4096 = 4136 bytes, while a direct chunk of any size reports 40.
            footPrint += 4L * buffer.capacity();
        }
        return footPrint;
    }

    /**
     * Scans chunk rows 0 to chunkLimit - 1, hides rows by their version entry as of epoch, and
     * sets chunkBase + chunkRow for each row whose mapped value equals value.
     */
    @Override
    public void findRowsEqualTo(Object value, long epoch, final IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result)
    {
        if (value == null)
        {
            // Null value are not supported for primitives.
            return;
        }
        int match = (Integer)value;
        if (!inRange(match))
        {
            // The value is out of range, so we know this chunk does not contain
            // it.
            return;
        }
        // ~epoch equals -epoch - 1, so epoch 5 gives negEpoch -6.
        long negEpoch = ~epoch;
        // A limit of 0 means no cap; this branch skips all result counting.
        if (limit == 0)
        {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++)
            {
                long rowVersion = version.readLong(chunkRow);
                // A negative version v is skipped when v >= ~epoch, that is when ~v <= epoch. With
                // epoch 5, version -3 is skipped (~(-3) is 2), version -7 is kept (~(-7) is 6),
                // and any version of zero or more is kept.
                if (rowVersion < 0 && negEpoch <= rowVersion)
                {
                    continue;
                }

                // The version chunk is indexed by the unmapped chunkRow, while the value is read
                // at the row the mapping gives.
                int localRow = localRow(chunkRow, mapping);
                if (equals(localRow, match))
                {
                    // The result bit is the global position of the unmapped row, not of the mapped
                    // local row.
                    result.set(chunkBase + chunkRow);
                }
            }
        }
        else
        {
            // Counting starts from bits already in result, so earlier matches count toward limit:
            // with cardinality 3 and limit 5, the scan returns after two new matches.
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++)
            {
                long rowVersion = version.readLong(chunkRow);
                if (rowVersion < 0 && negEpoch <= rowVersion)
                {
                    continue;
                }

                int localRow = localRow(chunkRow, mapping);
                if (equals(localRow, match))
                {
                    result.set(chunkBase + chunkRow);
                    resultSize++;
                    // If result already holds limit or more bits, one more match is still set
                    // before this return fires.
                    if (resultSize >= limit)
                    {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Same scan as the epoch variant but with no version chunk, so every row below chunkLimit is
     * tested.
     */
    @Override
    public void findRowsEqualTo(Object value, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result)
    {
        if (value == null)
        {
            // Null value are not supported for primitives.
            return;
        }
        int match = (Integer)value;
        if (!inRange(match))
        {
            // The value is out of range, so we know this chunk does not contain
            // it.
            return;
        }
        if (limit == 0)
        {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++)
            {
                int localRow = localRow(chunkRow, mapping);
                if (equals(localRow, match))
                {
                    result.set(chunkBase + chunkRow);
                }
            }
        }
        else
        {
            // The cap again counts bits already present in result.
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++)
            {
                int localRow = localRow(chunkRow, mapping);
                if (equals(localRow, match))
                {
                    result.set(chunkBase + chunkRow);
                    resultSize++;
                    if (resultSize >= limit)
                    {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Tests only the global rows the filter yields, stopping at the first one that falls outside
     * this chunk's physical size.
     */
    @Override
    public void findRowsEqualTo(Object value, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result)
    {
        if (value == null)
        {
            // Null value are not supported for primitives.
            return;
        }
        int match = (Integer)value;
        if (!inRange(match))
        {
            // The value is out of range, so we know this chunk does not contain
            // it.
            return;
        }
        int chunkRow;
        // The physical size under the given mapping bounds chunk rows here in place of a
        // chunkLimit argument.
        int capacity = getPhysicalSize(mapping);
        if (limit == 0)
        {
            while (filter.hasNext())
            {
                // Converts the next global position to a chunk row without consuming it; for
                // example chunkBase 1000 and peek 1042 give chunk row 42.
                chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity)
                {
                    // The loop breaks before next() is called, so that position is not taken from
                    // the filter by this method.
                    break;
                }

                int localRow = localRow(chunkRow, mapping);
                // next() advances the filter; the bit is set at this global position, which is
                // chunkBase + chunkRow as computed from peek.
                int globalRow = filter.next();
                if (equals(localRow, match))
                {
                    result.set(globalRow);
                }
            }
        }
        else
        {
            // With a nonzero limit, bits already in result count toward it.
            int resultSize = result.cardinality();
            while(filter.hasNext())
            {
                chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity)
                {
                    break;
                }

                int localRow = localRow(chunkRow, mapping);
                int globalRow = filter.next();
                if (equals(localRow, match))
                {
                    result.set(globalRow);
                    resultSize++;
                    if (resultSize >= limit)
                    {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Set-membership form of the epoch-aware scan: a row matches when its mapped value is any of
     * the usable ints in values.
     */
    @Override
    public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result)
    {
        // The hash set is sized from values, before nulls and out-of-range entries are dropped.
        TIntHashSet match = new TIntHashSet(values.size());

        // Build the set of values we are looking for, skipping the nulls
        // and the out of range values
        for (Object value: values)
        {
            if (value == null)
            {
                continue;
            }
            // Any non-null element that is not an Integer throws ClassCastException here.
            int val = (Integer)value;
            if (inRange(val))
            {
                match.add(val);
            }
        }
        // When every element was null or out of range, no row can match, so the scan is skipped
        // entirely.
        if (match.isEmpty())
        {
            return;
        }
        int chunkRow = 0;
        long negEpoch = ~epoch;
        if (limit == 0)
        {
            for (; chunkRow < chunkLimit; chunkRow++)
            {
                // Version skipping follows the same rule as the epoch-aware equality scan: a
                // negative version v is hidden when ~v <= epoch.
                long rowVersion = version.readLong(chunkRow);
                if (rowVersion < 0 && negEpoch <= rowVersion)
                {
                    continue;
                }

                int localRow = localRow(chunkRow, mapping);
                // One buffer read per row, then a hash lookup replaces the single-value equals
                // test.
                int val = readInt(localRow);
                if (match.contains(val))
                {
                    result.set(chunkBase + chunkRow);
                }
            }
        }
        else
        {
            // Bits already in result count toward limit.
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++)
            {
                long rowVersion = version.readLong(chunkRow);
                if (rowVersion < 0 && negEpoch <= rowVersion)
                {
                    continue;
                }

                int localRow = localRow(chunkRow, mapping);
                int val = readInt(localRow);
                if (match.contains(val))
                {
                    result.set(chunkBase + chunkRow);
                    resultSize++;
                    if (resultSize >= limit)
                    {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Set-membership scan over rows 0 to chunkLimit - 1 with no version filtering.
     */
    @Override
    public void findRowsInSet(Set<Object> values, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result)
    {
        // Nulls and values rejected by inRange are left out of this set.
        TIntHashSet match = new TIntHashSet(values.size());

        // Build the set of values we are looking for, skipping the nulls
        // and the out of range values
        for (Object value: values)
        {
            if (value == null)
            {
                continue;
            }
            int val = (Integer)value;
            if (inRange(val))
            {
                match.add(val);
            }
        }
        // An empty set after filtering ends the call without touching result.
        if (match.isEmpty())
        {
            return;
        }
        int chunkRow = 0;
        if (limit == 0)
        {
            for (; chunkRow < chunkLimit; chunkRow++)
            {
                int localRow = localRow(chunkRow, mapping);
                int val = readInt(localRow);
                if (match.contains(val))
                {
                    result.set(chunkBase + chunkRow);
                }
            }
        }
        else
        {
            // Bits already in result count toward limit.
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++)
            {
                int localRow = localRow(chunkRow, mapping);
                int val = readInt(localRow);
                if (match.contains(val))
                {
                    result.set(chunkBase + chunkRow);
                    resultSize++;
                    if (resultSize >= limit)
                    {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Set-membership scan over only the filter's positions that fall inside this chunk.
     */
    @Override
    public void findRowsInSet(Set<Object> values, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result)
    {
        TIntHashSet match = new TIntHashSet(values.size());

        // Build the set of values we are looking for, skipping the nulls
        // and the out of range values
        for (Object value: values)
        {
            if (value == null)
            {
                continue;
            }
            int val = (Integer)value;
            if (inRange(val))
            {
                match.add(val);
            }
        }
        if (match.isEmpty())
        {
            return;
        }
        int chunkRow;
        // The physical size under the mapping bounds the filter walk, as in the filtered equality
        // scan.
        int capacity = getPhysicalSize(mapping);
        if (limit == 0)
        {
            while (filter.hasNext())
            {
                // Reads the position without consuming it, so a position past this chunk can stop
                // the loop without being taken by next().
                chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity)
                {
                    break;
                }

                int localRow = localRow(chunkRow, mapping);
                int globalRow = filter.next();
                // The value is read at the mapped local row, while the bit is set at the global
                // position from next().
                int val = readInt(localRow);
                if (match.contains(val))
                {
                    result.set(globalRow);
                }
            }
        }
        else
        {
            // Bits already in result count toward limit.
            int resultSize = result.cardinality();
            while (filter.hasNext())
            {
                chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity)
                {
                    break;
                }

                int localRow = localRow(chunkRow, mapping);
                int globalRow = filter.next();
                int val = readInt(localRow);
                if (match.contains(val))
                {
                    result.set(globalRow);
                    resultSize++;
                    if (resultSize >= limit)
                    {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Like the plain scan, but any row with a negative version is skipped, whatever its value,
     * since no epoch is given.
     */
    @Override
    public void findRowsInTransactionEqualTo(Object value, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result)
    {
        if (value == null)
        {
            // Null value are not supported for primitives.
            return;
        }
        int match = (Integer)value;
        if (!inRange(match))
        {
            // The value is out of range, so we know this chunk does not contain
            // it.
            return;
        }
        int chunkRow = 0;
        if (limit == 0)
        {
            for (; chunkRow < chunkLimit; chunkRow++)
            {
                // Only non-negative versions pass; for example 0 and 7 are scanned, while -1 is
                // skipped.
                if (version.readLong(chunkRow) < 0)
                {
                    continue;
                }
                int localRow = localRow(chunkRow, mapping);
                if (equals(localRow, match))
                {
                    result.set(chunkBase + chunkRow);
                }
            }
        }
        else
        {
            // Bits already in result count toward limit.
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++)
            {
                if (version.readLong(chunkRow) < 0)
                {
                    continue;
                }
                int localRow = localRow(chunkRow, mapping);
                if (equals(localRow, match))
                {
                    result.set(chunkBase + chunkRow);
                    resultSize++;
                    if (resultSize >= limit)
                    {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Adds a deletions bitmap, indexed by global row, to the negative-version skip of the previous
     * variant.
     */
    @Override
    public void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result)
    {
        if (value == null)
        {
            // Null value are not supported for primitives.
            return;
        }
        int match = (Integer)value;
        if (!inRange(match))
        {
            // The value is out of range, so we know this chunk does not contain
            // it.
            return;
        }
        int chunkRow = 0;
        if (limit == 0)
        {
            for (; chunkRow < chunkLimit; chunkRow++)
            {
                // The global row is computed before the checks because deletions and result both
                // use global positions.
                int globalRow = chunkBase + chunkRow;
                // The || short-circuits, so deletions is consulted only for rows whose version is
                // zero or more.
                if (version.readLong(chunkRow) < 0 || deletions.get(globalRow))
                {
                    continue;
                }
                int localRow = localRow(chunkRow, mapping);
                if (equals(localRow, match))
                {
                    result.set(globalRow);
                }
            }
        }
        else
        {
            // Bits already in result count toward limit.
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++)
            {
                int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) < 0 || deletions.get(globalRow))
                {
                    continue;
                }
                int localRow = localRow(chunkRow, mapping);
                if (equals(localRow, match))
                {
                    result.set(globalRow);
                    resultSize++;
                    if (resultSize >= limit)
                    {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Filter-driven form: no version chunk is read, and only the deletions bitmap excludes rows.
     */
    @Override
    public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result)
    {
        if (value == null)
        {
            // Null value are not supported for primitives.
            return;
        }
        int match = (Integer)value;
        if (!inRange(match))
        {
            // The value is out of range, so we know this chunk does not contain
            // it.
            return;
        }
        int chunkRow;
        int capacity = getPhysicalSize(mapping);
        if (limit == 0)
        {
            while (filter.hasNext())
            {
                chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity)
                {
                    break;
                }

                int localRow = localRow(chunkRow, mapping);
                int globalRow = filter.next();
                // The && short-circuits, so rows marked in deletions are never compared.
                if (!deletions.get(globalRow) && equals(localRow, match))
                {
                    result.set(globalRow);
                }
            }
        }
        else
        {
            // Bits already in result count toward limit.
            int resultSize = result.cardinality();
            while (filter.hasNext())
            {
                chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity)
                {
                    break;
                }

                int localRow = localRow(chunkRow, mapping);
                int globalRow = filter.next();
                // Deleted positions are still consumed from the filter by next() even though they
                // never count toward limit.
                if (!deletions.get(globalRow) && equals(localRow, match))
                {
                    result.set(globalRow);
                    resultSize++;
                    if (resultSize >= limit)
                    {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Set-membership form of the transaction scan: rows with a negative version are skipped, and
     * the rest match when their mapped value is in the usable set.
     */
    @Override
    public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result)
    {
        TIntHashSet match = new TIntHashSet(values.size());

        // Build the set of values we are looking for, skipping the nulls
        // and the out of range values
        for (Object value: values)
        {
            if (value == null)
            {
                continue;
            }
            int val = (Integer)value;
            if (inRange(val))
            {
                match.add(val);
            }
        }
        // Returns before reading any version entry when no usable value remains.
        if (match.isEmpty())
        {
            return;
        }
        int chunkRow = 0;
        if (limit == 0)
        {
            for (; chunkRow < chunkLimit; chunkRow++)
            {
                // Any negative version skips the row.
                if (version.readLong(chunkRow) < 0)
                {
                    continue;
                }
                int localRow = localRow(chunkRow, mapping);
                int val = readInt(localRow);
                if (match.contains(val))
                {
                    result.set(chunkBase + chunkRow);
                }
            }
        }
        else
        {
            // Bits already in result count toward limit.
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++)
            {
                if (version.readLong(chunkRow) < 0)
                {
                    continue;
                }
                int localRow = localRow(chunkRow, mapping);
                int val = readInt(localRow);
                if (match.contains(val))
                {
                    result.set(chunkBase + chunkRow);
                    resultSize++;
                    if (resultSize >= limit)
                    {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Set-membership scan that skips negative-version rows and global rows marked in deletions.
     */
    @Override
    public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result)
    {
        TIntHashSet match = new TIntHashSet(values.size());

        // Build the set of values we are looking for, skipping the nulls
        // and the out of range values
        for (Object value: values)
        {
            if (value == null)
            {
                continue;
            }
            int val = (Integer)value;
            if (inRange(val))
            {
                match.add(val);
            }
        }
        if (match.isEmpty())
        {
            return;
        }
        int chunkRow = 0;
        if (limit == 0)
        {
            for (; chunkRow < chunkLimit; chunkRow++)
            {
                int globalRow = chunkBase + chunkRow;
                // deletions is consulted only when the version is zero or more.
                if (version.readLong(chunkRow) < 0 || deletions.get(globalRow))
                {
                    continue;
                }
                int localRow = localRow(chunkRow, mapping);
                int val = readInt(localRow);
                if (match.contains(val))
                {
                    result.set(globalRow);
                }
            }
        }
        else
        {
            // Bits already in result count toward limit.
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++)
            {
                int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) < 0 || deletions.get(globalRow))
                {
                    continue;
                }
                int localRow = localRow(chunkRow, mapping);
                int val = readInt(localRow);
                if (match.contains(val))
                {
                    result.set(globalRow);
                    resultSize++;
                    if (resultSize >= limit)
                    {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Filter-driven set-membership scan with deletions and no version chunk.
     */
    @Override
    public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result)
    {
        TIntHashSet match = new TIntHashSet(values.size());

        // Build the set of values we are looking for, skipping the nulls
        // and the out of range values
        for (Object value: values)
        {
            if (value == null)
            {
                continue;
            }
            int val = (Integer)value;
            if (inRange(val))
            {
                match.add(val);
            }
        }
        if (match.isEmpty())
        {
            return;
        }
        int chunkRow;
        // The physical size under the mapping ends the walk at the first filter position beyond
        // this chunk.
        int capacity = getPhysicalSize(mapping);
        if (limit == 0)
        {
            while (filter.hasNext())
            {
                chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity)
                {
                    break;
                }

                int localRow = localRow(chunkRow, mapping);
                int globalRow = filter.next();
                // Deleted rows skip the buffer read and the hash lookup because of the
                // short-circuit.
                if (!deletions.get(globalRow) && match.contains(readInt(localRow)))
                {
                    result.set(globalRow);
                }
            }
        }
        else
        {
            // Bits already in result count toward limit.
            int resultSize = result.cardinality();
            while (filter.hasNext())
            {
                chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity)
                {
                    break;
                }

                int localRow = localRow(chunkRow, mapping);
                int globalRow = filter.next();
                if (!deletions.get(globalRow) && match.contains(readInt(localRow)))
                {
                    result.set(globalRow);
                    resultSize++;
                    if (resultSize >= limit)
                    {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Serialises the buffer through Buffers; buffer is the only state written.
        Buffers.writeExternal(buffer, out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Replaces buffer with the one Buffers reads back, which also makes an instance built by
        // the no-argument constructor usable.
        this.buffer = Buffers.readExternalInt(in);
    }
}
