/*
 * Presents a fixed number of float rows in which any row absent from a row mapping reads as null,
 * and any mapped row reads its value from a separate explicit-values chunk. Only the non-null
 * values take storage. Every read and search goes through getExplicitRow, which asks the mapping
 * for the physical row and treats -1 as null. The chunk never changes after construction: every
 * write, add or reset throws. The search entry points split the requested value or set into a null
 * part and a float part. They then dispatch to private scans that differ in how they admit rows
 * (an epoch against a version chunk, a non-negative version, a deletions bitmap or an iterator of
 * global rows) and in whether they stop at a result limit. Destruction and replacement return
 * cleanup runnables merged from those of the explicit chunk and the mapping.
 */
package com.ixdaro.chunk.frequent.impl;

import com.ixdaro.chunk.frequent.IFrequentValueChunk;
import com.ixdaro.util.cells.IReadableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkNullable;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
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
 * Chunk storing primitive float values where null is the frequent value:
 * only the non null values are stored explicitly.
 *
 */
public class FrequentNullFloatChunk extends AChunk<Float> implements IFrequentValueChunk<Float>, IChunkFloat, IChunkNullable<Float> {

    /**
     * Chunk size.
     */
    protected final int chunkSize;

    /**
     * Chunk containing the non null values explicitly captured.
     */
    protected final IChunk<Float> explicitValues;

    /**
     * Mapping between the logical index of an element in the chunk and
     * the physical one in the chunk storing the explicit values.
     */
    protected final IRowMapping mapping;

    /**
     *
     * @param chunkSize the number of rows of this chunk
     * @param explicitValuesChunk chunk storing the non null values
     * @param mapping mapping from the rows of this chunk to the rows of the explicit values chunk
     */
    public FrequentNullFloatChunk(int chunkSize,
            IChunk<Float> explicitValuesChunk,
            IRowMapping mapping) {
        // The constructor only stores the references it is given. It is the mapping, not the
        // explicit chunk, that decides which rows are null.
        this.chunkSize = chunkSize;
        this.explicitValues = explicitValuesChunk;
        this.mapping = mapping;
    }

    /**
     * Never reports itself dead, whatever the state of the explicit chunk or the mapping.
     */
    @Override
    public boolean isDead() {
        return false;
    }

    /**
     * Returns the row count given at construction; it is not derived from the explicit chunk or
     * from the mapping.
     */
    @Override
    public int capacity() {
        return chunkSize;
    }

    /**
     * Delegates to the static destroyer, so the same cleanup can be built for any instance of this
     * class.
     */
    @Override
    public Runnable destroy() {
        return destroyer(this);
    }

    /**
     * Calls destroy on the explicit chunk and then on the mapping, and merges the two cleanup
     * runnables into the one the caller receives.
     */
    static Runnable destroyer(FrequentNullFloatChunk chunk) {
        final var explicitValuesDestroy = chunk.explicitValues.destroy();
        final var mappingDestroy = chunk.mapping.destroy();
        return ActiveCollector.merge(explicitValuesDestroy, mappingDestroy);
    }

    /**
     * Builds the cleanup for this chunk when it is replaced. Replacing by itself needs no cleanup.
     * When the replacement is also a FrequentNullFloatChunk, this explicit chunk is replaced by
     * the replacement's explicit chunk, so that chunk decides what may be kept, while this mapping
     * is destroyed outright. Any other replacement type leads to a full destroy.
     */
    @Override
    public Runnable replaceBy(IChunk<?> replacement) {
        if(this==replacement){
            return ActiveCollector.EMPTY_CLEANER;
        }
        if(replacement instanceof FrequentNullFloatChunk){
            final Runnable explicitValuesReplace = this.explicitValues.replaceBy(((FrequentNullFloatChunk) replacement).explicitValues);
            final Runnable mappingDestroy = this.mapping.destroy();
            return ActiveCollector.merge(explicitValuesReplace, mappingDestroy);
        }else{
            return destroy();
        }
    }

    /**
     * Only an explicit chunk that tracks nulls itself has flags to drop. Otherwise there is
     * nothing to clean, since this chunk records its nulls through the mapping.
     */
    @Override
    public Runnable destroyNullFlags() {
        if(this.explicitValues instanceof IChunkNullable){
            return ((IChunkNullable<Float>)this.explicitValues).destroyNullFlags();
        }
        return ActiveCollector.EMPTY_CLEANER;
    }

    /**
     * Reports the 24-byte shallow size from getShallowOnHeap, with the explicit chunk and the
     * mapping as children. The length attribute is reported as 0, and the creator classes name
     * both this class and the explicit chunk's class.
     */
    @Override
    public IMemoryStatistic getMemoryStatistic() {
        return new ChunkStatistic.Builder()
                .withName("Chunk")
                .withMemoryFootPrint(0, this.getShallowOnHeap())
                .withChild(this.explicitValues.getMemoryStatistic())
                .withChild(this.mapping.getMemoryStatistic())
                .withAttribute("chunkId", getChunkId())
                .withAttribute("length", 0)
                .withCreatorClasses(getClass(), explicitValues.getClass())
                .build();
    }

    /**
     * A fixed estimate of 16 bytes for the superclass plus 8 for a reference, 24 in all. It does
     * not scale with chunkSize.
     */
    private long getShallowOnHeap() {
        long footprint = 0;
        footprint += 16; // superclass shallow on-heap footprint
        footprint += 8;  // object reference
                          // -> total so far: 24
        return footprint;
    }

    /**
     * Only the explicit chunk's retained off-heap memory is counted; the mapping's usage is not
     * added.
     */
    @Override
    protected long getOffHeapMemoryUsed() {
        return this.explicitValues.getMemoryStatistic().getRetainedOffHeap();
    }

    /**
     * Mirrors getOffHeapMemoryUsed for on-heap memory, again taken from the explicit chunk alone.
     */
    @Override
    protected long getOnHeapMemoryUsed() {
        return this.explicitValues.getMemoryStatistic().getRetainedOnHeap();
    }

    /**
     * Null is the single implicit value; every other value has to be looked up in the explicit
     * chunk. The search entry points use this test to split a query between null scans and
     * explicit scans.
     */
    private boolean isImplicitValue(Object value) {
        return value == null;
    }

    /**
     * explicitRow must be a physical row obtained from the mapping, never -1.
     */
    private float getExplicitValue(int explicitRow) {
        return explicitValues.readFloat(explicitRow);
    }

    /**
     * Compares with float ==, so a NaN query never matches, and a query of 0.0f matches a stored
     * -0.0f.
     */
    private boolean equalsToExplicitValue(int explicitRow, float value) {
        return explicitValues.readFloat(explicitRow) == value;
    }

    /**
     * Gives the row of the explicit values chunk for a row in this chunk.
     *
     * @param position The index of the row in this chunk.
     *
     * @return The row in the explicit values chunk. `-1` means null.
     */
    private int getExplicitRow(int position) {
        // A position absent from the mapping yields -1, which every caller in this class treats as
        // null. The mapping's keys are therefore exactly the non-null rows.
        return this.mapping.getOrDefault(position, -1);
    }

    /**
     * True exactly when the mapping has no entry for the position.
     */
    @Override
    public boolean isNull(int position) {
        return getExplicitRow(position) == -1;
    }

    /**
     * A primitive read cannot express null. A null row therefore throws a NullPointerException
     * naming the position, rather than returning a default value.
     */
    @Override
    public float readFloat(int position) {
        final int explicitRow = getExplicitRow(position);
        if(explicitRow == -1){
            throw new NullPointerException("Null value at position " + position);
        }
        return getExplicitValue(explicitRow);
    }

    /**
     * Boxed read: a null row returns null instead of throwing, and any other row is boxed from the
     * explicit chunk.
     */
    @Override
    public Float read(int position) {
        final int explicitRow = getExplicitRow(position);
        if(explicitRow == -1){
            return null;
        }
        return getExplicitValue(explicitRow);
    }

    /**
     * A null row never equals a primitive float, so this returns false without touching the
     * explicit chunk.
     */
    @Override
    public boolean equals(int position, float value) {
        final int explicitRow = getExplicitRow(position);
        if(explicitRow == -1){
            return false;
        }
        return equalsToExplicitValue(explicitRow, value);
    }

    /**
     * rowsMapping holds numRows interleaved pairs of source and destination rows, read with a
     * single cursor j that advances by two per row. For example, with rowsMapping {3, 0, 7, 1} and
     * numRows 2, row 3 goes to destination row 0 and row 7 goes to destination row 1.
     */
    @Override
    public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
        int j = 0;
        for (int i = 0; i < numRows; i++) {
            int from = rowsMapping[j++];
            int to = rowsMapping[j++];
            final int explicitRow = getExplicitRow(from);
            if(explicitRow == -1){
                // The null goes through the generic write, since writeFloat has no way to carry
                // it.
                destination.write(to, destinationColumn, null);
            }else{
                destination.writeFloat(to, destinationColumn, this.explicitValues.readFloat(explicitRow));
            }
        }
    }

    /**
     * Shared by every mutator, so each write, add or reset fails the same way, with
     * UnsupportedOperationException.
     */
    private void throwUnsupportedWriteOperation(){
        throw new UnsupportedOperationException(this.getClass().getSimpleName()+" should only exist after compression of a full chunk. It does not support writing.");
    }


    /**
     * Clearing would alter the mapping and the explicit chunk, which this chunk never changes, so
     * reset is refused like a write.
     */
    @Override
    public void reset() {
        throwUnsupportedWriteOperation();
    }

    /**
     * This and each following mutator, whether generic, typed or additive, throws through the
     * shared helper.
     */
    @Override
    public void write(int position, Object value) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void writeBoolean(int position, boolean value) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void writeInt(int position, int value) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void writeLong(int position, long value) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void writeDouble(int position, double value) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void writeFloat(int position, float value) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void addLong(int position, long addedValue) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void addInt(int position, int addedValue) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void addDouble(int position, double addedValue) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void addFloat(int position, float addedValue) {
        throwUnsupportedWriteOperation();
    }

    @Override
    public void writeFromCell(int position, IReadableCell cell) {
        throwUnsupportedWriteOperation();
    }


    /**
     * Epoch-filtered search for one value. A null value scans for unmapped rows; any other value
     * scans for mapped rows whose stored float equals it. The assertion, which runs only when
     * assertions are enabled, admits no mapping or the identity mapping, because the scans index
     * the version chunk and this mapping by the same chunk row.
     */
    @Override
    public void findRowsEqualTo(Object value, long epoch, IChunkLong version,
            int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
        if(this.isImplicitValue(value)) {
            findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
        } else {
            findExplicitRows(value, epoch, version, chunkBase, chunkLimit, limit, result);
        }
    }

    /**
     * Unfiltered search over the first chunkLimit rows. The assertion requires limit to be 0, and
     * limit is not passed on, so every match is set.
     */
    @Override
    public void findRowsEqualTo(Object value, int chunkBase,
            int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
        assert limit == 0;
        if(this.isImplicitValue(value)) {
            findImplicitRows(chunkBase, chunkLimit, result);
        } else {
            findExplicitRows(value, chunkBase, chunkLimit, result);
        }
    }

    /**
     * Search over the rows yielded by filter. The filter gives global row numbers, and chunkBase
     * turns them into chunk rows.
     */
    @Override
    public void findRowsEqualTo(Object value, IIntIterator filter, int chunkBase,
            IRowMapping mapping, int limit, IBitmap result) {
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
        if(this.isImplicitValue(value)) {
            findImplicitRows(chunkBase, filter, limit, result);
        } else {
            findExplicitRows(value, chunkBase, filter, limit, result);
        }
    }

    /**
     * Transaction search that keeps rows whose version is non-negative. Version 0 counts here,
     * unlike in the epoch scans.
     */
    @Override
    public void findRowsInTransactionEqualTo(Object value, IChunkLong version,
            int chunkBase, int chunkLimit,
            IRowMapping mapping, int limit,
            IBitmap result) {
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
        if(isImplicitValue(value)) {
            findImplicitRowsInTransaction(version, chunkBase, chunkLimit, limit, result);
        } else {
            findExplicitRowsInTransaction(value, version, chunkBase, chunkLimit, limit, result);
        }
    }

    /**
     * Same as the previous transaction search, but it also skips any global row that is set in
     * deletions.
     */
    @Override
    public void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deletions,
            int chunkBase, int chunkLimit,
            IRowMapping mapping, int limit,
            IBitmap result) {
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
        if(isImplicitValue(value)) {
            findImplicitRowsInTransaction(version, deletions, chunkBase, chunkLimit, limit, result);
        } else {
            findExplicitRowsInTransaction(value, version, chunkBase, chunkLimit, deletions, limit, result);
        }
    }

    /**
     * Filtered transaction search. No version chunk is taken here: rows come from the filter and
     * are dropped when set in deletions.
     */
    @Override
    public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions,
            int chunkBase, IRowMapping mapping, int limit,
            IBitmap result) {
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
        if(isImplicitValue(value)) {
            findImplicitRows(chunkBase, filter, deletions, limit, result);
        } else {
            findExplicitRows(value, chunkBase, filter, deletions, limit, result);
        }
    }

    /**
     * Splits values into a null flag and a set of the non-null floats. Each non-null value is cast
     * to Float, so a non-Float element throws ClassCastException. Then: null alone scans for null
     * rows, floats alone scan mapped rows, and both together run one combined pass that accepts a
     * null row or a row whose float is in the set.
     */
    @Override
    public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version,
            int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

        // Sized to the whole input; Trove stores the floats unboxed.
        final var matches = new TFloatHashSet(values.size());
        boolean containsImplicitValue = false;

        for (var value : values) {
            if (isImplicitValue(value)) {
                containsImplicitValue = true;
            } else if(value != null) {
                matches.add((Float)value);
            }
        }
        // The set can be empty with no null flag only when values itself was empty. In that case
        // no branch runs and result is left unchanged.
        if (matches.isEmpty()) {
            if(containsImplicitValue){
                findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
            }
        } else if(!containsImplicitValue) {
            findExplicitRowsMatchingValues(matches, epoch, version, chunkBase, chunkLimit, limit, result);
        } else {
            // Before the combined pass the limit may be dropped. adaptLimitToChunk returns 0,
            // meaning unlimited, when this full chunk cannot by itself reach the limit.
            final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
            findAllRowsMatchingValues(matches, epoch, version, chunkBase, chunkLimit, limitForChunk, result);
        }
    }

    /**
     * Unversioned set search; the assertion requires limit to be 0. When null and floats are both
     * requested, two full passes run, one for null rows and one for matching floats, and both set
     * bits in the same result.
     */
    @Override
    public void findRowsInSet(Set<Object> values, int chunkBase,
            int chunkLimit, IRowMapping mapping,
            int limit, IBitmap result) {
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
        assert limit == 0;

        final var matches = new TFloatHashSet(values.size());
        boolean containsImplicitValue = false;

        for (var value : values) {
            if (isImplicitValue(value)) {
                containsImplicitValue = true;
            } else if(value != null) {
                matches.add((Float)value);
            }
        }
        if (matches.isEmpty()) {
            if(containsImplicitValue){
                findImplicitRows(chunkBase, chunkLimit, result);
            }
        } else if(!containsImplicitValue) {
            findExplicitRowsMatchingValues(matches, chunkBase, chunkLimit, result);
        } else {
            // The two passes touch disjoint rows, null rows in the first and mapped rows in the
            // second, so their order does not change the result.
            findImplicitRows(chunkBase, chunkLimit, result);
            findExplicitRowsMatchingValues(matches, chunkBase, chunkLimit, result);
        }
    }

    /**
     * Filtered set search. Every branch receives the same iterator and only one branch runs, so
     * the filter is consumed once.
     */
    @Override
    public void findRowsInSet(Set<Object> values, IIntIterator filter,
            int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

        final var matches = new TFloatHashSet(values.size());
        boolean containsImplicitValue = false;

        for (var value : values) {
            if (isImplicitValue(value)) {
                containsImplicitValue = true;
            } else if(value != null) {
                matches.add((Float)value);
            }
        }
        if (matches.isEmpty()) {
            if(containsImplicitValue){
                findImplicitRows(chunkBase, filter, limit, result);
            }
        } else if(!containsImplicitValue) {
            findExplicitRowsMatchingValues(matches, chunkBase, filter, limit, result);
        } else {
            // The two-argument adaptLimitToChunk compares against chunkSize instead of a scanned
            // length, because a filtered scan has no chunkLimit.
            final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
            findAllRowsMatchingValues(matches, chunkBase, filter, limitForChunk, result);
        }
    }

    /**
     * Transaction set search using the version >= 0 rule. Its branches match those of
     * findRowsInSet.
     */
    @Override
    public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version,
            int chunkBase, int chunkLimit,
            IRowMapping mapping, int limit, IBitmap result) {
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

        final var matches = new TFloatHashSet(values.size());
        boolean containsImplicitValue = false;

        for (var value : values) {
            if (isImplicitValue(value)) {
                containsImplicitValue = true;
            } else if(value != null) {
                matches.add((Float)value);
            }
        }
        if (matches.isEmpty()) {
            if(containsImplicitValue){
                findImplicitRowsInTransaction(version, chunkBase, chunkLimit, limit, result);
            }
        } else if(!containsImplicitValue) {
            findExplicitRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, limit, result);
        } else {
            final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
            findAllRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, limitForChunk, result);
        }
    }

    /**
     * Adds the deletions bitmap to the transaction set search; deleted global rows are skipped in
     * every branch.
     */
    @Override
    public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deletions,
            int chunkBase, int chunkLimit,
            IRowMapping mapping, int limit, IBitmap result) {
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

        final var matches = new TFloatHashSet(values.size());
        boolean containsImplicitValue = false;

        for (var value : values) {
            if (isImplicitValue(value)) {
                containsImplicitValue = true;
            } else if(value != null) {
                matches.add((Float)value);
            }
        }
        if (matches.isEmpty()) {
            if(containsImplicitValue){
                findImplicitRowsInTransaction(version, deletions, chunkBase, chunkLimit, limit, result);
            }
        } else if(!containsImplicitValue) {
            findExplicitRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, deletions, limit, result);
        } else {
            final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
            findAllRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, deletions, limitForChunk, result);
        }

    }

    /**
     * Filtered transaction set search with deletions. No version chunk is consulted, and the limit
     * is adapted against chunkSize, as in the filtered non-transaction search.
     */
    @Override
    public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter,
            IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
        assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

        final var matches = new TFloatHashSet(values.size());
        boolean containsImplicitValue = false;

        for (var value : values) {
            if (isImplicitValue(value)) {
                containsImplicitValue = true;
            } else if(value != null) {
                matches.add((Float)value);
            }
        }
        if (matches.isEmpty()) {
            if(containsImplicitValue){
                findImplicitRowsInTransaction(filter, deletions, chunkBase, limit, result);
            }
        } else if(!containsImplicitValue) {
            findExplicitRowsInTransactionMatchingValues(matches, filter, deletions, chunkBase, limit, result);
        } else {
            final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
            findAllRowsInTransactionMatchingValues(matches, filter, deletions, chunkBase, limitForChunk, result);
        }

    }

    /**
     * Sets each null row among the first chunkLimit rows whose version is non-negative. With limit
     * 0 nothing is counted. Otherwise the counter starts at the result's current cardinality, so
     * limit bounds the whole result, not just this chunk: with limit 10 and 8 bits already set,
     * the scan returns once the counter reaches 10.
     */
    private void findImplicitRowsInTransaction(IChunkLong version,
            int chunkBase, int chunkLimit, int limit,
            IBitmap result) {
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                // The version is read before the mapping lookup, so rows rejected by version never
                // reach the mapping.
                final long rowVersion = version.readLong(chunkRow);
                final int globalRow = chunkRow + chunkBase;
                if (rowVersion >= 0) {
                    if(getExplicitRow(chunkRow) == -1){
                        result.set(globalRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                final int globalRow = chunkRow + chunkBase;
                if (rowVersion >= 0) {
                    if(getExplicitRow(chunkRow) == -1){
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
     * Like the previous scan, but the deletions bitmap is checked by global row before the mapping
     * lookup.
     */
    private void findImplicitRowsInTransaction(IChunkLong version, IBitmap deletions,
            int chunkBase, int chunkLimit, int limit,
            IBitmap result) {
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) >= 0) {
                    if (!deletions.get(globalRow)){
                        if(getExplicitRow(chunkRow) == -1){
                            result.set(globalRow);
                        }
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) >= 0) {
                    if (!deletions.get(globalRow)){
                        if(getExplicitRow(chunkRow) == -1){
                            result.set(globalRow);
                            if (++resultSize >= limit) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the filter instead of a row range. The filter yields global rows, and peek reads the
     * next one without consuming it, so a row at or past capacity ends the scan and stays in the
     * iterator. For example, with chunkBase 512 and capacity 256, global row 770 maps to chunk row
     * 258 and stops the loop.
     */
    private void findImplicitRowsInTransaction(IIntIterator filter, IBitmap deletions,
            int chunkBase, int limit, IBitmap result) {

        if (limit == 0) {
            final int capacity = capacity();
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    return;
                }
                final int globalRow = filter.next();
                // Deletions is tested first, so the mapping is only asked about rows that are
                // still present.
                if(!deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
                    result.set(globalRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            final int capacity = capacity();
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    return;
                }
                final int globalRow = filter.next();
                if(!deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Transaction scan for one non-null float. The cast unboxes the query once; a non-Float object
     * throws ClassCastException. A row matches when its version is non-negative, it is mapped, and
     * its stored float equals the query.
     */
    private void findExplicitRowsInTransaction(Object match, IChunkLong version,
            int chunkBase, int chunkLimit, int limit,
            IBitmap result) {
        float value = (float) match;
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) >= 0) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    // The -1 test must come first; otherwise equalsToExplicitValue would read the
                    // explicit chunk at row -1.
                    if(explicitRow != -1 && equalsToExplicitValue(explicitRow, value)){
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
                    if(explicitRow != -1 && equalsToExplicitValue(explicitRow, value)){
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
     * Same as the previous scan, but a row set in deletions is skipped before its mapping is
     * consulted.
     */
    private void findExplicitRowsInTransaction(Object match, IChunkLong version,
            int chunkBase, int chunkLimit, IBitmap deletions, int limit,
            IBitmap result) {
        float value = (float) match;
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) >= 0) {
                    if(!deletions.get(globalRow)){
                        final int explicitRow = getExplicitRow(chunkRow);
                        if(explicitRow != -1 && equalsToExplicitValue(explicitRow, value)){
                            result.set(globalRow);
                        }
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) >= 0) {
                    if(!deletions.get(globalRow)){
                        final int explicitRow = getExplicitRow(chunkRow);
                        if(explicitRow != -1 && equalsToExplicitValue(explicitRow, value)){
                            result.set(globalRow);
                            if (++resultSize >= limit) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Epoch scan for null rows. ~epoch equals -epoch-1, so the condition accepts any positive
     * version and any negative version below -epoch-1, and it rejects 0. With epoch 5, negEpoch is
     * -6: version -8 passes, while versions -3 and 0 fail.
     */
    private void findImplicitRows(long epoch, IChunkLong version,
            int chunkBase, int chunkLimit, int limit,
            IBitmap result) {
        final long negEpoch = ~epoch;
        int resultSize = result.cardinality();
        // When the number of rows still wanted is at least chunkLimit, this chunk cannot reach the
        // limit, so the uncounted loop is used. With limit 100, 10 bits already set and chunkLimit
        // 50, 90 >= 50, so no counting is done.
        if (limit == 0 || limit-resultSize >= chunkLimit) {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion > 0 || negEpoch > rowVersion) {
                    if(getExplicitRow(chunkRow) == -1){
                        result.set(chunkBase + chunkRow);
                    }

                }
            }
        } else {
            // Counted loop: it returns as soon as the counter reaches limit and leaves later null
            // rows unset.
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion > 0 || negEpoch > rowVersion) {
                    if(getExplicitRow(chunkRow) == -1){
                        result.set(chunkBase + chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Plain null scan over the first chunkLimit rows, with no version, deletion or limit check.
     */
    private void findImplicitRows(int chunkBase,
            int chunkLimit, IBitmap result) {
        for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
            if(getExplicitRow(chunkRow) == -1){
                result.set(chunkBase + chunkRow);
            }
        }
    }

    /**
     * Filtered null scan. The bound comes from getPhysicalSize(null) rather than capacity(), and a
     * row at or past that bound ends the scan without being consumed.
     */
    private void findImplicitRows(int chunkBase, IIntIterator filter, int limit, IBitmap result) {
        final int capacity = getPhysicalSize(null);
        if (limit == 0) {
            while (filter.hasNext()) {
                int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    return;
                }
                final int globalRow = filter.next();
                if(getExplicitRow(chunkRow) == -1){
                    result.set(globalRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            while (filter.hasNext()) {
                int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    return;
                }
                final int globalRow = filter.next();
                if(getExplicitRow(chunkRow) == -1){
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Filtered null scan that also skips deleted global rows. The bit it sets is chunkBase plus
     * chunkRow, which is the same global row the filter returned.
     */
    private void findImplicitRows(int chunkBase, IIntIterator filter, IBitmap deletions, int limit, IBitmap result) {
        final int capacity = getPhysicalSize(null);
        if (limit == 0) {
            while (filter.hasNext()) {
                int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    return;
                }
                final int globalRow = filter.next();
                if(getExplicitRow(chunkRow) == -1 && !deletions.get(globalRow)){
                    result.set(chunkBase+chunkRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            while (filter.hasNext()) {
                int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    return;
                }
                final int globalRow = filter.next();
                if(getExplicitRow(chunkRow) == -1 && !deletions.get(globalRow)){
                    result.set(chunkBase+chunkRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Epoch scan for one non-null float. It uses the same version rule as the epoch null scan and
     * unboxes the query once, before the loop.
     */
    private void findExplicitRows(Object match, long epoch, IChunkLong version,
            int chunkBase, int chunkLimit, int limit, IBitmap result) {
        final float value = (Float)match;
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

    /**
     * Unfiltered scan for one float over the first chunkLimit rows, without version or limit
     * checks.
     */
    private void findExplicitRows(Object match, int chunkBase, int chunkLimit, IBitmap result) {
        final float value = (Float)match;
        for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
            final int explicitRow = getExplicitRow(chunkRow);
            if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
                result.set(chunkBase+chunkRow);
            }
        }
    }

    /**
     * Filtered scan for one float, bounded by getPhysicalSize(null). The global row taken from the
     * filter is set directly.
     */
    private void findExplicitRows(Object match, int chunkBase, IIntIterator filter, int limit, IBitmap result) {
        final float value = (Float) match;
        final int capacity = getPhysicalSize(null);
        if (limit == 0) {
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    return;
                }
                final int globalRow = filter.next();
                final int explicitRow = getExplicitRow(chunkRow);
                if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
                    result.set(globalRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    return;
                }
                final int globalRow = filter.next();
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

    /**
     * Like the previous scan, but it skips deleted rows. Here the mapping is read before next(),
     * and deletions is tested last, after the value comparison.
     */
    private void findExplicitRows(Object match, int chunkBase, IIntIterator filter, IBitmap deletions, int limit, IBitmap result) {
        final float value = (Float)match;
        final int capacity = getPhysicalSize(null);
        if (limit == 0) {
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    return;
                }
                final int explicitRow = getExplicitRow(chunkRow);
                final int globalRow = filter.next();
                if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value) && !deletions.get(globalRow)) {
                    result.set(globalRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    return;
                }
                final int explicitRow = getExplicitRow(chunkRow);
                final int globalRow = filter.next();
                if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value) && !deletions.get(globalRow)) {
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Epoch scan for mapped rows whose float is in valueSet. A set lookup replaces the single
     * equality test; otherwise it follows the single-value epoch scan.
     */
    private void findExplicitRowsMatchingValues(final TFloatSet valueSet, long epoch,
            IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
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
                long rowVersion = version.readLong(chunkRow);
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

    /**
     * Unfiltered set scan over mapped rows, reached only from the search whose limit is asserted
     * to be 0.
     */
    private void findExplicitRowsMatchingValues(TFloatSet valueSet, int chunkBase, int chunkLimit, IBitmap result) {
        for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
            final int explicitRow = getExplicitRow(chunkRow);
            if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
                result.set(chunkBase + chunkRow);
            }
        }
    }

    /**
     * Filtered set scan. The rows iterator is stopped by getPhysicalSize(null), as in the other
     * filtered scans.
     */
    private void findExplicitRowsMatchingValues(
            TFloatSet valueSet, int chunkBase,
            IIntIterator rows,
            int limit, IBitmap result) {
        final int capacity = getPhysicalSize(null);
        if (limit == 0) {
            while (rows.hasNext()) {
                final int chunkRow = rows.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    return;
                }
                final int globalRow = rows.next();
                final int explicitRow = getExplicitRow(chunkRow);
                if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
                    result.set(globalRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            while (rows.hasNext()) {
                final int chunkRow = rows.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    return;
                }
                final int globalRow = rows.next();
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

    /**
     * Filtered set scan with deletions. Both branches test the mapping and deletions before the
     * set lookup, so the set is only queried for present, mapped rows.
     */
    private void findExplicitRowsInTransactionMatchingValues(
            final TFloatSet valueSet, IIntIterator filter, IBitmap deletions,
            int chunkBase, int limit, IBitmap result) {

        final int capacity = getPhysicalSize(null);
        if (limit == 0) {
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    return;
                }
                final int globalRow = filter.next();
                final int explicitRow = getExplicitRow(chunkRow);
                if (explicitRow != -1 && !deletions.get(globalRow)) {
                    if(matchExplicitValue(explicitRow, valueSet)) {
                        result.set(globalRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            while (filter.hasNext()) {
                final int chunkRow = filter.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    return;
                }
                final int globalRow = filter.next();
                final int explicitRow = getExplicitRow(chunkRow);
                if (explicitRow != -1 && !deletions.get(globalRow) && matchExplicitValue(explicitRow, valueSet)) {
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * As in the single-value transaction scan, these set variants accept rows at version 0.
     */
    private void findExplicitRowsInTransactionMatchingValues(
            TFloatSet valueSet, IChunkLong version,
            int chunkBase, int chunkLimit, int limit, IBitmap result) {

        // Covers mapped rows only. Its caller reaches it just when the query set held no null, so
        // null rows are never wanted here.
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
                        result.set(chunkBase+chunkRow);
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
                        result.set(chunkBase+chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Set scan with the version >= 0 rule and deletions. Both branches compute the global row
     * first, because deletions is indexed by it.
     */
    private void findExplicitRowsInTransactionMatchingValues(
            TFloatSet valueSet, IChunkLong version, int chunkBase,
            int chunkLimit, IBitmap deletions, int limit,
            IBitmap result) {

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
            for (int nmRow = 0; nmRow < chunkLimit; nmRow++) {
                final long rowVersion = version.readLong(nmRow);
                final int globalRow = nmRow + chunkBase;
                if (rowVersion >= 0 && !deletions.get(globalRow)) {
                    final int explicitRow = getExplicitRow(nmRow);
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



    /**
     * Combined epoch scan for a set that also contains null. A visible row matches when it is
     * unmapped or when its float is in valueSet, so one pass replaces a null scan plus a value
     * scan. Each accepted row adds one to the counter.
     */
    private void findAllRowsMatchingValues(final TFloatSet valueSet, long epoch,
            IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
        final long negEpoch = ~epoch;
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion > 0 || negEpoch > rowVersion) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    // Null rows are accepted without touching valueSet, which holds only the
                    // non-null floats.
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

    /**
     * Filtered combined scan for null plus floats, bounded by capacity(). The limit it receives
     * may already have been reduced to 0 by adaptLimitToChunk.
     */
    private void findAllRowsMatchingValues(TFloatSet valueSet,
            int chunkBase,
            IIntIterator iterator,
            int limit,
            IBitmap result) {
        final int capacity = capacity();
        if (limit == 0) {
            while (iterator.hasNext()) {
                final int chunkRow = iterator.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    return;
                }
                final int globalRow = iterator.next();
                final int explicitRow = getExplicitRow(chunkRow);
                if (explicitRow == -1) {
                    result.set(globalRow);
                } else if (matchExplicitValue(explicitRow, valueSet)) {
                    result.set(globalRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            while (iterator.hasNext()) {
                final int chunkRow = iterator.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    return;
                }
                final int globalRow = iterator.next();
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

    /**
     * Filtered combined scan that also skips deleted global rows before consulting the mapping.
     */
    private void findAllRowsInTransactionMatchingValues(TFloatSet valueSet,
            IIntIterator iterator,
            IBitmap deletions,
            int chunkBase,
            int limit,
            IBitmap result) {
        final int capacity = capacity();
        if (limit == 0) {
            while (iterator.hasNext()) {
                final int chunkRow = iterator.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    return;
                }
                final int globalRow = iterator.next();
                if(!deletions.get(globalRow)){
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
            while (iterator.hasNext()) {
                final int chunkRow = iterator.peek() - chunkBase;
                if (chunkRow >= capacity) {
                    return;
                }
                final int globalRow = iterator.next();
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
            }
        }
    }

    /**
     * Combined transaction scan: a row with a non-negative version matches when it is null or when
     * its float is in valueSet.
     */
    private void findAllRowsInTransactionMatchingValues(TFloatSet valueSet,
            IChunkLong version, int chunkBase, int chunkLimit,
            int limit, IBitmap result) {
        if (limit == 0) {
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                final long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0) {
                    final int explicitRow = getExplicitRow(chunkRow);
                    if (explicitRow == -1) {
                        result.set(chunkBase+chunkRow);
                    } else if (matchExplicitValue(explicitRow, valueSet)) {
                        result.set(chunkBase+chunkRow);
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
                        result.set(chunkBase+chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    } else if (matchExplicitValue(explicitRow, valueSet)) {
                        result.set(chunkBase+chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Combined transaction scan with deletions. It tests version and deletions together before the
     * mapping lookup.
     */
    private void findAllRowsInTransactionMatchingValues(TFloatSet valueSet,
            IChunkLong version, int chunkBase, int chunkLimit,
            IBitmap deletions, int limit, IBitmap result) {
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
            for (int nmRow = 0; nmRow < chunkLimit; nmRow++) {
                final long rowVersion = version.readLong(nmRow);
                final int globalRow = nmRow + chunkBase;
                if (rowVersion >= 0 && !deletions.get(globalRow)) {
                    final int explicitRow = getExplicitRow(nmRow);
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
     * Chooses the limit for a combined scan over chunkLimit rows; 0 stays 0, meaning unlimited,
     * and a partly filled chunk keeps its limit. For a full chunk, when the rows still wanted are
     * at least chunkLimit, the limit is dropped. With chunkSize 256, chunkLimit 256, limit 1000
     * and 500 rows found, 500 >= 256 gives 0. With 900 rows found, 100 < 256, so the limit stays
     * 1000.
     */
    private int adaptLimitToChunk(int limit, int currentResultSize, int chunkLimit){
        if(limit == 0){
            return limit;
        }
        if (chunkLimit < this.chunkSize) {
            // the chunk is not full: keep the limit
            return limit;
        }
        final int entriesToFill = limit - currentResultSize;
        if (entriesToFill >= chunkLimit) {
            // When we encounter a full chunk and there remain at least size of chunk entries to fill,
            // we can discard the limit.
            return 0;
        }
        return limit;
    }

    /**
     * Filtered variant with no scanned length, so chunkSize is the bound. With limit 300, 20 rows
     * found and chunkSize 256, 280 >= 256 gives 0.
     */
    private int adaptLimitToChunk(int limit, int currentResultSize){
        if(limit == 0){
            return limit;
        }
        final int entriesToFill = limit - currentResultSize;
        if (entriesToFill >= this.chunkSize) {
            return 0;
        }
        return limit;
    }

    /**
     * Looks up the stored float in the Trove set; explicitRow must not be -1.
     */
    private boolean matchExplicitValue(int explicitRow, final TFloatSet valueSet) {
        return valueSet.contains(getExplicitValue(explicitRow));
    }

    /**
     * The identity mapping keeps every row in place, so this chunk itself is returned. Any other
     * mapping goes to sparseChunkCompression with the same arguments.
     */
    @Override
    public IChunk<Float> compress(IRowMapping mapping,
            int[] arrayMapping,
            int newChunkSize,
            IChunkFactory<Float> defaultChunkCreator) {
        if (mapping == IdentityRowMapping.INSTANCE) {
            return this;
        } else {
            return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
        }
    }

    /**
     * Nesting one frequent-value chunk inside another is refused with an IllegalStateException.
     */
    @Override
    public IFrequentValueChunk<Float> createFrequentValueChunk(int chunkSize, Float frequentValue,
            IChunk<Float> underlyingChunk, IRowMapping mapping, boolean hasNullValues) {
        throw new IllegalStateException("Cannot build a frequent value chunk from a frequent-value chunk");
    }

    /**
     * Nulls are kept as they are: the request is served by the same compress path.
     */
    @Override
    public IChunk<Float> compressAsNotNullable(IRowMapping mapping, int[] arrayMapping, int newChunkSize,
            IChunkFactory<Float> defaultChunkCreator) {
        return compress(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
    }

    /**
     * Widens the float to a double; a null row throws from readFloat.
     */
    @Override
    public double readDouble(int position) {
        return readFloat(position);
    }

}
