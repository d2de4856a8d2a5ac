/*
 * Stores non-negative integers of up to 24 bits, three bytes per row, in a ByteBuffer obtained
 * from an IBufferAllocator, and answers equality and set-membership searches over those rows.
 * Values are packed by writeInt and unpacked by readInt, low byte first, at byte offset position *
 * 3; read, readLong, readFloat and readDouble all widen readInt. Each search first discards null
 * or out-of-range targets. It then walks chunk rows, either from 0 to chunkLimit or along a filter
 * iterator, and skips rows that fail a version or deletion test. For each remaining row it reads
 * the value at the position localRow gives, sets matching global row numbers in the result bitmap,
 * and can stop at a limit. The buffer is the only state; destroy releases it, and writeExternal
 * and readExternal carry it across serialization.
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
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * A positive integer chunk backed by a 3-bytes {@link ByteBuffer}.
 */
public final class BufferChunkPrimitiveTriBytes extends AChunkPrimitiveInteger implements Externalizable {

    /**
     * Masks that keep the low, middle and high byte of the 24-bit value once each stored byte has
     * been sign-extended to int and shifted into place in readInt.
     */
    protected static final int R = 0x000000FF;
    protected static final int G = 0x0000FF00;
    protected static final int B = 0x00FF0000;

    /**
     * Row n occupies byte offsets 3n to 3n + 2, least significant byte first; the field stays null
     * after the no-arg constructor until readExternal assigns it.
     */
    protected ByteBuffer buffer;

    /**
     * Required empty constructor for {@code Externalizable} interface.
     */
    @SuppressWarnings("unused")
    public BufferChunkPrimitiveTriBytes() {

    }

    /**
     * Constructor.
     *
     * @param chunkSize The chunk size.
     * @throws IllegalArgumentException if the chunk size is too high
     */
    public BufferChunkPrimitiveTriBytes(final int chunkSize, IBufferAllocator allocator) {
        // Guards chunkSize * 3 against int overflow: Integer.MAX_VALUE / 3 is 715827882, whose
        // triple 2147483646 still fits, while 715827883 is rejected.
        if (chunkSize > Integer.MAX_VALUE / 3) {
            throw new IllegalArgumentException("chunk size is too high: " + chunkSize);
        }
        // The allocator decides whether the buffer is direct or on the heap, which later decides
        // whether its bytes are reported by getOffHeapMemoryUsed or getOnHeapMemoryUsed.
        this.buffer = allocator.allocateByteBuffer(chunkSize * 3);
    }

    @Override
    public int capacity() {
        // Integer division turns bytes back into rows; for a buffer made by the constructor this
        // equals chunkSize.
        return this.buffer.capacity() / 3;
    }

    @Override
    public boolean isNull(final int position) {
        // Every three-byte pattern decodes to a valid value, so this chunk has no null
        // representation and no position is ever reported null.
        return false;
    }

    @Override
    public boolean isDead() {
        return false;
    }

    @Override
    public int readInt(final int position) {
        // The position is not checked here, so a position at or beyond capacity() makes the
        // absolute ByteBuffer.get throw IndexOutOfBoundsException.
        final int bytePos = position * 3;
        final byte red = this.buffer.get(bytePos);
        final byte green = this.buffer.get(bytePos + 1);
        final byte blue = this.buffer.get(bytePos + 2);
        // Bytes are signed, so each is masked after shifting to drop sign-extension bits: stored
        // bytes 0x56, 0x34, 0x12 give 0x56 | 0x3400 | 0x120000 = 0x123456, and a first byte of
        // 0xFF gives 255 rather than -1. The result always lies between 0 and 16777215.
        return ((red & R) | (green << 8 & G) | (blue << 16 & B));
    }

    @Override
    public Integer read(final int position) {
        // Boxes the decoded value, so it never returns null, matching isNull.
        return this.readInt(position);
    }

    @Override
    public long readLong(int position) {
        // Plain widening: the decoded value is never negative, so no sign handling is needed.
        return this.readInt(position);
    }

    @Override
    public float readFloat(int position) {
        // A float has a 24-bit significand, so every value up to 16777215 converts exactly.
        return this.readInt(position);
    }

    @Override
    public double readDouble(int position) {
        return this.readInt(position);
    }

    @Override
    public void write(final int position, final Object value) {
        // The cast throws ClassCastException for a non-Integer, and unboxing throws
        // NullPointerException for null, because there is no way to store a null here.
        this.writeInt(position, (Integer) value);
    }

    @Override
    public void writeInt(final int position, final int value) {
        final int bytePos = position * 3;
        // Casting to byte keeps the low 8 bits, and the unsigned shifts bring bits 8 to 15 and 16
        // to 23 down in turn. Bits 24 to 31 are not stored, so writing 0x01000005 reads back as 5
        // and writing -1 reads back as 16777215.
        this.buffer.put(bytePos, (byte)value);
        this.buffer.put(bytePos + 1, (byte)(value >>> 8));
        this.buffer.put(bytePos + 2, (byte)(value >>> 16));
    }

    @Override
    public int getBoundary() {
        // Largest storable value, 2^24 - 1 = 16777215; inRange uses it as the upper bound.
        return (1 << 24) - 1;
    }

    @Override
    public int getOrder() {
        // Bit width of one value; getChunkCreatorForSparse passes it on so that replacement chunks
        // use the same width.
        return 24;
    }

    @Override
    public void reset() {
        // Nothing to do
    }

    @Override
    public Runnable destroy() {
        // Returns the release work as a Runnable instead of doing it, so nothing is freed until
        // the caller runs the task.
        return new BufferChunkAllocator.BufferDeallocator(this.buffer);
    }

    @Override
    protected long getOffHeapMemoryUsed() {
        // Only a direct buffer counts as off-heap, using the size DirectBufferAllocator reports
        // for it; a heap buffer reports 0 here and is counted by getOnHeapMemoryUsed instead.
        return this.buffer.isDirect() ? DirectBufferAllocator.getAllocatedMemory(this.buffer) : 0L;
    }

    @Override
    protected long getOnHeapMemoryUsed() {
        // A fixed 32 bytes is always counted, and a heap buffer adds 8 plus its capacity. A heap
        // chunk of 100 rows (300 bytes) reports 8 + 24 + 8 + 300 = 340, while a direct one reports
        // 32.
        long footprint = 8L;
        footprint += 24L;
        if (!this.buffer.isDirect()) {
            footprint += 8L + this.buffer.capacity();
        }
        return footprint;
    }

    @Override
    protected boolean inRange(final int value) {
        // Values outside 0 to 16777215 cannot be stored, so no row can equal them; every search
        // uses this test to drop such targets before scanning.
        return value >= 0 && value <= this.getBoundary();
    }

    /**
     * Scans chunk rows 0 to chunkLimit - 1 in order and sets chunkBase + chunkRow in result for
     * each visible row whose value equals the target. The version column is indexed by chunk row,
     * while the value is read at the position localRow gives for mapping.
     */
    @Override
    public void findRowsEqualTo(final Object value,
                                final long epoch,
                                final IChunkLong version,
                                final int chunkBase,
                                final int chunkLimit,
                                final IRowMapping mapping,
                                final int limit,
                                final IBitmap result) {
        // A null target matches nothing, since no row is ever null.
        if (value == null) {
            return;
        }
        // Throws ClassCastException if value is not an Integer.
        final int match = (Integer) value;
        if (!this.inRange(match)) {
            return;
        }
        // Visibility test used below: a row passes when its version is non-negative or when ~epoch
        // is greater than it. With epoch 5, ~epoch is -6, so a version of -7 passes while -6 and
        // -3 are skipped.
        final long negEpoch = ~epoch;
        // A limit of 0 means no cap on the number of rows added.
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
                // Check the version
                final long rowVersion = version.readLong(chunkRow);
                if (!(rowVersion >= 0L || negEpoch > rowVersion)) {
                    continue;
                }
                final int localRow = localRow(chunkRow, mapping);
                if (this.equals(localRow, match)) {
                    result.set(chunkBase + chunkRow);
                }
            }
        } else {
            // The counter starts at the bits already in result, so earlier chunks count toward
            // limit: with limit 10 and 8 bits already set, at most 2 more rows are added. A match
            // is set before the check, so a result already holding 10 bits still gains one row
            // before the loop stops.
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
                // Check the version
                final long rowVersion = version.readLong(chunkRow);
                if (!(rowVersion >= 0L || negEpoch > rowVersion)) {
                    continue;
                }
                final int localRow = localRow(chunkRow, mapping);
                if (this.equals(localRow, match)) {
                    result.set(chunkBase + chunkRow);
                    if (++resultSize >= limit) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same scan without any version test, so every row below chunkLimit is a candidate.
     */
    @Override
    public void findRowsEqualTo(final Object value,
                                final int chunkBase,
                                final int chunkLimit,
                                final IRowMapping mapping,
                                final int limit,
                                final IBitmap result) {
        if (value == null) {
            return;
        }
        final int match = (Integer) value;
        if (!this.inRange(match)) {
            return;
        }
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
                final int localRow = localRow(chunkRow, mapping);
                if (this.equals(localRow, match)) {
                    result.set(chunkBase + chunkRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
                final int localRow = localRow(chunkRow, mapping);
                if (this.equals(localRow, match)) {
                    result.set(chunkBase + chunkRow);
                    if (++resultSize >= limit) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Visits only the global rows the filter yields and stops at the first one that lies beyond
     * this chunk's physical size for mapping.
     */
    @Override
    public void findRowsEqualTo(final Object value,
                                final IIntIterator filter,
                                final int chunkBase,
                                final IRowMapping mapping,
                                final int limit,
                                final IBitmap result) {
        if (value == null) {
            return;
        }
        final int match = (Integer) value;
        if (!this.inRange(match)) {
            return;
        }
        // The bound comes from the physical size for mapping, because the filter variants take no
        // chunkLimit.
        final int capacity = this.getPhysicalSize(mapping);
        if (limit == 0) {
            while (filter.hasNext()) {
                // peek reads the next row without consuming it, so a row past this chunk ends the
                // loop and stays unconsumed in the iterator. Rows must come in ascending order,
                // since the first out-of-chunk row ends the scan.
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    break;
                }
                final int localRow = localRow(chunkRow, mapping);
                // next returns the row just peeked and advances the iterator; that global row is
                // used directly as the result bit.
                final int globalRow = filter.next();
                if (this.equals(localRow, match)) {
                    result.set(globalRow);
                }
            }
        } else {
            // Same limit rule as the scans above: bits already in result count toward limit.
            int resultSize = result.cardinality();
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    break;
                }
                final int localRow = localRow(chunkRow, mapping);
                final int globalRow = filter.next();
                if (this.equals(localRow, match)) {
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Set form of the versioned scan, with the same visibility test and limit rule; each row's
     * decoded value is looked up in a hash set of the wanted values.
     */
    @Override
    public void findRowsInSet(final Set<Object> values,
                              final long epoch,
                              final IChunkLong version,
                              final int chunkBase,
                              final int chunkLimit,
                              final IRowMapping mapping,
                              final int limit,
                              final IBitmap result) {
        // Builds a primitive int set of the targets and drops nulls and out-of-range values; a
        // non-Integer element throws ClassCastException. Presizing to values.size() means the set
        // need not grow as it fills.
        final TIntHashSet match = new TIntHashSet(values.size());
        for (Object value : values) {
            if (value != null) {
                final int val = (Integer) value;
                if (this.inRange(val)) {
                    match.add(val);
                }
            }
        }
        // If every target was null or out of range, no row can match, so the scan is skipped and
        // result is left untouched.
        if (match.isEmpty()) {
            return;
        }
        final long negEpoch = ~epoch;
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
                // Check the version
                final long rowVersion = version.readLong(chunkRow);
                if (!(rowVersion >= 0L || negEpoch > rowVersion)) {
                    continue;
                }
                final int localRow = localRow(chunkRow, mapping);
                // Each row is decoded once with readInt and checked against the set with a single
                // hash lookup.
                if (match.contains(this.readInt(localRow))) {
                    result.set(chunkBase + chunkRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
                // Check the version
                final long rowVersion = version.readLong(chunkRow);
                if (!(rowVersion >= 0L || negEpoch > rowVersion)) {
                    continue;
                }
                final int localRow = localRow(chunkRow, mapping);
                if (match.contains(this.readInt(localRow))) {
                    result.set(chunkBase + chunkRow);
                    if (++resultSize >= limit) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Set form without a version test: every row below chunkLimit is a candidate.
     */
    @Override
    public void findRowsInSet(final Set<Object> values,
                              final int chunkBase,
                              final int chunkLimit,
                              final IRowMapping mapping,
                              final int limit,
                              final IBitmap result) {
        final TIntHashSet match = new TIntHashSet(values.size());
        for (final Object value : values) {
            if (value != null) {
                final int val = (Integer) value;
                if (this.inRange(val)) {
                    match.add(val);
                }
            }
        }
        if (match.isEmpty()) {
            return;
        }
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
                final int localRow = localRow(chunkRow, mapping);
                if (match.contains(this.readInt(localRow))) {
                    result.set(chunkBase + chunkRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
                final int localRow = localRow(chunkRow, mapping);
                if (match.contains(this.readInt(localRow))) {
                    result.set(chunkBase + chunkRow);
                    if (++resultSize >= limit) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Set form over a filter iterator, with the same peek-then-next handling and the same stop at
     * the chunk's physical size.
     */
    @Override
    public void findRowsInSet(final Set<Object> values,
                              final IIntIterator filter,
                              final int chunkBase,
                              final IRowMapping mapping,
                              final int limit,
                              final IBitmap result) {
        final TIntHashSet match = new TIntHashSet(values.size());
        for (final Object value : values) {
            if (value != null) {
                final int val = (Integer) value;
                if (this.inRange(val)) {
                    match.add(val);
                }
            }
        }
        if (match.isEmpty()) {
            return;
        }
        final int capacity = this.getPhysicalSize(mapping);
        if (limit == 0) {
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    break;
                }
                final int localRow = localRow(chunkRow, mapping);
                final int globalRow = filter.next();
                if (match.contains(this.readInt(localRow))) {
                    result.set(globalRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    break;
                }
                final int localRow = localRow(chunkRow, mapping);
                final int globalRow = filter.next();
                if (match.contains(this.readInt(localRow))) {
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Like the versioned equality scan, but stricter: only rows whose version is non-negative are
     * candidates, with no epoch comparison.
     */
    @Override
    public void findRowsInTransactionEqualTo(final Object value,
                                             final IChunkLong version,
                                             final int chunkBase,
                                             final int chunkLimit,
                                             final IRowMapping mapping,
                                             final int limit,
                                             final IBitmap result) {
        if (value == null) {
            return;
        }
        final int match = (Integer) value;
        if (!this.inRange(match)) {
            return;
        }
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
                // Check the version
                if (!(version.readLong(chunkRow) >= 0L)) {
                    continue;
                }
                final int localRow = localRow(chunkRow, mapping);
                if (this.equals(localRow, match)) {
                    result.set(chunkBase + chunkRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
                // Check the version
                if (!(version.readLong(chunkRow) >= 0L)) {
                    continue;
                }
                final int localRow = localRow(chunkRow, mapping);
                if (this.equals(localRow, match)) {
                    result.set(chunkBase + chunkRow);
                    if (++resultSize >= limit) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Adds a deletions bitmap indexed by global row: a row is a candidate only when its version is
     * non-negative and its global number is not set in deletions.
     */
    @Override
    public void findRowsInTransactionEqualTo(final Object value,
                                             final IChunkLong version,
                                             final IBitmap deletions,
                                             final int chunkBase,
                                             final int chunkLimit,
                                             final IRowMapping mapping,
                                             final int limit,
                                             final IBitmap result) {
        if (value == null) {
            return;
        }
        final int match = (Integer) value;
        if (!this.inRange(match)) {
            return;
        }
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
                // The global row is computed first because both deletions and result are keyed by
                // it, while version is keyed by chunk row.
                final int globalRow = chunkBase + chunkRow;
                // Check the version and the deletions
                if (!(version.readLong(chunkRow) >= 0L && !deletions.get(globalRow))) {
                    continue;
                }
                final int localRow = localRow(chunkRow, mapping);
                if (this.equals(localRow, match)) {
                    result.set(globalRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
                final int globalRow = chunkBase + chunkRow;
                // Check the version and the deletions
                if (!(version.readLong(chunkRow) >= 0L && !deletions.get(globalRow))) {
                    continue;
                }
                final int localRow = localRow(chunkRow, mapping);
                if (this.equals(localRow, match)) {
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Filter form of the transaction search: there is no version column here, only the deletions
     * bitmap.
     */
    @Override
    public void findRowsInTransactionEqualTo(final Object value,
                                             final IIntIterator filter,
                                             final IBitmap deletions,
                                             final int chunkBase,
                                             final IRowMapping mapping,
                                             final int limit,
                                             final IBitmap result) {
        if (value == null) {
            return;
        }
        final int match = (Integer) value;
        if (!this.inRange(match)) {
            return;
        }
        final int capacity = this.getPhysicalSize(mapping);
        if (limit == 0) {
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    break;
                }
                final int localRow = localRow(chunkRow, mapping);
                final int globalRow = filter.next();
                // && short-circuits, so deleted rows are rejected without reading their value.
                if (!deletions.get(globalRow) && this.equals(localRow, match)) {
                    result.set(globalRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    break;
                }
                final int localRow = localRow(chunkRow, mapping);
                final int globalRow = filter.next();
                if (!deletions.get(globalRow) && this.equals(localRow, match)) {
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Set form of the transaction scan: only rows with a non-negative version are candidates, and
     * their values are looked up in the hash set.
     */
    @Override
    public void findRowsInTransactionInSet(final Set<Object> values,
                                           final IChunkLong version,
                                           final int chunkBase,
                                           final int chunkLimit,
                                           final IRowMapping mapping,
                                           final int limit,
                                           final IBitmap result) {
        final TIntHashSet match = new TIntHashSet(values.size());
        for (final Object value : values) {
            if (value != null) {
                final int val = (Integer) value;
                if (this.inRange(val)) {
                    match.add(val);
                }
            }
        }
        if (match.isEmpty()) {
            return;
        }
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
                // Check the version
                if (!(version.readLong(chunkRow) >= 0L)) {
                    continue;
                }
                final int localRow = localRow(chunkRow, mapping);
                if (match.contains(this.readInt(localRow))) {
                    result.set(chunkBase + chunkRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
                // Check the version
                if (!(version.readLong(chunkRow) >= 0L)) {
                    continue;
                }
                final int localRow = localRow(chunkRow, mapping);
                if (match.contains(this.readInt(localRow))) {
                    result.set(chunkBase + chunkRow);
                    if (++resultSize >= limit) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Set form that applies both the non-negative version test and the deletions bitmap before
     * looking values up.
     */
    @Override
    public void findRowsInTransactionInSet(final Set<Object> values,
                                           final IChunkLong version,
                                           final IBitmap deletions,
                                           final int chunkBase,
                                           final int chunkLimit,
                                           final IRowMapping mapping,
                                           final int limit,
                                           final IBitmap result) {
        final TIntHashSet match = new TIntHashSet(values.size());
        for (final Object value : values) {
            if (value != null) {
                final int val = (Integer) value;
                if (this.inRange(val)) {
                    match.add(val);
                }
            }
        }
        if (match.isEmpty()) {
            return;
        }
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
                final int globalRow = chunkBase + chunkRow;
                // Check the version and the deletions
                if (!(version.readLong(chunkRow) >= 0L && !deletions.get(globalRow))) {
                    continue;
                }
                final int localRow = localRow(chunkRow, mapping);
                if (match.contains(this.readInt(localRow))) {
                    result.set(globalRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
                final int globalRow = chunkBase + chunkRow;
                // Check the version and the deletions
                if (!(version.readLong(chunkRow) >= 0L && !deletions.get(globalRow))) {
                    continue;
                }
                final int localRow = localRow(chunkRow, mapping);
                if (match.contains(this.readInt(localRow))) {
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Set form over a filter with deletions; a row past the chunk's physical size ends the scan
     * and stays unconsumed in the iterator.
     */
    @Override
    public void findRowsInTransactionInSet(final Set<Object> values,
                                           final IIntIterator filter,
                                           final IBitmap deletions,
                                           final int chunkBase,
                                           final IRowMapping mapping,
                                           final int limit,
                                           final IBitmap result) {
        final TIntHashSet match = new TIntHashSet(values.size());
        for (final Object value : values) {
            if (value != null) {
                final int val = (Integer) value;
                if (this.inRange(val)) {
                    match.add(val);
                }
            }
        }
        if (match.isEmpty()) {
            return;
        }
        final int capacity = this.getPhysicalSize(mapping);
        if (limit == 0) {
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    break;
                }
                final int localRow = localRow(chunkRow, mapping);
                final int globalRow = filter.next();
                // Deleted rows are rejected before readInt is called on them.
                if (!deletions.get(globalRow) && match.contains(this.readInt(localRow))) {
                    result.set(globalRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    break;
                }
                final int localRow = localRow(chunkRow, mapping);
                final int globalRow = filter.next();
                if (!deletions.get(globalRow) && match.contains(this.readInt(localRow))) {
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds a factory that keeps the default creator's allocator, transient flag and allocation
     * settings, but makes positive-integer chunks of this chunk's order. Chunks it creates
     * therefore hold the same 24-bit value range.
     */
    @Override
    public IChunkFactory<Integer> getChunkCreatorForSparse(IChunkFactory<Integer> defaultChunkCreator) {
        return new ChunkFactory<>(defaultChunkCreator.getChunkAllocator(),
                defaultChunkCreator.isTransient(),
                defaultChunkCreator.getAllocationSettings(),
                (allocator, settings, size) -> allocator.allocateChunkPositiveInteger(size, this.getOrder()));
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Serialization is delegated to Buffers; readExternal reads the bytes back with the
        // matching byte reader.
        Buffers.writeExternal(this.buffer, out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Replaces the buffer wholesale. Under Externalizable this runs on an instance made by the
        // no-arg constructor, and the new buffer's capacity sets capacity().
        this.buffer = Buffers.readExternalByte(in);
    }
}
