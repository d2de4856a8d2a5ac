/*
 * Stores one float per row in a java.nio FloatBuffer and answers single-value and set-membership
 * searches over it, marking matching global row numbers in an IBitmap. Reads and writes use
 * absolute buffer access, so the buffer's position and limit never change. Each search follows one
 * pattern: reject a null or out-of-range query, pick rows, map each through localRow, compare the
 * stored float, and set the result bit. Rows come from a version chunk filtered by epoch, a
 * version chunk plus a deletions bitmap, or a row iterator. A non-zero limit stops the scan once
 * the result bitmap's cardinality reaches it.
 */
package com.selsaren.chunk.buffer.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.buf.IBufferAllocator;
import com.selsaren.buf.impl.Buffers;
import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.store.IChunkFactory;

import gnu.trove.set.hash.TFloatHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.FloatBuffer;
import java.util.Set;

/**
 * Chunk implementation of a vector that contains floats backed by {@link FloatBuffer}.
 *
 */
public class BufferChunkFloat extends AChunk<Float> implements IChunkFloat, Externalizable {

    /**
     * The {@link FloatBuffer} where the data stored in this vector is living.
     */
    protected FloatBuffer buffer;

    /**
     * Empty constructor, used by externalization. The buffer is set by {@link #readExternal(ObjectInput)}.
     */
    public BufferChunkFloat() {
        // Leaves buffer null, so any read, write, capacity or memory call before readExternal
        // assigns it throws a NullPointerException.
        super();
    }

    /**
     * Constructor.
     *
     * @param chunkSize The capacity of this chunk.
     * @param allocator The allocator used to create the buffer.
     */
    public BufferChunkFloat(int chunkSize, IBufferAllocator allocator) {
        // The allocator decides whether the buffer is direct or on the heap, which later changes
        // what the two memory-usage methods report.
        this.buffer = allocator.allocateFloatBuffer(chunkSize);
    }

    /**
     * Constructor from a {@link FloatBuffer}.
     *
     * @param floatBuffer See {@link #buffer}.
     */
    public BufferChunkFloat(FloatBuffer floatBuffer) {
        // Wraps the given buffer as is, and capacity() is then that buffer's capacity.
        this.buffer = floatBuffer;
    }

    @Override
    public boolean isNull(int position) {
        // A FloatBuffer slot has no null marker, so every position reads as a non-null float; a
        // never-written position reads as whatever the allocator put there.
        return false;
    }

    @Override
    public boolean isDead() {
        // The chunk keeps its buffer until destroy() hands back a deallocator, so it never reports
        // itself dead.
        return false;
    }

    @Override
    public int capacity() {
        // Uses the buffer's capacity rather than its limit, because all access is absolute and
        // indexed from zero.
        return this.buffer.capacity();
    }

    /**
     * Reads the value at the specified position. It is preferable to use {@link #readFloat(int)}.
     */
    @Override
    public Float read(int position) {
        // Boxes the primitive read into a Float, which is why the primitive readFloat is cheaper
        // for callers.
        return this.readFloat(position);
    }

    @Override
    public float readFloat(int position) {
        return this.buffer.get(position);
    }

    @Override
    public double readDouble(int position) {
        // Widening float to double is exact, so the double holds precisely the stored float value.
        return this.readFloat(position);
    }

    /**
     * Writes a {@link Float} on the specified position. It is preferable to use {@link #writeFloat(int, float)}.
     */
    @Override
    public void write(int position, Object value) {
        // The cast from Object unboxes, so value must be a Float; an Integer or Double throws
        // ClassCastException and null throws NullPointerException.
        this.writeFloat(position, (float) value);
    }

    @Override
    public void writeInt(int position, int value) {
        // Widening an int to float can lose precision above 2^24; for example 16777217 is stored
        // and read back as 16777216.
        this.writeFloat(position, value);
    }

    @Override
    public void writeLong(int position, long value) {
        // Widening a long to float rounds in the same way, so large longs come back as the nearest
        // float.
        this.writeFloat(position, value);
    }

    @Override
    public void writeFloat(int position, float value) {
        // Absolute put, so the buffer's position is not advanced and writes to different positions
        // never interfere with each other.
        this.buffer.put(position, value);
    }

    @Override
    public void addFloat(int position, float addedValue) {
        // The sum is computed with float arithmetic and stored through writeFloat; the read and
        // the write are two separate buffer accesses.
        final float before = this.buffer.get(position);
        final float after = before + addedValue;
        this.writeFloat(position, after);
    }

    @Override
    public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
        // rowsMapping holds numRows interleaved (from, to) pairs, so it needs at least 2 * numRows
        // entries; for example {4, 0, 7, 1} with numRows 2 copies row 4 to destination row 0 and
        // row 7 to row 1.
        for (int i = 0, j = 0; i < numRows; i++) {
            // j advances twice per iteration, so i counts pairs while j indexes the flat array.
            final int from = rowsMapping[j++];
            final int to = rowsMapping[j++];
            destination.writeFloat(to, destinationColumn, this.readFloat(from));
        }
    }

    @Override
    public void reset() {
        // Nothing to do.
    }

    @Override
    public Runnable destroy() {
        // Nothing is freed here: the caller receives the deallocator and must run it, after which
        // the buffer must not be used.
        return new BufferChunkAllocator.BufferDeallocator(this.buffer);
    }

    @Override
    protected long getOffHeapMemoryUsed() {
        // Only direct buffers occupy off-heap memory, and their size is looked up through
        // DirectBufferAllocator; a heap-backed buffer reports 0.
        return this.buffer.isDirect() ? DirectBufferAllocator.getAllocatedMemory(this.buffer) : 0L;
    }

    @Override
    protected long getOnHeapMemoryUsed() {
        // Adds a fixed estimate of 16 bytes for this object, 8 for the buffer reference and 16 for
        // the buffer object itself.
        long footprint = 16L;
        // Reference to the buffer.
        footprint += 8L;
        // Buffer memory
        footprint += 16L;
        if (!this.buffer.isDirect()) {
            // A heap buffer's backing array adds 4 bytes per float; for example capacity 1000
            // gives 16 + 8 + 16 + 4000 = 4040 bytes, while a direct buffer of any size gives 40.
            footprint += 4L * this.buffer.capacity();
        }
        return footprint;
    }

    @Override
    public void fill(float value) {
        // Covers every slot up to capacity, including positions no row uses yet.
        for (int i = 0, length = this.capacity(); i < length; i++) {
            this.buffer.put(i, value);
        }
    }

    @Override
    public boolean equals(int position, float value) {
        // Compares with ==, so a NaN query never matches any row, and a query of 0.0f matches a
        // stored -0.0f.
        return value == this.readFloat(position);
    }

    @Override
    public void findRowsEqualTo(Object value, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
        if (value == null) {
            // nothing to match
            return;
        }

        // Unboxing from Object requires a Float instance; a value of another boxed type throws
        // ClassCastException instead of being converted.
        final float match = (float) value;
        int chunkRow = 0;

        // A value rejected by the inherited inRange check cannot be stored in this column, so the
        // scan is skipped and result is left untouched.
        if (!inRange(match)) {
            // the value requested is outside the range of acceptable values for
            // this virtual column.
            return;
        }

        // A row passes if its version is non-negative, or if it is negative and ~epoch is greater
        // than it, which is the same as ~version > epoch; for example with epoch 5, version -10 (~
        // gives 9) passes while version -3 (~ gives 2) is skipped.
        final long negEpoch = ~epoch;
        // A limit of 0 means no cap, so this branch never counts matches.
        if (limit == 0) {
            for (; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0L || negEpoch > rowVersion) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (equals(localRow, match)) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            // The count starts from bits already in result, so earlier chunks' matches count
            // toward the limit; with 3 bits set and limit 5, the scan stops after 2 new matches.
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0L || negEpoch > rowVersion) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (equals(localRow, match)) {
                        result.set(chunkBase + chunkRow);
                        // The counter goes up on every match even when that bit was already set in
                        // result.
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void findRowsEqualTo(Object value, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
        if (value == null) {
            // nothing to match
            return;
        }

        final float match = (float) value;
        int chunkRow = 0;

        if (!inRange(match)) {
            // the value requested is outside the range of acceptable values for
            // this virtual column.
            return;
        }

        // Without the version chunk, every row below chunkLimit is considered, regardless of
        // version.
        if (limit == 0) {
            for (; chunkRow < chunkLimit; chunkRow++) {
                final int localRow = localRow(chunkRow, mapping);

                if (equals(localRow, match)) {
                    result.set(chunkBase + chunkRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                final int localRow = localRow(chunkRow, mapping);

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
    public void findRowsEqualTo(Object value, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
        if (value == null) {
            // nothing to match
            return;
        }

        final float match = (float) value;

        if (!inRange(match)) {
            // the value requested is outside the range of acceptable values for
            // this virtual column.
            return;
        }

        // The row count used to stop the iterator comes from the inherited getPhysicalSize for
        // this mapping, not from chunkLimit.
        final int capacity = getPhysicalSize(mapping);
        int chunkRow;

        if (limit != 0) {
            int resultSize = result.cardinality();

            // peek is called before next so the first row at or beyond this chunk is left
            // unconsumed in the iterator; for example with chunkBase 1000 and capacity 256, a peek
            // of 1300 gives chunkRow 300 and the loop stops with 1300 still pending.
            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                final int localRow = localRow(chunkRow, mapping);

                // next is only called once the row is known to lie in this chunk, and the global
                // row it returns is the bit set in result.
                final int globalRow = filter.next();

                if (equals(localRow, match)) {
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        } else {
            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                final int localRow = localRow(chunkRow, mapping);

                final int globalRow = filter.next();

                if (equals(localRow, match)) {
                    result.set(globalRow);
                }
            }
        }
    }

    @Override
    public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
        // Sized to the query set, then filled only with non-null, in-range values, so the per-row
        // test is a single primitive hash lookup.
        final TFloatHashSet match = new TFloatHashSet(values.size());

        for (final Object value : values) {
            if (value != null) {
                // Each non-null element must be a Float, or the cast throws ClassCastException.
                final float val = (float) value;
                if (inRange(val)) {
                    match.add(val);
                }
            }
        }

        // If every query value was null or out of range, no row can match and the scan, including
        // every version read, is skipped.
        if (match.isEmpty()) {
            return;
        }

        int chunkRow = 0;

        // Uses the same epoch test as the single-value search: a negative version passes only when
        // ~version > epoch.
        final long negEpoch = ~epoch;
        if (limit == 0) {
            for (; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0L || negEpoch > rowVersion) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (match.contains(readFloat(localRow))) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0L || negEpoch > rowVersion) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (match.contains(readFloat(localRow))) {
                        result.set(chunkBase + chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInSet(Set<Object> values, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
        final TFloatHashSet match = new TFloatHashSet(values.size());

        for (final Object value : values) {
            if (value != null) {
                final float val = (float) value;
                if (inRange(val)) {
                    match.add(val);
                }
            }
        }

        if (match.isEmpty()) {
            return;
        }

        int chunkRow = 0;

        if (limit == 0) {
            for (; chunkRow < chunkLimit; chunkRow++) {
                final int localRow = localRow(chunkRow, mapping);

                if (match.contains(readFloat(localRow))) {
                    result.set(chunkBase + chunkRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                final int localRow = localRow(chunkRow, mapping);

                if (match.contains(readFloat(localRow))) {
                    result.set(chunkBase + chunkRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInSet(Set<Object> values, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
        final TFloatHashSet match = new TFloatHashSet(values.size());

        for (final Object value : values) {
            if (value != null) {
                final float val = (float) value;
                if (inRange(val)) {
                    match.add(val);
                }
            }
        }

        if (match.isEmpty()) {
            return;
        }

        // Same iterator bound as the single-value form, so the filter is left pointing at the
        // first row past this chunk.
        final int capacity = getPhysicalSize(mapping);
        int chunkRow;

        if (limit != 0) {
            int resultSize = result.cardinality();

            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                final int localRow = localRow(chunkRow, mapping);

                final int globalRow = filter.next();

                if (match.contains(readFloat(localRow))) {
                    result.set(globalRow);

                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        } else {
            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                final int localRow = localRow(chunkRow, mapping);

                final int globalRow = filter.next();

                if (match.contains(readFloat(localRow))) {
                    result.set(globalRow);
                }
            }
        }
    }

    @Override
    public void findRowsInTransactionEqualTo(Object value, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
        if (value == null) {
            // nothing to match
            return;
        }

        final float match = (float) value;
        if (!inRange(match)) {
            // the value requested is outside the range of acceptable values for
            // this virtual column.
            return;
        }

        int chunkRow = 0;

        if (limit == 0) {
            for (; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                // Only rows with a non-negative version are considered; every negative version is
                // skipped whatever its value, since no epoch is given here.
                if (rowVersion >= 0L) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (equals(localRow, match)) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0L) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (equals(localRow, match)) {
                        result.set(chunkBase + chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
        if (value == null) {
            // nothing to match
            return;
        }

        final float match = (float) value;

        if (!inRange(match)) {
            // the value requested is outside the range of acceptable values for
            // this virtual column.
            return;
        }

        int chunkRow = 0;

        if (limit == 0) {
            for (; chunkRow < chunkLimit; chunkRow++) {
                final int globalRow = chunkBase + chunkRow;
                // The deletions bitmap is indexed by global row (chunkBase + chunkRow), while the
                // version chunk is indexed by chunk row.
                if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (equals(localRow, match)) {
                        result.set(globalRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();

            for (; chunkRow < chunkLimit; chunkRow++) {
                final int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (equals(localRow, match)) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
        if (value == null) {
            // nothing to match
            return;
        }

        final float match = (float) value;

        if (!inRange(match)) {
            // the value requested is outside the range of acceptable values for
            // this virtual column.
            return;
        }

        final int capacity = getPhysicalSize(mapping);
        int chunkRow;

        if (limit != 0) {
            int resultSize = result.cardinality();

            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                final int localRow = localRow(chunkRow, mapping);

                final int globalRow = filter.next();

                // Deleted rows are skipped after next has been called, so they are consumed from
                // the filter without being set in result.
                if (!deletions.get(globalRow) && equals(localRow, match)) {
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        } else {
            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                final int localRow = localRow(chunkRow, mapping);

                final int globalRow = filter.next();

                if (!deletions.get(globalRow) && equals(localRow, match)) {
                    result.set(globalRow);
                }
            }
        }
    }

    @Override
    public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
        // Builds the same filtered hash set as findRowsInSet, then applies the
        // non-negative-version rule of the transaction searches.
        final TFloatHashSet match = new TFloatHashSet(values.size());

        for (final Object value : values) {
            if (value != null) {
                final float val = (float) value;
                if (inRange(val)) {
                    match.add(val);
                }
            }
        }

        if (match.isEmpty()) {
            return;
        }

        int chunkRow = 0;

        if (limit == 0) {
            for (; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0L) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (match.contains(readFloat(localRow))) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0L) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (match.contains(readFloat(localRow))) {
                        result.set(chunkBase + chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
        final TFloatHashSet match = new TFloatHashSet(values.size());

        for (final Object value : values) {
            if (value != null) {
                final float val = (float) value;
                if (inRange(val)) {
                    match.add(val);
                }
            }
        }

        if (match.isEmpty()) {
            return;
        }

        int chunkRow = 0;

        if (limit == 0) {
            for (; chunkRow < chunkLimit; chunkRow++) {
                final int globalRow = chunkBase + chunkRow;
                // A row must have a non-negative version and must not be set in deletions before
                // its value is read.
                if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (match.contains(readFloat(localRow))) {
                        result.set(globalRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();

            for (; chunkRow < chunkLimit; chunkRow++) {
                final int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (match.contains(readFloat(localRow))) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
        final TFloatHashSet match = new TFloatHashSet(values.size());

        for (final Object value : values) {
            if (value != null) {
                final float val = (float) value;
                if (inRange(val)) {
                    match.add(val);
                }
            }
        }

        if (match.isEmpty()) {
            return;
        }

        final int capacity = getPhysicalSize(mapping);
        int chunkRow;

        if (limit != 0) {
            int resultSize = result.cardinality();

            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                final int localRow = localRow(chunkRow, mapping);

                final int globalRow = filter.next();

                // Checks deletions before reading the float, so the buffer is never read for a
                // deleted row.
                if (!deletions.get(globalRow) && match.contains(readFloat(localRow))) {
                    result.set(globalRow);

                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        } else {
            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                final int localRow = localRow(chunkRow, mapping);

                final int globalRow = filter.next();

                if (!deletions.get(globalRow) && match.contains(readFloat(localRow))) {
                    result.set(globalRow);
                }
            }
        }
    }

    @Override
    public IChunk<Float> compress(IRowMapping mapping, int[] arrayMapping, int newChunkSize, IChunkFactory<Float> defaultChunkCreator) {
        // ChunkCompressionUtil builds the replacement chunk from this one, the row mappings, the
        // new size and the fallback factory.
        return ChunkCompressionUtil.compressChunkFloat(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Serialization is delegated to Buffers, and readExternal must read back in the same
        // format.
        Buffers.writeExternal(this.buffer, out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Replaces whatever buffer was set before with the one rebuilt from the stream; this is
        // how the no-argument constructor's instance gets its data.
        this.buffer = Buffers.readExternalFloat(in);
    }

}
