package com.ixdaro.chunk.frequent.impl;

import com.ixdaro.chunk.frequent.IFrequentValueChunk;
import com.ixdaro.util.cells.IReadableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.store.IChunkFactory;

import gnu.trove.set.TFloatSet;
import gnu.trove.set.hash.TFloatHashSet;

import java.util.Set;

/**
 * {@link IChunkFloat} that wraps a {@link IChunk} of values that are different from the most frequent value in the
 * original chunk and a {@link IRowMapping} to know the corresponding row for a position.
 * <p>
 * Writing data with these {@link IChunk} is not allowed.
 */
public class FrequentFloatChunk extends AChunk<Float> implements IFrequentValueChunk<Float>, IChunkFloat {
    /** Virtual capacity of the chunk. */
    protected final int chunkSize;
    /** Chunk containing the explicit values. */
    protected final IChunk<Float> explicitValues;
    /** Mapping between the rows of the original chunk and the rows of {@link #explicitValues}. */
    protected final IRowMapping mapping;
    /** Implicit value */
    protected final float implicitValue;

    /**
     * Constructor.
     *
     * @param chunkSize           Virtual capacity of the chunk
     * @param explicitValuesChunk Chunk containing the explicit values.
     * @param implicitValue       Value to return for rows not present in the mapping.
     * @param mapping             Mapping between the rows of the original chunk and the rows of the explicit values chunk.
     */
    public FrequentFloatChunk(
            int chunkSize,
            final IChunk<Float> explicitValuesChunk,
            final float implicitValue,
            final IRowMapping mapping) {
        this.chunkSize = chunkSize;
        this.explicitValues = explicitValuesChunk;
        this.mapping = mapping;
        this.implicitValue = implicitValue;
    }

    @Override
    public boolean isDead() {
        return false;
    }

    @Override
    public int capacity() {
        return this.chunkSize;
    }

    @Override
    public Runnable destroy() {
        return destroyer(this);
    }

    /**
     * Builds the cleanup action for a frequent chunk by combining the destroyers of its explicit
     * values and its mapping.
     */
    static Runnable destroyer(final FrequentFloatChunk sc) {
        // Both owned children are released, and their cleaners are merged so that the caller runs
        // both.
        final Runnable r1 = sc.explicitValues.destroy();
        final Runnable r2 = sc.mapping.destroy();
        return ActiveCollector.merge(r1, r2);
    }

    @Override
    public Runnable replaceBy(final IChunk<?> replacement) {
        // Replacing a chunk with itself must not destroy its own storage, so nothing is cleaned.
        if (this == replacement) {
            return ActiveCollector.EMPTY_CLEANER;
        } else if (replacement instanceof FrequentFloatChunk) {
            // When the replacement is the same type, only the explicit values are handed over
            // through replaceBy. The old mapping is destroyed outright, since each chunk owns its
            // own mapping.
            final Runnable explicitValuesReplace = this.explicitValues.replaceBy(((FrequentFloatChunk) replacement).explicitValues);
            final Runnable mappingDestroy = this.mapping.destroy();
            return ActiveCollector.merge(explicitValuesReplace, mappingDestroy);
        } else {
            return this.destroy();
        }
    }

    @Override
    public IMemoryStatistic getMemoryStatistic() {
        return new ChunkStatistic.Builder()
                .withName("Chunk")
                // Shallow: this class
                .withMemoryFootPrint(0L, getShallowOnHeap())
                // Explicit values chunk
                .withChild(this.explicitValues.getMemoryStatistic())
                // Mapping
                .withChild(this.mapping.getMemoryStatistic())
                // Attributes
                .withAttribute("chunkId", getChunkId())
                .withAttribute("length", 0)
                // Creator classes
                .withCreatorClasses(this.getClass(), this.explicitValues.getClass())
                .build();
    }

    private long getShallowOnHeap() {
        long footprint = 0;
        // Object header
        footprint += 16;
        // The shallow size is fixed at 24 bytes: a 16-byte header plus 8 bytes.
        footprint += 8;
        return footprint;
    }

    @Override
    protected long getOffHeapMemoryUsed() {
        // Off-heap usage counts only the explicit values chunk; the mapping is not included.
        return this.explicitValues.getMemoryStatistic().getRetainedOffHeap();
    }

    @Override
    protected long getOnHeapMemoryUsed() {
        return this.explicitValues.getMemoryStatistic().getRetainedOnHeap();
    }

    /**
     * Whether or not the actual value matches the implicit value of the chunk. Null values are never considered as the
     * implicit value.
     *
     * @param value Value to check
     * @return Whether or not a non-null value matches the implicit value of the chunk
     */
    private boolean isImplicitValue(final Object value) {
        // The comparison uses float ==, so NaN never matches the implicit value, while 0.0f and
        // -0.0f match each other.
        return value != null && this.implicitValue == (Float) value;
    }

    /**
     * Retrieves an explicit value from the explicit values chunk.
     *
     * @param explicitRow Row associated to that explicit value in the explicit values chunk
     * @return Explicit value
     */
    private float getExplicitValue(final int explicitRow) {
        return this.explicitValues.readFloat(explicitRow);
    }

    /**
     * Checks whether an explicit value at a given row and a value are equal.
     *
     * @param explicitRow Row associated to the explicit value to consider
     * @param value       Value to compare to the explicit value
     * @return Whether or not both values are equal
     */
    private boolean equalsToExplicitValue(final int explicitRow, final float value) {
        return this.explicitValues.readFloat(explicitRow) == value;
    }

    /**
     * Retrieves the associated row in the explicit chunk for a row in the original chunk.
     *
     * @param position Position in the original chunk
     * @return Associated row in the explicit chunk, or <code>-1</code> if the position holds the implicit value
     */
    private int getExplicitRow(final int position) {
        // A missing mapping entry means the row holds the implicit value; -1 is the sentinel, so
        // the mapping must never store -1 as a real explicit row.
        return this.mapping.getOrDefault(position, -1);
    }

    /**
     * Implicit and explicit values are primitive floats, so no row can be null.
     */
    @Override
    public boolean isNull(final int position) {
        // A frequent value chunk does not support null
        return false;
    }

    @Override
    public float readFloat(final int position) {
        final int explicitRow = getExplicitRow(position);
        // A row absent from the mapping reads as the implicit value; only mapped rows touch
        // explicitValues.
        if (explicitRow == -1) {
            return this.implicitValue;
        }
        return getExplicitValue(explicitRow);
    }

    @Override
    public boolean equals(final int position, final float value) {
        return readFloat(position) == value;
    }

    /**
     * Every mutator goes through here, so the chunk is effectively read-only after construction.
     */
    private void throwUnsupportedWriteOperation() {
        throw new UnsupportedOperationException(
                this.getClass().getSimpleName() + " should only exist after compression of a full chunk. It does not support writing.");
    }

    @Override
    public void reset() {
        throwUnsupportedWriteOperation();

    }

    @Override
    public void write(final int position, final Object value) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void writeBoolean(final int position, final boolean value) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void writeInt(final int position, final int value) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void writeLong(final int position, final long value) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void writeDouble(final int position, final double value) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void writeFloat(final int position, final float value) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void addLong(final int position, final long addedValue) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void addInt(final int position, final int addedValue) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void addDouble(final int position, final double addedValue) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void addFloat(final int position, final float addedValue) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void writeFromCell(final int position, final IReadableCell cell) {
        throwUnsupportedWriteOperation();
    }

    // region findRowsEqualTo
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
        // Rows are read directly by chunk position; only a null mapping or the identity mapping is
        // valid here.
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
        // Null never equals the implicit value, so null falls into the explicit branch, where the
        // cast to float unboxes it.
        if (isImplicitValue(value)) {
            findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
        } else {
            findExplicitRows(value, epoch, version, chunkBase, chunkLimit, limit, result);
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
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
        // This overload has no limit path; callers must pass 0.
        assert limit == 0;
        if (isImplicitValue(value)) {
            findImplicitRows(chunkBase, chunkLimit, result);
        } else {
            findExplicitRows(value, chunkBase, chunkLimit, result);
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
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
        if (isImplicitValue(value)) {
            findImplicitRows(chunkBase, filter, limit, result);
        } else {
            findExplicitRows(value, chunkBase, filter, limit, result);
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
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
        if (isImplicitValue(value)) {
            findImplicitRowsInTransaction(version, chunkBase, chunkLimit, limit, result);
        } else {
            findExplicitRowsInTransaction(value, version, chunkBase, chunkLimit, limit, result);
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
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
        if (isImplicitValue(value)) {
            findImplicitRowsInTransaction(version, deletions, chunkBase, chunkLimit, limit, result);
        } else {
            findExplicitRowsInTransaction(value, version, chunkBase, chunkLimit, deletions, limit, result);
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
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
        if (isImplicitValue(value)) {
            findImplicitRows(chunkBase, filter, deletions, limit, result);
        } else {
            findExplicitRows(value, chunkBase, filter, deletions, limit, result);
        }
    }
    // endregion

    // region findRowsInSet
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
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
        final TFloatSet matches = new TFloatHashSet(values.size());
        boolean containsImplicitValue = false;
        for (final Object value : values) {
            // The set is split into two parts: whether it holds the implicit value, and the
            // explicit floats to look up. Nulls are dropped, because this chunk holds no nulls.
            if (isImplicitValue(value)) {
                containsImplicitValue = true;
            } else if (value != null) {
                matches.add((Float) value);
            }
        }
        // An empty match set with no implicit value means no row can match, so result is left
        // untouched.
        if (matches.isEmpty()) {
            if (containsImplicitValue) {
                findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
            }
        } else if (!containsImplicitValue) {
            findExplicitRowsMatchingValues(matches, epoch, version, chunkBase, chunkLimit, limit, result);
        } else {
            // The combined scan sets both implicit and explicit matches in one pass, so the limit
            // applies to their total.
            final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
            findAllRowsMatchingValues(matches, epoch, version, chunkBase, chunkLimit, limitForChunk, result);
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
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
        assert limit == 0;
        final TFloatSet matches = new TFloatHashSet(values.size());
        boolean containsImplicitValue = false;
        for (final Object value : values) {
            if (isImplicitValue(value)) {
                containsImplicitValue = true;
            } else if (value != null) {
                matches.add((Float) value);
            }
        }
        if (matches.isEmpty()) {
            if (containsImplicitValue) {
                findImplicitRows(chunkBase, chunkLimit, result);
            }
        } else if (!containsImplicitValue) {
            findExplicitRowsMatchingValues(matches, chunkBase, chunkLimit, result);
        } else {
            // limit is asserted to be 0 in this overload, so running the two scans in sequence
            // cannot overshoot a limit.
            findImplicitRows(chunkBase, chunkLimit, result);
            findExplicitRowsMatchingValues(matches, chunkBase, chunkLimit, result);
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
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
        final TFloatSet matches = new TFloatHashSet(values.size());
        boolean containsImplicitValue = false;
        for (final Object value : values) {
            if (isImplicitValue(value)) {
                containsImplicitValue = true;
            } else if (value != null) {
                matches.add((Float) value);
            }
        }
        if (matches.isEmpty()) {
            if (containsImplicitValue) {
                findImplicitRows(chunkBase, filter, limit, result);
            }
        } else if (!containsImplicitValue) {
            findExplicitRowsMatchingValues(matches, chunkBase, filter, limit, result);
        } else {
            final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
            findAllRowsMatchingValues(matches, chunkBase, filter, limitForChunk, result);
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
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
        final TFloatSet matches = new TFloatHashSet(values.size());
        boolean containsImplicitValue = false;
        for (final Object value : values) {
            if (isImplicitValue(value)) {
                containsImplicitValue = true;
            } else if (value != null) {
                matches.add((Float) value);
            }
        }
        if (matches.isEmpty()) {
            if (containsImplicitValue) {
                findImplicitRowsInTransaction(version, chunkBase, chunkLimit, limit, result);
            }
        } else if (!containsImplicitValue) {
            findExplicitRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, limit, result);
        } else {
            final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
            findAllRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, limitForChunk, result);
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
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
        final TFloatSet matches = new TFloatHashSet(values.size());
        boolean containsImplicitValue = false;
        for (final Object value : values) {
            if (isImplicitValue(value)) {
                containsImplicitValue = true;
            } else if (value != null) {
                matches.add((Float) value);
            }
        }
        if (matches.isEmpty()) {
            if (containsImplicitValue) {
                findImplicitRowsInTransaction(version, deletions, chunkBase, chunkLimit, limit, result);
            }
        } else if (!containsImplicitValue) {
            findExplicitRowsInTransactionMatchingValues(matches,
                    version,
                    chunkBase,
                    chunkLimit,
                    deletions,
                    limit,
                    result);
        } else {
            final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
            findAllRowsInTransactionMatchingValues(matches,
                    version,
                    chunkBase,
                    chunkLimit,
                    deletions,
                    limitForChunk,
                    result);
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
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
        final TFloatSet matches = new TFloatHashSet(values.size());
        boolean containsImplicitValue = false;
        for (final Object value : values) {
            if (isImplicitValue(value)) {
                containsImplicitValue = true;
            } else if (value != null) {
                matches.add((Float) value);
            }
        }
        if (matches.isEmpty()) {
            if (containsImplicitValue) {
                findImplicitRowsInTransaction(filter,
                        deletions,
                        chunkBase,
                        limit,
                        result);
            }
        } else if (!containsImplicitValue) {
            findExplicitRowsInTransactionMatchingValues(matches, filter, deletions, chunkBase, limit, result);
        } else {
            final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
            findAllRowsInTransactionMatchingValues(matches, filter, deletions, chunkBase, limitForChunk, result);
        }
    }
    // endregion

    // region utility methods used for findRowsEqualTo
    private void findImplicitRowsInTransaction(
            final IChunkLong version,
            final int chunkBase,
            final int chunkLimit,
            final int limit,
            final IBitmap result) {
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                final int globalRow = chunkRow + chunkBase;
                // In transaction mode any version >= 0 counts as present, including zero; this
                // differs from the epoch scans, which treat zero as invisible.
                if (rowVersion >= 0 && getExplicitRow(chunkRow) == -1) {
                    result.set(globalRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                final int globalRow = chunkRow + chunkBase;
                if (rowVersion >= 0 && getExplicitRow(chunkRow) == -1) {
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    private void findImplicitRowsInTransaction(
            final IChunkLong version,
            final IBitmap deletions,
            final int chunkBase,
            final int chunkLimit,
            final int limit,
            final IBitmap result) {
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) >= 0
                        && !deletions.get(globalRow)
                        && getExplicitRow(chunkRow) == -1) {
                    result.set(globalRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) >= 0
                        && !deletions.get(globalRow)
                        && getExplicitRow(chunkRow) == -1) {
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    private void findImplicitRowsInTransaction(
            final IIntIterator filter,
            final IBitmap deletions,
            final int chunkBase,
            final int limit,
            final IBitmap result) {
        if (limit == 0) {
            final int capacity = this.capacity();
            while (filter.hasNext()) {
                // The filter yields global rows in ascending order. Peeking before consuming
                // leaves the first row beyond this chunk in the iterator for the next chunk.
                final int chunkRow = filter.peek() - chunkBase;
                // The first peeked row at or past capacity ends the scan, because every later row
                // of the filter belongs to a following chunk.
                if (chunkRow < capacity) {
                    final int globalRow = filter.next();
                    if (!deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
                        result.set(globalRow);
                    }
                } else {
                    // By convention, if the value is bigger than the capacity it is because we reached the last chunk
                    // Which means that all following values of the iterator won't be in this chunk, there is no
                    // need to continue to iterate on it
                    break;
                }
            }
        } else {
            int resultSize = result.cardinality();
            final int capacity = this.capacity();
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow < capacity) {
                    final int globalRow = filter.next();
                    if (!deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            break;
                        }
                    }
                } else {
                    // By convention, if the value is bigger than the capacity it is because we reached the last chunk
                    // Which means that all following values of the iterator won't be in this chunk, there is no
                    // need to continue to iterate on it
                    break;
                }
            }
        }
    }

    private void findExplicitRowsInTransaction(
            final Object match,
            final IChunkLong version,
            final int chunkBase,
            final int chunkLimit,
            final int limit,
            final IBitmap result) {
        final float value = (Float) match;
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) >= 0) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
                        result.set(globalRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) >= 0) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private void findExplicitRowsInTransaction(
            final Object match,
            final IChunkLong version,
            final int chunkBase,
            final int chunkLimit,
            final IBitmap deletions,
            final int limit,
            final IBitmap result) {
        final float value = (Float) match;
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) >= 0
                        && !deletions.get(globalRow)) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
                        result.set(globalRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) >= 0
                        && !deletions.get(globalRow)) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private void findImplicitRows(
            final long epoch,
            final IChunkLong version,
            final int chunkBase,
            final int chunkLimit,
            final int limit,
            final IBitmap result) {
        final long negEpoch = ~epoch;
        int resultSize = result.cardinality();
        // When the remaining room (limit minus rows already found) covers every row of this chunk,
        // the limit cannot be reached here, so the unbounded loop is used. For example, with limit
        // 100, 40 rows already found and chunkLimit 50, 60 >= 50, so no counting is needed.
        if (limit == 0 || limit - resultSize >= chunkLimit) {
            // In this case we can apply the filter on the chunk directly
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                // Row is visible at this epoch when its version is positive, or when it is
                // negative and its complement is below the epoch (negEpoch > rowVersion means
                // ~rowVersion < epoch). For example, with epoch 5, negEpoch is -6, so rowVersion
                // -3 (complement 2) passes and rowVersion -8 (complement 7) fails. A version of
                // zero never passes.
                if ((rowVersion > 0 || negEpoch > rowVersion) && getExplicitRow(chunkRow) == -1) {
                    result.set(chunkBase + chunkRow);
                }
            }
        } else {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if ((rowVersion > 0 || negEpoch > rowVersion) && getExplicitRow(chunkRow) == -1) {
                    result.set(chunkBase + chunkRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    private void findImplicitRows(final int chunkBase, final int chunkLimit, final IBitmap result) {
        for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
            if (getExplicitRow(chunkRow) == -1) {
                result.set(chunkBase + chunkRow);
            }
        }
    }

    private void findImplicitRows(final int chunkBase, final IIntIterator filter, final int limit, final IBitmap result) {
        // Bounds the filter scan by the physical size reported by the parent chunk, not by
        // capacity() as the implicit transaction scan does.
        final int capacity = this.getPhysicalSize(null);
        if (limit == 0) {
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow < capacity) {
                    final int globalRow = filter.next();
                    if (getExplicitRow(chunkRow) == -1) {
                        result.set(globalRow);
                    }
                } else {
                    // By convention, if the value is bigger than the capacity it is because we reached the last chunk
                    // Which means that all following values of the iterator won't be in this chunk, there is no
                    // need to continue to iterate on it
                    break;
                }
            }
        } else {
            int resultSize = result.cardinality();
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow < capacity) {
                    final int globalRow = filter.next();
                    if (getExplicitRow(chunkRow) == -1) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            break;
                        }
                    }
                } else {
                    // By convention, if the value is bigger than the capacity it is because we reached the last chunk
                    // Which means that all following values of the iterator won't be in this chunk, there is no
                    // need to continue to iterate on it
                    break;
                }
            }
        }
    }

    private void findImplicitRows(
            final int chunkBase,
            final IIntIterator filter,
            final IBitmap deletions,
            final int limit,
            final IBitmap result) {
        final int capacity = this.getPhysicalSize(null);
        if (limit == 0) {
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow < capacity) {
                    final int globalRow = filter.next();
                    if (getExplicitRow(chunkRow) == -1 && !deletions.get(globalRow)) {
                        // chunkBase + chunkRow equals globalRow here because chunkRow was derived
                        // from the peeked value that next() returned.
                        result.set((chunkBase + chunkRow));
                    }
                } else {
                    // By convention, if the value is bigger than the capacity it is because we reached the last chunk
                    // Which means that all following values of the iterator won't be in this chunk, there is no
                    // need to continue to iterate on it
                    break;
                }
            }
        } else {
            int resultSize = result.cardinality();
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow < capacity) {
                    final int globalRow = filter.next();
                    if (getExplicitRow(chunkRow) == -1 && !deletions.get(globalRow)) {
                        result.set((chunkBase + chunkRow));
                        if (++resultSize >= limit) {
                            break;
                        }
                    }
                } else {
                    // By convention, if the value is bigger than the capacity it is because we reached the last chunk
                    // Which means that all following values of the iterator won't be in this chunk, there is no
                    // need to continue to iterate on it
                    break;
                }
            }
        }
    }

    private void findExplicitRows(
            final Object match,
            final long epoch,
            final IChunkLong version,
            final int chunkBase,
            final int chunkLimit,
            final int limit,
            final IBitmap result) {
        final float value = (Float) match;
        final long negEpoch = ~epoch;
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion > 0 || negEpoch > rowVersion) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion > 0 || negEpoch > rowVersion) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
                        result.set(chunkBase + chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private void findExplicitRows(
            final Object match,
            final int chunkBase,
            final int chunkLimit,
            final IBitmap result) {
        final float value = (Float) match;
        for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
            final int explicitRow = getExplicitRow(chunkRow);
            if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
                result.set(chunkBase + chunkRow);
            }
        }
    }

    private void findExplicitRows(
            final Object match,
            final int chunkBase,
            final IIntIterator filter,
            final int limit,
            final IBitmap result) {
        final float value = (Float) match;
        final int capacity = this.getPhysicalSize(null);
        if (limit == 0) {
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow < capacity) {
                    final int globalRow = filter.next();
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
                        result.set(globalRow);
                    }
                } else {
                    // By convention, if the value is bigger than the capacity it is because we reached the last chunk
                    // Which means that all following values of the iterator won't be in this chunk, there is no
                    // need to continue to iterate on it
                    break;
                }
            }
        } else {
            int resultSize = result.cardinality();
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow < capacity) {
                    final int globalRow = filter.next();
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            break;
                        }
                    }
                } else {
                    // By convention, if the value is bigger than the capacity it is because we reached the last chunk
                    // Which means that all following values of the iterator won't be in this chunk, there is no
                    // need to continue to iterate on it
                    break;
                }
            }
        }
    }

    private void findExplicitRows(
            final Object match,
            final int chunkBase,
            final IIntIterator filter,
            final IBitmap deletions,
            final int limit,
            final IBitmap result) {
        final float value = (Float) match;
        final int capacity = this.getPhysicalSize(null);
        if (limit == 0) {
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow < capacity) {
                    // The explicit row is looked up before next() is called, because chunkRow
                    // comes from the peeked value that next() then consumes.
                    final int explicitRow = getExplicitRow(chunkRow);
                    final int globalRow = filter.next();
                    if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value) && !deletions.get(globalRow)) {
                        result.set(globalRow);
                    }
                } else {
                    // By convention, if the value is bigger than the capacity it is because we reached the last chunk
                    // Which means that all following values of the iterator won't be in this chunk, there is no
                    // need to continue to iterate on it
                    break;
                }
            }
        } else {
            int resultSize = result.cardinality();
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow < capacity) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    final int globalRow = filter.next();
                    if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value) && !deletions.get(globalRow)) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            break;
                        }
                    }
                } else {
                    // By convention, if the value is bigger than the capacity it is because we reached the last chunk
                    // Which means that all following values of the iterator won't be in this chunk, there is no
                    // need to continue to iterate on it
                    break;
                }
            }
        }
    }
    // endregion

    // region utility methods used for findRowsInSet
    private void findExplicitRowsMatchingValues(
            final TFloatSet valueSet,
            final long epoch,
            final IChunkLong version,
            final int chunkBase,
            final int chunkLimit,
            final int limit,
            final IBitmap result) {
        final long negEpoch = ~epoch;
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion > 0 || negEpoch > rowVersion) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion > 0 || negEpoch > rowVersion) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
                        result.set(chunkBase + chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private void findExplicitRowsMatchingValues(
            final TFloatSet valueSet,
            final int chunkBase,
            final int chunkLimit,
            final IBitmap result) {
        for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
            final int explicitRow = getExplicitRow(chunkRow);
            if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
                result.set(chunkBase + chunkRow);
            }
        }
    }

    private void findExplicitRowsMatchingValues(
            final TFloatSet valueSet,
            final int chunkBase,
            final IIntIterator filter,
            final int limit,
            final IBitmap result) {
        final int capacity = this.getPhysicalSize(null);
        if (limit == 0) {
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow < capacity) {
                    final int globalRow = filter.next();
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
                        result.set(globalRow);
                    }
                } else {
                    // By convention, if the value is bigger than the capacity it is because we reached the last chunk
                    // Which means that all following values of the iterator won't be in this chunk, there is no
                    // need to continue to iterate on it
                    break;
                }
            }
        } else {
            int resultSize = result.cardinality();
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow < capacity) {
                    final int globalRow = filter.next();
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            break;
                        }
                    }
                } else {
                    // By convention, if the value is bigger than the capacity it is because we reached the last chunk
                    // Which means that all following values of the iterator won't be in this chunk, there is no
                    // need to continue to iterate on it
                    break;
                }
            }
        }
    }

    private void findExplicitRowsInTransactionMatchingValues(
            final TFloatSet valueSet,
            final IIntIterator filter,
            final IBitmap deletions,
            final int chunkBase,
            final int limit,
            final IBitmap result) {
        final int capacity = this.getPhysicalSize(null);
        if (limit == 0) {
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow < capacity) {
                    final int globalRow = filter.next();
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow != -1 && !deletions.get(globalRow) && matchExplicitValue(explicitRow, valueSet)) {
                        result.set(globalRow);
                    }
                } else {
                    // By convention, if the value is bigger than the capacity it is because we reached the last chunk
                    // Which means that all following values of the iterator won't be in this chunk, there is no
                    // need to continue to iterate on it
                    break;
                }
            }
        } else {
            int resultSize = result.cardinality();
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow < capacity) {
                    final int globalRow = filter.next();
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow != -1 && !deletions.get(globalRow) && matchExplicitValue(explicitRow, valueSet)) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            break;
                        }
                    }
                } else {
                    // By convention, if the value is bigger than the capacity it is because we reached the last chunk
                    // Which means that all following values of the iterator won't be in this chunk, there is no
                    // need to continue to iterate on it
                    break;
                }
            }
        }
    }

    private void findExplicitRowsInTransactionMatchingValues(
            final TFloatSet valueSet,
            final IChunkLong version,
            final int chunkBase,
            final int chunkLimit,
            final int limit,
            final IBitmap result) {
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                // Versions of zero or more match here, as in the single-value transaction scans.
                if (rowVersion >= 0) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
                        result.set(chunkBase + chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private void findExplicitRowsInTransactionMatchingValues(
            final TFloatSet valueSet,
            final IChunkLong version,
            final int chunkBase,
            final int chunkLimit,
            final IBitmap deletions,
            final int limit,
            final IBitmap result) {
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                final int globalRow = chunkRow + chunkBase;
                if (rowVersion >= 0 && !deletions.get(globalRow)) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
                        result.set(globalRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                final int globalRow = chunkRow + chunkBase;
                if (rowVersion >= 0 && !deletions.get(globalRow)) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private void findAllRowsMatchingValues(
            final TFloatSet valueSet,
            final long epoch,
            final IChunkLong version,
            final int chunkBase,
            final int chunkLimit,
            final int limit,
            final IBitmap result) {
        final long negEpoch = ~epoch;
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion > 0 || negEpoch > rowVersion) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow == -1) {
                        result.set(chunkBase + chunkRow);
                    } else if (matchExplicitValue(explicitRow, valueSet)) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion > 0 || negEpoch > rowVersion) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow == -1) {
                        result.set(chunkBase + chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    } else if (matchExplicitValue(explicitRow, valueSet)) {
                        result.set(chunkBase + chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private void findAllRowsMatchingValues(
            final TFloatSet valueSet,
            final int chunkBase,
            final IIntIterator filter,
            final int limit,
            final IBitmap result) {
        final int capacity = this.capacity();
        if (limit == 0) {
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow < capacity) {
                    final int globalRow = filter.next();
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow == -1) {
                        result.set(globalRow);
                    } else if (matchExplicitValue(explicitRow, valueSet)) {
                        result.set(globalRow);
                    }
                } else {
                    // By convention, if the value is bigger than the capacity it is because we reached the last chunk
                    // Which means that all following values of the iterator won't be in this chunk, there is no
                    // need to continue to iterate on it
                    break;
                }
            }
        } else {
            int resultSize = result.cardinality();
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow < capacity) {
                    final int globalRow = filter.next();
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow == -1) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    } else if (matchExplicitValue(explicitRow, valueSet)) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                } else {
                    // By convention, if the value is bigger than the capacity it is because we reached the last chunk
                    // Which means that all following values of the iterator won't be in this chunk, there is no
                    // need to continue to iterate on it
                    break;
                }
            }
        }
    }

    private void findAllRowsInTransactionMatchingValues(
            final TFloatSet valueSet,
            final IIntIterator filter,
            final IBitmap deletions,
            final int chunkBase,
            final int limit,
            final IBitmap result) {
        final int capacity = this.capacity();
        if (limit == 0) {
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow < capacity) {
                    final int globalRow = filter.next();
                    if (!deletions.get(globalRow)) {
                        final int explicitRow = getExplicitRow(chunkRow);
                        if (explicitRow == -1) {
                            result.set(globalRow);
                        } else if (matchExplicitValue(explicitRow, valueSet)) {
                            result.set(globalRow);
                        }
                    }
                } else {
                    // By convention, if the value is bigger than the capacity it is because we reached the last chunk
                    // Which means that all following values of the iterator won't be in this chunk, there is no
                    // need to continue to iterate on it
                    break;
                }
            }
        } else {
            int resultSize = result.cardinality();
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow < capacity) {
                    final int globalRow = filter.next();
                    if (!deletions.get(globalRow)) {
                        final int explicitRow = getExplicitRow(chunkRow);
                        if (explicitRow == -1) {
                            result.set(globalRow);
                            if (++resultSize >= limit) {
                                return;
                            }
                        } else if (matchExplicitValue(explicitRow, valueSet)) {
                            result.set(globalRow);
                            if (++resultSize >= limit) {
                                return;
                            }
                        }
                    }
                } else {
                    // By convention, if the value is bigger than the capacity it is because we reached the last chunk
                    // Which means that all following values of the iterator won't be in this chunk, there is no
                    // need to continue to iterate on it
                    break;
                }
            }
        }
    }

    private void findAllRowsInTransactionMatchingValues(
            final TFloatSet valueSet,
            final IChunkLong version,
            final int chunkBase,
            final int chunkLimit,
            final int limit,
            final IBitmap result) {
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow == -1) {
                        result.set(chunkBase + chunkRow);
                    } else if (matchExplicitValue(explicitRow, valueSet)) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow == -1) {
                        result.set(chunkBase + chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    } else if (matchExplicitValue(explicitRow, valueSet)) {
                        result.set(chunkBase + chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private void findAllRowsInTransactionMatchingValues(
            final TFloatSet valueSet,
            final IChunkLong version,
            final int chunkBase,
            final int chunkLimit,
            final IBitmap deletions,
            final int limit,
            final IBitmap result) {
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                final int globalRow = chunkRow + chunkBase;
                if (rowVersion >= 0 && !deletions.get(globalRow)) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow == -1) {
                        result.set(globalRow);
                    } else if (matchExplicitValue(explicitRow, valueSet)) {
                        result.set(globalRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                final int globalRow = chunkRow + chunkBase;
                if (rowVersion >= 0 && !deletions.get(globalRow)) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow == -1) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    } else if (matchExplicitValue(explicitRow, valueSet)) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adapt the limit for the partially filled chunk.
     *
     * @param limit            Limit to adapt
     * @param currentResultSet Current result size
     * @param chunkLimit       Limit of the chunk on which the limit is applied.
     * @return Appropriate absolute limit of the chunk
     */
    private int adaptLimitToChunk(final int limit, final int currentResultSet, final int chunkLimit) {
        if (limit == 0) {
            return limit;
        }
        // A partially filled chunk keeps the caller's limit unchanged, so the scan still counts
        // and stops early.
        if (chunkLimit < this.chunkSize) {
            // Partially filled chunk: keep the limit
            return limit;
        }
        final int entriesToFill = limit - currentResultSet;
        // The limit is dropped to 0 (unbounded) only when the rows still wanted cover the whole
        // chunk, since the scan can then never stop early. For example, with limit 1000, 200 rows
        // already found and chunkLimit 256, 800 >= 256, so 0 is returned.
        if (entriesToFill >= chunkLimit) {
            return 0;
        }
        return limit;
    }

    /**
     * Adapt the limit for this chunk.
     *
     * @param limit            Limit to adapt
     * @param currentResultSet Current result size
     * @return Appropriate absolute limit of the chunk
     */
    private int adaptLimitToChunk(final int limit, final int currentResultSet) {
        if (limit == 0) {
            return limit;
        }
        final int entriesToFill = limit - currentResultSet;
        // Without a chunk limit, the virtual capacity bounds how many rows this chunk can add, so
        // that capacity is used as the test.
        if (entriesToFill >= this.chunkSize) {
            return 0;
        }
        return limit;
    }

    /**
     * Checks if the explicit value matches one of the values in the {@link TFloatSet set}.
     *
     * @param explicitRow Row associated to the explicit value to consider
     * @param valueSet    Set of values to match with
     * @return Whether or not the explicit value matches at least one of the values in the set
     */
    private boolean matchExplicitValue(final int explicitRow, final TFloatSet valueSet) {
        return valueSet.contains(getExplicitValue(explicitRow));
    }
    // endregion

    @Override
    public IChunk<Float> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize, IChunkFactory<Float> defaultChunkCreator) {
        // Identity mapping: nothing to compress
        if (mapping == IdentityRowMapping.INSTANCE) {
            // Compression is skipped under the identity mapping: the same instance is returned as
            // is, with no copy.
            return this;
        }
        return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
    }

    @Override
    public IFrequentValueChunk<Float> createFrequentValueChunk(final int chunkSize,
                                                                   final Float frequentValue,
                                                                   final IChunk<Float> underlyingChunk,
                                                                   final IRowMapping mapping, final boolean hasNullValues) {
        // Nesting is refused: this chunk is already the result of frequent-value compression, so
        // re-wrapping it would put a second mapping layer over the first and every read would go
        // through both.
        throw new IllegalStateException("Cannot build a frequent value chunk from a frequent-value chunk");
    }

    @Override
    public Float read(final int position) {
        return readFloat(position);
    }

    @Override
    public double readDouble(final int position) {
        // The float widens to double exactly.
        return readFloat(position);
    }

}
