/*
 * Stores a fixed number of small non-negative integers in a block of native memory accessed
 * through UNSAFE, using two bits per value, so every position holds a value from 0 to 3. Positions
 * are grouped thirty-two to a 64-bit word. readInt and writeInt find the word and the bit pair
 * inside it. The query methods build on readInt: they scan chunk rows, translate each one through
 * an IRowMapping, and set matching global rows in a result bitmap. Version chunks, deletion
 * bitmaps, row filters and a result limit narrow the search, and Java serialization goes through a
 * nested Externalizable proxy that copies the raw bytes.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

import gnu.trove.set.hash.TIntHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

/**
 * Direct chunk that packs 4 integers in 1 bytes, allocated in direct memory.
 */
public final class DirectChunkQuad extends ADirectChunkPrimitiveInteger implements Serializable {

    /**
     * Base-two logarithm of the number of two-bit slots per 64-bit word: 1 << 5 = 32 slots, so
     * position >>> 5 selects the word and position & 31 selects the slot within it.
     */
    protected final static int PACK_ORDER = 5;
    
    /**
     * Hands the parent constructor the byte size from computeSize together with the allocator; the
     * address and size fields used elsewhere in this class are inherited from there.
     */
    public DirectChunkQuad(int chunkSize, INativeMemoryAllocator allocator) {
        super(chunkSize, computeSize(chunkSize), allocator);
    }
    
    /**
     * Rounds chunkSize up to whole 64-bit words and returns the byte count. Example: 100 >>> 5 =
     * 3, and 3 << 5 = 96 differs from 100, so words becomes 4 and the result is 32 bytes; for 64
     * the shift is exact, giving 2 words and 16 bytes.
     */
    public static int computeSize(int chunkSize) {
        int words = chunkSize >>> PACK_ORDER;
        if(words << PACK_ORDER != chunkSize) {
            words++;
        }
        return words << 3; // long == 8
    }
    
    @Override
    public boolean isDead() {
        return false;
    }

    /**
     * Any bit pair decodes to some value from 0 to 3, so there is no encoding for null and no
     * position reports it.
     */
    @Override
    public boolean isNull(int position) {
        return false;
    }
    
    /**
     * Loads the whole word that holds the position and extracts its two bits. Example: position 37
     * reads the word at byte offset (37 >>> 5) << 3 = 8, its slot is 37 & 31 = 5, the shift is 10,
     * and bits 10 and 11 come back as a value from 0 to 3.
     */
    @Override
    public int readInt(int position) {
        // Callers must keep position below capacity(); this check only runs when assertions are
        // enabled.
        assert 0 <= position && position < capacity();
        
        long bucket = UNSAFE.getLong(address + (position >>> PACK_ORDER << 3));
        int index = position & ((1 << PACK_ORDER) - 1);
        int shift = index << 1;
        
        return (int) (bucket >>> shift & 3);
    }

    @Override
    public Integer read(int position) {
        return readInt(position);
    }

    /**
     * The wider readers only widen the two-bit value, so they also return 0 to 3.
     */
    @Override
    public long readLong(int position) {
        return readInt(position);
    }

    @Override
    public float readFloat(int position) {
        return readInt(position);
    }

    @Override
    public double readDouble(int position) {
        return readInt(position);
    }

    /**
     * The cast and unboxing throw on a non-Integer or a null value.
     */
    @Override
    public void write(int position, Object value) {
        writeInt(position, (Integer)value);
    }

    /**
     * Read-modify-write of one word: mask clears the target bit pair, the new bits are ORed in,
     * and the word is stored back, leaving the other 31 slots unchanged. Only the low two bits of
     * value survive, and inRange is not applied here, so writing 5 stores 1 and writing -1 stores
     * 3. Example: position 3 with value 2 gives shift 6, and the contribution is 2L << 6 = 128.
     */
    @Override
    public void writeInt(int position, int value) {
        int index = position & ((1 << PACK_ORDER) - 1);
        int shift = index << 1;
        
        // The 3L literal keeps the shift in 64-bit arithmetic. An int 3 shifted by 32 or more
        // would wrap the shift distance and hit the wrong bits.
        long mask = ~(3L << shift); 
        
        long bucketContribution = ((long) (value & 3)) << shift;
        
        long oldBucket = UNSAFE.getLong(address + (position >>> PACK_ORDER << 3));
        long newBucket = (oldBucket & mask) | bucketContribution;
        
        UNSAFE.putLong(address + (position >>> PACK_ORDER << 3), newBucket);
    }

    /**
     * Largest storable value: (2 << 1) - 1 = 3, which matches the two bits reported by getOrder.
     */
    @Override
    public int getBoundary() {
        return (2 << 1) - 1; // 2 bits
    }
    
    @Override
    public int getOrder() {
        return 2;
    }

    /**
     * The query methods use this to discard values that can never be stored, either returning
     * early or dropping them from the candidate set.
     */
    @Override
    protected boolean inRange(int value) {
        return value >= 0 && value <= getBoundary();
    }
    
    /**
     * Version-filtered equality scan over chunk rows 0 to chunkLimit - 1. A row is considered when
     * its version is non-negative or when ~epoch is greater than it. For example, with epoch 5,
     * ~epoch is -6, so version -7 qualifies and -3 does not. Matches are set at chunkBase +
     * chunkRow, and the comparison goes through the inherited equals.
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
            IBitmap result) {
        // A null or out-of-range value cannot equal any stored two-bit value, so result is left
        // untouched.
        if(value == null) {
            return;
        }
        int match = (Integer) value;
        if(!inRange(match)) {
            return;
        }
        long negEpoch = ~epoch;
        int chunkRow = 0;
        int localRow;
        // A limit of 0 means unbounded. The other branch is the same loop plus a count check after
        // each hit.
        if(limit == 0) {
            for(; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                if(rowVersion >= 0 || negEpoch > rowVersion) {
                    localRow = localRow(chunkRow, mapping);
                    if(equals(localRow, match)) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            // Counting starts from the bits already in result, so limit caps the bitmap's total
            // rather than this chunk's additions. For example, 8 existing bits with limit 10 allow
            // at most 2 more. The check runs after setting, so a result already at or past limit
            // still receives one more match.
            int resultSize = result.cardinality();
            for(; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                if(rowVersion >= 0 || negEpoch > rowVersion) {
                    localRow = localRow(chunkRow, mapping);
                    if(equals(localRow, match)) {
                        result.set(chunkBase + chunkRow);
                        if(++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Same scan without version checks: every row below chunkLimit is mapped and compared.
     */
    @Override
    public void findRowsEqualTo(
            Object value, 
            int chunkBase, 
            int chunkLimit,  
            IRowMapping mapping, 
            int limit, 
            IBitmap result) {
        if(value == null) {
            return;
        }
        int match = (Integer) value;
        if(!inRange(match)) {
            return;
        }
        int chunkRow = 0;
        int localRow;
        if(limit == 0) {
            for(; chunkRow < chunkLimit; chunkRow++) {
                localRow = localRow(chunkRow, mapping);
                if(equals(localRow, match)) {
                    result.set(chunkBase + chunkRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            for(; chunkRow < chunkLimit; chunkRow++) {
                localRow = localRow(chunkRow, mapping);
                if(equals(localRow, match)) {
                    result.set(chunkBase + chunkRow);
                    if(++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Visits only the global rows supplied by filter, in its order, and converts each one to a
     * chunk row by subtracting chunkBase. The loop peeks before consuming, so the first row at or
     * beyond getPhysicalSize(mapping) stays in the iterator for the next chunk. Rows before it are
     * consumed whether or not they match.
     */
    @Override
    public void findRowsEqualTo(
            Object value, 
            IIntIterator filter,            
            int chunkBase, 
            IRowMapping mapping,
            int limit, 
            IBitmap result) {
        if(value == null) {
            return;
        }
        int match = (Integer) value;
        if(!inRange(match)) {
            return;
        }
        int capacity = getPhysicalSize(mapping);
        int chunkRow, localRow, globalRow;
        if(limit != 0) {
            int resultSize = result.cardinality();
            // peek has to come before next: localRow is derived from the peeked row, and a row
            // outside this chunk ends the loop without being consumed.
            while(filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
                localRow = localRow(chunkRow, mapping);
                globalRow = filter.next();
                if(equals(localRow, match)) {
                    result.set(globalRow);
                    // When the limit is reached, the matched row has already been consumed and any
                    // later rows remain in filter.
                    if(++resultSize >= limit) {
                        return;
                    }
                }
            }
        } else {
            while(filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
                localRow = localRow(chunkRow, mapping);
                globalRow = filter.next();
                if(equals(localRow, match)) {
                    result.set(globalRow);
                }
            }
        }
    }
    
    /**
     * Set version of the versioned scan: the candidate values are first reduced to a TIntHashSet,
     * then each visible row's value is read with readInt and looked up in it.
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
            IBitmap result) {
        // Null entries and values outside 0 to 3 are dropped, and a non-Integer element throws
        // ClassCastException. For example, {1, 7, null} reduces to {1}. If nothing survives, no
        // row can match and the method returns before scanning.
        TIntHashSet match = new TIntHashSet(values.size());
        for(Object value : values) {
            if(value != null) {
                int val = (Integer) value;
                if(inRange(val)) {
                    match.add(val);
                }
            }
        }
        if(match.isEmpty()) {
            return;
        }
        int chunkRow = 0;
        int localRow;
        // Same visibility rule as the versioned equality scan: the version is non-negative, or it
        // is below ~epoch.
        long negEpoch = ~epoch;
        if(limit == 0) {
            for(; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                if(rowVersion >= 0 || negEpoch > rowVersion) {
                    localRow = localRow(chunkRow, mapping);
                    if(match.contains(readInt(localRow))) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for(; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                if(rowVersion >= 0 || negEpoch > rowVersion) {
                    localRow = localRow(chunkRow, mapping);
                    if(match.contains(readInt(localRow))) {
                        result.set(chunkBase + chunkRow);
                        if(++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Unversioned set scan over the rows below chunkLimit, counting toward limit the same way as
     * the equality variants.
     */
    @Override
    public void findRowsInSet(
            Set<Object> values, 
            int chunkBase,
            int chunkLimit,
            IRowMapping mapping,
            int limit, 
            IBitmap result) {
        TIntHashSet match = new TIntHashSet(values.size());
        for(Object value : values) {
            if(value != null) {
                int val = (Integer) value;
                if(inRange(val)) {
                    match.add(val);
                }
            }
        }
        if(match.isEmpty()) {
            return;
        }
        int chunkRow = 0;
        int localRow;
        if(limit == 0) {
            for(; chunkRow < chunkLimit; chunkRow++) {
                localRow = localRow(chunkRow, mapping);
                if(match.contains(readInt(localRow))) {
                    result.set(chunkBase + chunkRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            for(; chunkRow < chunkLimit; chunkRow++) {
                localRow = localRow(chunkRow, mapping);
                if(match.contains(readInt(localRow))) {
                    result.set(chunkBase + chunkRow);
                    if(++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Filtered set scan; filter is consumed and stopped exactly as in the filtered equality
     * search.
     */
    @Override
    public void findRowsInSet(
            Set<Object> values, 
            IIntIterator filter,
            int chunkBase,
            IRowMapping mapping,
            int limit, 
            IBitmap result) {
        TIntHashSet match = new TIntHashSet(values.size());
        for(Object value : values) {
            if(value != null) {
                int val = (Integer) value;
                if(inRange(val)) {
                    match.add(val);
                }
            }
        }
        if(match.isEmpty()) {
            return;
        }
        int capacity = getPhysicalSize(mapping);
        int chunkRow, localRow, globalRow;
        if(limit != 0) {
            int resultSize = result.cardinality();
            while(filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
                localRow = localRow(chunkRow, mapping);
                globalRow = filter.next();
                if(match.contains(readInt(localRow))) {
                    result.set(globalRow);
                    if(++resultSize >= limit) {
                        return;
                    }
                }
            }
        } else {
            while(filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
                localRow = localRow(chunkRow, mapping);
                globalRow = filter.next();
                if(match.contains(readInt(localRow))) {
                    result.set(globalRow);
                }
            }
        }
    }

    /**
     * Transaction-scoped equality scan: only rows whose version is non-negative are considered,
     * and there is no epoch comparison.
     */
    @Override
    public void findRowsInTransactionEqualTo(
            Object value, 
            IChunkLong version, 
            int chunkBase, 
            int chunkLimit, 
            IRowMapping mapping, 
            int limit, 
            IBitmap result) {
        if(value == null) {
            return;
        }
        int match = (Integer) value;
        if(!inRange(match)) {
            return;
        }
        int chunkRow = 0;
        int localRow;
        if(limit == 0) {
            for(; chunkRow < chunkLimit; chunkRow++) {
                if(version.readLong(chunkRow) >= 0) {
                    localRow = localRow(chunkRow, mapping);
                    if(equals(localRow, match)) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for(; chunkRow < chunkLimit; chunkRow++) {
                if(version.readLong(chunkRow) >= 0) {
                    localRow = localRow(chunkRow, mapping);
                    if(equals(localRow, match)) {
                        result.set(chunkBase + chunkRow);
                        if(++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Adds a deletions bitmap indexed by global row. A row set in it is skipped even when its
     * version is non-negative.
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
            IBitmap result) {
        if(value == null) {
            return;
        }
        int match = (Integer) value;
        if(!inRange(match)) {
            return;
        }
        int chunkRow = 0;
        int localRow, globalRow;
        if(limit == 0) {
            for(; chunkRow < chunkLimit; chunkRow++) {
                // The global row is computed first because both the deletions lookup and the
                // result bit use it.
                globalRow = chunkBase + chunkRow;
                if(version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
                    localRow = localRow(chunkRow, mapping);
                    if(equals(localRow, match)) {
                        result.set(globalRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for(; chunkRow < chunkLimit; chunkRow++) {
                globalRow = chunkBase + chunkRow;
                if(version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
                    localRow = localRow(chunkRow, mapping);
                    if(equals(localRow, match)) {
                        result.set(globalRow);
                        if(++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Filtered transaction variant with no version chunk: each filtered row is rejected only when
     * deletions has it set. The deletion test comes first, so deleted rows are never compared.
     */
    @Override
    public void findRowsInTransactionEqualTo(
            Object value, 
            IIntIterator filter, 
            IBitmap deletions, 
            int chunkBase, 
            IRowMapping mapping, 
            int limit, 
            IBitmap result) {
        if(value == null) {
            return;
        }
        int match = (Integer) value;
        if(!inRange(match)) {
            return;
        }
        int capacity = getPhysicalSize(mapping);
        int chunkRow, localRow, globalRow;
        if(limit != 0) {
            int resultSize = result.cardinality();
            while(filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
                localRow = localRow(chunkRow, mapping);
                globalRow = filter.next();
                if(!deletions.get(globalRow) && equals(localRow, match)) {
                    result.set(globalRow);
                    if(++resultSize >= limit) {
                        return;
                    }
                }
            }
        } else {
            while(filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
                localRow = localRow(chunkRow, mapping);
                globalRow = filter.next();
                if(!deletions.get(globalRow) && equals(localRow, match)) {
                    result.set(globalRow);
                }
            }
        }
    }
    
    /**
     * Set form of the transaction scan: rows with a non-negative version whose value is in the
     * reduced set are reported.
     */
    @Override
    public void findRowsInTransactionInSet(
            Set<Object> values, 
            IChunkLong version, 
            int chunkBase, 
            int chunkLimit, 
            IRowMapping mapping, 
            int limit, 
            IBitmap result) {
        TIntHashSet match = new TIntHashSet(values.size());
        for(Object value : values) {
            if(value != null) {
                int val = (Integer) value;
                if(inRange(val)) {
                    match.add(val);
                }
            }
        }
        if(match.isEmpty()) {
            return;
        }
        int chunkRow = 0;
        int localRow;
        if(limit == 0) {
            for(; chunkRow < chunkLimit; chunkRow++) {
                if(version.readLong(chunkRow) >= 0) {
                    localRow = localRow(chunkRow, mapping);
                    if(match.contains(readInt(localRow))) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for(; chunkRow < chunkLimit; chunkRow++) {
                if(version.readLong(chunkRow) >= 0) {
                    localRow = localRow(chunkRow, mapping);
                    if(match.contains(readInt(localRow))) {
                        result.set(chunkBase + chunkRow);
                        if(++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Combines the non-negative version check and the deletions bitmap with set membership,
     * testing in that order.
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
            IBitmap result) {
        TIntHashSet match = new TIntHashSet(values.size());
        for(Object value : values) {
            if(value != null) {
                int val = (Integer) value;
                if(inRange(val)) {
                    match.add(val);
                }
            }
        }
        if(match.isEmpty()) {
            return;
        }
        int chunkRow = 0;
        int localRow, globalRow;
        if(limit == 0) {
            for(; chunkRow < chunkLimit; chunkRow++) {
                globalRow = chunkBase + chunkRow;
                if(version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
                    localRow = localRow(chunkRow, mapping);
                    if(match.contains(readInt(localRow))) {
                        result.set(globalRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for(; chunkRow < chunkLimit; chunkRow++) {
                globalRow = chunkBase + chunkRow;
                if(version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
                    localRow = localRow(chunkRow, mapping);
                    if(match.contains(readInt(localRow))) {
                        result.set(globalRow);
                        if(++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Filtered set search within a transaction: deletions is checked before membership, and filter
     * is handled as in the filtered equality searches.
     */
    @Override
    public void findRowsInTransactionInSet(
            Set<Object> values, 
            IIntIterator filter, 
            IBitmap deletions, 
            int chunkBase, 
            IRowMapping mapping, 
            int limit, 
            IBitmap result) {
        TIntHashSet match = new TIntHashSet(values.size());
        for(Object value : values) {
            if(value != null) {
                int val = (Integer) value;
                if(inRange(val)) {
                    match.add(val);
                }
            }
        }
        if(match.isEmpty()) {
            return;
        }
        int capacity = getPhysicalSize(mapping);
        int chunkRow, localRow, globalRow;
        if(limit != 0) {
            int resultSize = result.cardinality();
            while(filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
                localRow = localRow(chunkRow, mapping);
                globalRow = filter.next();
                if(!deletions.get(globalRow) && match.contains(readInt(localRow))) {
                    result.set(globalRow);
                    if(++resultSize >= limit) {
                        return;
                    }
                }
            }
        } else {
            while(filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
                localRow = localRow(chunkRow, mapping);
                globalRow = filter.next();
                if(!deletions.get(globalRow) && match.contains(readInt(localRow))) {
                    result.set(globalRow);
                }
            }
        }
    }

    /**
     * Returns a factory that keeps the default factory's allocator, transient flag and allocation
     * settings. Each chunk it makes comes from allocateChunkPositiveInteger at this chunk's order
     * of 2, and the settings argument the lambda receives is ignored. The lambda captures this
     * only to call getOrder.
     */
    @Override
    public IChunkFactory<Integer> getChunkCreatorForSparse(IChunkFactory<Integer> defaultChunkCreator) {
        return 
                new ChunkFactory<Integer>(
                        defaultChunkCreator.getChunkAllocator(), 
                        defaultChunkCreator.isTransient(), 
                        defaultChunkCreator.getAllocationSettings(), 
                        (IChunkAllocator allocator, IAllocationSettings allocationSettings, int size) -> allocator.allocateChunkPositiveInteger(size, this.getOrder()));
    }
    
    /**
     * Java serialization calls this to write a Serializer in place of the chunk, so the native
     * block reaches the stream as plain bytes.
     */
    Object writeReplace() throws ObjectStreamException {
        return new DirectChunkQuad.Serializer(this);
    }
    
    /**
     * Externalizable proxy: writeExternal stores chunkSize followed by the raw bytes, readExternal
     * rebuilds a chunk of that size and refills it, and readResolve returns the rebuilt chunk, so
     * readers receive a DirectChunkQuad.
     */
    private static class Serializer implements Externalizable {

        DirectChunkQuad chunk;
        
        /**
         * Externalizable needs a public no-argument constructor to create the proxy before
         * readExternal runs.
         */
        public Serializer() {
        }
        
        Serializer(DirectChunkQuad chunk) {
            this.chunk = chunk;
        }
        
        Object readResolve() throws ObjectStreamException {
            return chunk;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            DirectChunkQuad chunk = this.chunk;
            int chunkSize = chunk.chunkSize;
            out.writeInt(chunkSize);
            // Copies size bytes one at a time, so the stream holds the packed words exactly as
            // they are laid out in native memory, including the platform's byte order within each
            // word.
            for(long i = 0L; i < chunk.size; i++) {
                out.writeByte(UNSAFE.getByte(chunk.address + i));
            }
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            int chunkSize = in.readInt();
            // The new block comes from the shared Chunks allocator. Given the same chunkSize, the
            // constructor passes the same computeSize result, so the loop reads as many bytes as
            // writeExternal wrote.
            DirectChunkQuad chunk = new DirectChunkQuad(chunkSize, Chunks.allocator().getNativeMemoryAllocator());
            for(int i = 0; i < chunk.size; i++) {
                UNSAFE.putByte(chunk.address + i, in.readByte());
            }
            // chunk is assigned only after every byte is copied, and readResolve then hands it
            // back in place of the proxy.
            this.chunk = chunk;
        }
        
    }
    
}
