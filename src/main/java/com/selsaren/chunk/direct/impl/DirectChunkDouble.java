/*
 * Keeps one column of doubles in a block of native memory, 8 bytes per row, read and written
 * through UNSAFE at address plus row times 8. The typed writers widen int, long and float to
 * double, and fill, addDouble and transfer all go through the same readDouble/writeDouble pair.
 * The findRows* scans walk chunk rows, either 0..chunkLimit or the ids from a filter iterator.
 * They keep rows that pass a version/epoch or transaction test and a deletions bitmap, map each
 * chunk row through the IRowMapping, and set matching global row ids in the result bitmap,
 * stopping early when a nonzero limit is reached. For serialization the chunk is swapped for a
 * nested Externalizable that writes the row count and the values, and on read rebuilds a new
 * native chunk.
 */
package com.selsaren.chunk.direct.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.store.IChunkFactory;

import gnu.trove.set.hash.TDoubleHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

/**
 * Fixed-width double column over native memory; no row is ever null and the chunk never reports
 * itself dead, so each search only needs value comparisons plus the caller's version and deletion
 * tests.
 */
public class DirectChunkDouble extends ADirectChunk<Double> implements IChunkDouble, Serializable {

    private static final long serialVersionUID = -8491694791436131862L;

    /**
     * Base-two log of the bytes per element (1 << 3 = 8). computeSize, capacity and every byte
     * offset shift by it, so all four stay consistent only if it matches the width UNSAFE reads
     * and writes.
     */
    protected static final int ELEMENT_SIZE_ORDER = 3;

    /**
     * Single constructor for a direct chunk that specifies the chunk size as the number of rows.
     *
     * @param chunkSize the size of the chunk as number of rows
     * @param allocator the allocator instance to use
     */
    public DirectChunkDouble(final int chunkSize, final INativeMemoryAllocator allocator) {
        // The superclass receives a byte count, not a row count; computeSize converts it first and
        // throws before any allocation happens when the row count is out of range.
        super(computeSize(chunkSize), allocator);
    }

    /**
     * @param chunkSize the size of the chunk as a number of rows
     * @return the size of the chunk in bytes
     */
    public static int computeSize(final int chunkSize) {
        // Each double takes 8 bytes (1 << 3). For example, 1024 rows << 3 gives 8192 bytes. A row
        // count of 2^28 or more overflows, and the check below rejects it; zero or negative row
        // counts are rejected too.
        final int chunkSizeInBytes = chunkSize << ELEMENT_SIZE_ORDER;
        if (chunkSize <= 0 || chunkSize > (Integer.MAX_VALUE >> ELEMENT_SIZE_ORDER)) {
            throw new IllegalArgumentException("Overflow: the input chunkSize should be smaller than "
                    + "MAX_INT / 8"
                    + ". Got "
                    + chunkSize
                    + ".");
        }
        return chunkSizeInBytes;
    }

    @Override
    public int capacity() {
        // Turns the byte size back into rows, e.g. 8192 bytes >>> 3 gives 1024 rows; computeSize
        // only produces multiples of 8, so nothing is lost to rounding.
        return this.size >>> ELEMENT_SIZE_ORDER;
    }

    @Override
    public boolean isDead() {
        // Constant false: this chunk type has no dead state of its own.
        return false;
    }

    @Override
    public boolean isNull(final int position) {
        // Every position is reported non-null, so a stored 0.0 or NaN is an ordinary value to the
        // searches, not a missing one.
        return false;
    }

    @Override
    public double readDouble(final int position) {
        assert 0 <= position && position < capacity();
        // The row index is widened to long before shifting, so the byte offset is added to the
        // native address in long arithmetic; row 5 is read at address + 40. The assert only runs
        // with assertions enabled, so an out-of-range position otherwise reads outside the block
        // unchecked.
        return UNSAFE.getDouble(
                this.address + ((long) position << ELEMENT_SIZE_ORDER));
    }

    @Override
    public Double read(final int position) {
        return readDouble(position);
    }

    @Override
    public void write(final int position, final Object value) {
        // A null value throws NullPointerException on unboxing, and a boxed type other than Double
        // throws ClassCastException, even an Integer or Long that writeInt or writeLong would
        // accept.
        writeDouble(position, ((Double) value).doubleValue());
    }

    @Override
    public void writeInt(final int position, final int value) {
        writeDouble(position, value);
    }

    @Override
    public void writeLong(final int position, final long value) {
        // Widening long to double rounds once the value needs more than 53 bits, e.g. 2^53 + 1 is
        // stored as 2^53.
        writeDouble(position, value);
    }

    @Override
    public void writeFloat(final int position, final float value) {
        // Float to double widening is exact, so the stored value equals the float that was passed.
        writeDouble(position, value);
    }

    @Override
    public void writeDouble(final int position, final double value) {
        assert 0 <= position && position < capacity();
        UNSAFE.putDouble(
                this.address + ((long) position << ELEMENT_SIZE_ORDER), value);
    }

    @Override
    public void addDouble(final int position, final double addedValue) {
        // The sum comes from two separate calls, a read of the current value followed by a write
        // of the total, e.g. 1.5 plus 2.0 stores 3.5.
        writeDouble(position, readDouble(position) + addedValue);
    }

    @Override
    public void transfer(final IWritableTable destination, final int destinationColumn, final int[] rowsMapping, final int numRows) {
        // rowsMapping holds interleaved (source, destination) pairs, so j advances by two per row
        // and the array must hold at least 2 * numRows entries; [3, 0, 7, 1] with numRows 2 copies
        // row 3 to destination row 0 and row 7 to destination row 1.
        int j = 0;
        for (int i = 0; i < numRows; i++) {
            final int from = rowsMapping[j++];
            final int to = rowsMapping[j++];
            destination.writeDouble(to, destinationColumn, readDouble(from));
        }
    }

    @Override
    public void fill(final double value) {
        // Only 0.0 and -0.0 (which compares equal to 0.) go through initialize, which takes one
        // byte value: casting gives (byte) 0, and an all-zero byte pattern reads back as 0.0. Any
        // other value, including -1.0, is written element by element.
        if (value == 0.) {
            initialize((byte) value);
        } else {
            final int capacity = capacity();
            for (int i = 0; i < capacity; ++i) {
                writeDouble(i, value);
            }
        }
    }

    @Override
    public boolean equals(final int position, final double value) {
        // Uses primitive ==, so a NaN never matches, not even a stored NaN, and 0.0 matches -0.0.
        return value == readDouble(position);
    }

    @Override
    public void findRowsEqualTo(
            final Object value,
            final long epoch,
            final IChunkLong version,
            final int chunkBase,
            final int chunkLimit,
            final IRowMapping mapping,
            final int limit,
            final IBitmap result) {
        if (value == null) {
            // NULL as a match criteria: abort
            return;
        }

        // The Object is cast to Double before unboxing, so a criterion boxed as any other numeric
        // type throws ClassCastException instead of being converted.
        final double match = (Double) value;
        int chunkRow = 0;

        if (!inRange(match)) {
            // range check failed: no match
            return;
        }

        // Rows with a nonnegative version always pass. A negative version passes only when it is
        // below ~epoch, which means its complement is greater than epoch: with epoch 5, ~epoch is
        // -6, so version -7 (complement 6) passes while -6 (complement 5) and -5 do not.
        final long negEpoch = ~epoch;

        // A limit of 0 means no cap: every matching row is set and cardinality is never read.
        if (limit == 0) {
            for (; chunkRow < chunkLimit; ++chunkRow) {
                final long rowVersion = version.readLong(chunkRow);

                // Each chunk row's own version is read by chunk row, while the value is read at
                // the mapped local row, so the version column and the mapping must be indexed the
                // same way the caller built them.
                if (rowVersion >= 0 || negEpoch > rowVersion) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (equals(localRow, match)) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            // The count starts from the bits the result already holds, so matches set by earlier
            // chunks count toward the limit; with limit 10 and 8 bits already set, the scan
            // returns right after the second new match here.
            int resultSize = result.cardinality();

            for (; chunkRow < chunkLimit; ++chunkRow) {
                final long rowVersion = version.readLong(chunkRow);

                if (rowVersion >= 0 || negEpoch > rowVersion) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (equals(localRow, match)) {
                        result.set(chunkBase + chunkRow);
                        // The limit is checked only right after a match, so the scan returns as
                        // soon as the count reaches it; rows past that point are never read.
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void findRowsEqualTo(
            final Object value,
            final int chunkBase,
            final int chunkLimit,
            final IRowMapping mapping,
            final int limit,
            final IBitmap result) {
        if (value == null) {
            // NULL as a match criteria: abort
            return;
        }

        final double match = (Double) value;
        int chunkRow = 0;

        if (!inRange(match)) {
            // range check failed: no match
            return;
        }

        // This overload has no version column, so every row below chunkLimit is a candidate; it
        // differs from the epoch overload only in skipping that test.
        if (limit == 0) {
            for (; chunkRow < chunkLimit; ++chunkRow) {
                final int localRow = localRow(chunkRow, mapping);

                if (equals(localRow, match)) {
                    result.set(chunkBase + chunkRow);
                }
            }
        } else {
            int resultSize = result.cardinality();

            for (; chunkRow < chunkLimit; ++chunkRow) {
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
    public void findRowsEqualTo(
            final Object value,
            final IIntIterator filter,
            final int chunkBase,
            final IRowMapping mapping,
            final int limit,
            final IBitmap result) {
        if (value == null) {
            // NULL as a match criteria: abort
            return;
        }

        final double match = (Double) value;

        if (!inRange(match)) {
            // range check failed: no match
            return;
        }

        // Filter ids are global, so each one is rebased by chunkBase and compared against the
        // physical size the mapping reports, which bounds which rows belong to this chunk.
        final int capacity = getPhysicalSize(mapping);
        int chunkRow;

        if (limit != 0) {
            int resultSize = result.cardinality();

            // peek looks at the next id without consuming it, so the first id at or beyond
            // capacity is left in the iterator for the next chunk. With chunkBase 1024 and
            // capacity 1024, id 1030 is chunk row 6, and id 2050 (chunk row 1026) ends the loop
            // unconsumed.
            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                final int localRow = localRow(chunkRow, mapping);
                // next is called only after the bound check has passed, so it consumes the same id
                // that peek returned and that id becomes the bit set on a match.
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
    public void findRowsInSet(
            final Set<Object> values,
            final long epoch,
            final IChunkLong version,
            final int chunkBase,
            final int chunkLimit,
            final IRowMapping mapping,
            final int limit,
            final IBitmap result) {
        // Builds a primitive set of the accepted values once, sized to the input, so each row
        // costs one hash lookup instead of a pass over the boxed Set.
        final TDoubleHashSet match = new TDoubleHashSet(values.size());

        //TODO Do we really need that rangeCheck ?
        for (Object value : values) {
            if (value != null) {
                // Casting an Object to double unboxes it as a Double, so an Integer or Long in the
                // set throws ClassCastException; null entries are skipped just above.
                double val = (double) value;

                if (inRange(val)) {
                    match.add(val);
                }
            }
        }

        if (match.isEmpty()) {
            // there is no number that fulfills the criteria: abort
            return;
        }

        int chunkRow = 0;
        final long negEpoch = ~epoch;

        if (limit == 0) {
            for (; chunkRow < chunkLimit; ++chunkRow) {
                final long rowVersion = version.readLong(chunkRow);

                if (rowVersion >= 0 || negEpoch > rowVersion) {
                    final int localRow = localRow(chunkRow, mapping);

                    // Membership is tested on the raw double read at the mapped row, one read per
                    // candidate row that passed the version test.
                    if (match.contains(readDouble(localRow))) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();

            for (; chunkRow < chunkLimit; ++chunkRow) {
                final long rowVersion = version.readLong(chunkRow);

                if (rowVersion >= 0 || negEpoch > rowVersion) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (match.contains(readDouble(localRow))) {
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
    public void findRowsInSet(
            final Set<Object> values,
            final int chunkBase,
            final int chunkLimit,
            final IRowMapping mapping,
            final int limit,
            final IBitmap result) {
        final TDoubleHashSet match = new TDoubleHashSet(values.size());

        //TODO Do we really need that rangeCheck ?
        for (Object value : values) {
            if (value != null) {
                double val = (double) value;

                if (inRange(val)) {
                    match.add(val);
                }
            }
        }

        if (match.isEmpty()) {
            // there is no number that fulfills the criteria: abort
            return;
        }

        int chunkRow = 0;

        if (limit == 0) {
            for (; chunkRow < chunkLimit; ++chunkRow) {
                final int localRow = localRow(chunkRow, mapping);

                if (match.contains(readDouble(localRow))) {
                    result.set(chunkBase + chunkRow);
                }
            }
        } else {
            int resultSize = result.cardinality();

            for (; chunkRow < chunkLimit; ++chunkRow) {
                final int localRow = localRow(chunkRow, mapping);

                if (match.contains(readDouble(localRow))) {
                    result.set(chunkBase + chunkRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInSet(
            final Set<Object> values,
            final IIntIterator filter,
            final int chunkBase,
            final IRowMapping mapping,
            final int limit,
            final IBitmap result) {
        final TDoubleHashSet match = new TDoubleHashSet(values.size());

        //TODO Do we really need that rangeCheck ?
        for (Object value : values) {
            if (value != null) {
                double val = (double) value;

                if (inRange(val)) {
                    match.add(val);
                }
            }
        }

        if (match.isEmpty()) {
            // there is no number that fulfills the criteria: abort
            return;
        }

        final int capacity = getPhysicalSize(mapping);
        int chunkRow;

        if (limit != 0) {
            int resultSize = result.cardinality();

            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                final int localRow = localRow(chunkRow, mapping);
                final int globalRow = filter.next();

                if (match.contains(readDouble(localRow))) {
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

                if (match.contains(readDouble(localRow))) {
                    result.set(globalRow);
                }
            }
        }
    }

    @Override
    public void findRowsInTransactionEqualTo(
            final Object value,
            final IChunkLong version,
            final int chunkBase,
            final int chunkLimit,
            final IRowMapping mapping,
            final int limit,
            final IBitmap result) {
        if (value == null) {
            // NULL as a match criteria: abort
            return;
        }

        final double match = (Double) value;

        if (!inRange(match)) {
            // range check failed: no match
            return;
        }

        int chunkRow = 0;

        if (limit == 0) {
            for (; chunkRow < chunkLimit; ++chunkRow) {
                // The transaction variants keep only rows whose version is nonnegative; there is
                // no epoch here, so any negative version excludes the row.
                if (version.readLong(chunkRow) >= 0) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (equals(localRow, match)) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();

            for (; chunkRow < chunkLimit; ++chunkRow) {
                if (version.readLong(chunkRow) >= 0) {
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
    public void findRowsInTransactionEqualTo(
            final Object value,
            final IChunkLong version,
            final IBitmap deletions,
            final int chunkBase,
            final int chunkLimit,
            final IRowMapping mapping,
            final int limit,
            final IBitmap result) {
        if (value == null) {
            // NULL as a match criteria: abort
            return;
        }

        final double match = (Double) value;

        if (!inRange(match)) {
            // range check failed: no match
            return;
        }

        int chunkRow = 0;

        if (limit == 0) {
            for (; chunkRow < chunkLimit; ++chunkRow) {
                final int globalRow = chunkBase + chunkRow;

                // The deletions bitmap is indexed by global row (chunkBase + chunkRow), not by
                // chunk row, and it is consulted only for rows whose version already passed.
                if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (equals(localRow, match)) {
                        result.set(globalRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();

            for (; chunkRow < chunkLimit; ++chunkRow) {
                final int globalRow = chunkBase + chunkRow;

                if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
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
    public void findRowsInTransactionEqualTo(
            final Object value,
            final IIntIterator filter,
            final IBitmap deletions,
            final int chunkBase,
            final IRowMapping mapping,
            final int limit,
            final IBitmap result) {
        if (value == null) {
            // NULL as a match criteria: abort
            return;
        }

        final double match = (Double) value;

        if (!inRange(match)) {
            // range check failed: no match
            return;
        }

        final int capacity = getPhysicalSize(mapping);
        int chunkRow;

        if (limit != 0) {
            int resultSize = result.cardinality();

            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                final int localRow = localRow(chunkRow, mapping);
                final int globalRow = filter.next();

                // With a filter there is no version column; a row is kept only when its global id
                // is absent from deletions and the value matches, and the deletion test runs first
                // so deleted rows are never read.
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
    public void findRowsInTransactionInSet(
            final Set<Object> values,
            final IChunkLong version,
            final int chunkBase,
            final int chunkLimit,
            final IRowMapping mapping,
            final int limit,
            final IBitmap result) {
        final TDoubleHashSet match = new TDoubleHashSet(values.size());

        //TODO Do we really need that rangeCheck ?
        for (Object value : values) {
            if (value != null) {
                double val = (double) value;

                if (inRange(val)) {
                    match.add(val);
                }
            }
        }

        if (match.isEmpty()) {
            // there is no number that fulfills the criteria: abort
            return;
        }

        int chunkRow = 0;

        if (limit == 0) {
            for (; chunkRow < chunkLimit; ++chunkRow) {
                if (version.readLong(chunkRow) >= 0) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (match.contains(readDouble(localRow))) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();

            for (; chunkRow < chunkLimit; ++chunkRow) {
                if (version.readLong(chunkRow) >= 0) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (match.contains(readDouble(localRow))) {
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
    public void findRowsInTransactionInSet(
            final Set<Object> values,
            final IChunkLong version,
            final IBitmap deletions,
            final int chunkBase,
            final int chunkLimit,
            final IRowMapping mapping,
            final int limit,
            final IBitmap result) {
        final TDoubleHashSet match = new TDoubleHashSet(values.size());

        //TODO Do we really need that rangeCheck ?
        for (Object value : values) {
            if (value != null) {
                double val = (double) value;

                if (inRange(val)) {
                    match.add(val);
                }
            }
        }

        if (match.isEmpty()) {
            // there is no number that fulfills the criteria: abort
            return;
        }

        int chunkRow = 0;

        if (limit == 0) {
            for (; chunkRow < chunkLimit; ++chunkRow) {
                final int globalRow = chunkBase + chunkRow;

                if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (match.contains(readDouble(localRow))) {
                        result.set(globalRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();

            for (; chunkRow < chunkLimit; ++chunkRow) {
                final int globalRow = chunkBase + chunkRow;

                if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
                    final int localRow = localRow(chunkRow, mapping);

                    if (match.contains(readDouble(localRow))) {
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
    public void findRowsInTransactionInSet(
            final Set<Object> values,
            final IIntIterator filter,
            final IBitmap deletions,
            final int chunkBase,
            final IRowMapping mapping,
            final int limit,
            final IBitmap result) {
        final TDoubleHashSet match = new TDoubleHashSet(values.size());

        //TODO Do we really need that rangeCheck ?
        for (Object value : values) {
            if (value != null) {
                double val = (double) value;

                if (inRange(val)) {
                    match.add(val);
                }
            }
        }

        if (match.isEmpty()) {
            // there is no number that fulfills the criteria: abort
            return;
        }

        final int capacity = getPhysicalSize(mapping);
        int chunkRow;

        if (limit != 0) {
            int resultSize = result.cardinality();

            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                final int localRow = localRow(chunkRow, mapping);
                final int globalRow = filter.next();

                if (!deletions.get(globalRow) && match.contains(readDouble(localRow))) {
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

                if (!deletions.get(globalRow) && match.contains(readDouble(localRow))) {
                    result.set(globalRow);
                }
            }
        }
    }

    @Override
    public IChunk<Double> compress(
            final IRowMapping mapping,
            final int[] arrayMapping,
            final int newChunkSize,
            final IChunkFactory<Double> defaultChunkCreator) {
        // Delegates entirely to ChunkCompressionUtil, passing this chunk, both mappings, the
        // target size and the fallback factory; nothing in this class changes.
        return ChunkCompressionUtil.compressChunkDouble(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
    }

    /**
     * Replaces serialized DirectChunkDouble with a Externalizable Serializer.
     */
    Object writeReplace() throws ObjectStreamException {
        // Java serialization calls this before writing, so the stream carries a Serializer holding
        // the values instead of this object and its native address.
        return new Serializer(this);
    }

    /**
     * Serialized form of the chunk: the capacity as an int followed by that many doubles.
     * readResolve then swaps the Serializer back for the rebuilt chunk.
     */
    private static class Serializer implements Externalizable {
        DirectChunkDouble chunk;

        /**
         * Externalizable needs a public no-argument constructor; deserialization builds the object
         * through it and then fills chunk in readExternal.
         */
        public Serializer() {
        }

        Serializer(final DirectChunkDouble chunk) {
            this.chunk = chunk;
        }

        /**
         * Returns the chunk built in readExternal, so code reading the stream gets a
         * DirectChunkDouble, not a Serializer.
         */
        Object readResolve() throws ObjectStreamException {
            return this.chunk;
        }

        @Override
        public void writeExternal(final ObjectOutput out) throws IOException {
            final DirectChunkDouble chunk = this.chunk;
            final int length = chunk.capacity();
            // The count comes first so readExternal knows how many doubles follow; a 2-row chunk
            // writes 4 bytes for the count and then 16 bytes of values.
            out.writeInt(length);
            for (int i = 0; i < length; i++) {
                out.writeDouble(chunk.readDouble(i));
            }
        }

        @Override
        public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
            final int length = in.readInt();
            // The rebuilt chunk gets fresh native memory from the shared allocator, not the
            // original address; a count of 0 or less makes computeSize throw
            // IllegalArgumentException.
            final DirectChunkDouble chunk = new DirectChunkDouble(
                    length,
                    Chunks.allocator().getNativeMemoryAllocator()
            );
            // Values are written back in the order writeExternal emitted them, rows 0 through
            // length - 1, so the two loops must stay in step.
            for (int i = 0; i < length; i++) {
                chunk.writeDouble(i, in.readDouble());
            }
            this.chunk = chunk;
        }
    }
}
