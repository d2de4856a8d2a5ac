/*
 * Stores integers from 0 to 15 as 4-bit fields, sixteen to each 64-bit word, in native memory at
 * this.address, read and written through UNSAFE. readInt and writeInt find a value's word from
 * position >>> 4 and its bit offset from (position & 15) * 4. The other typed reads widen that
 * value. The find methods walk the chunk's rows, or a filter iterator, and keep rows that pass
 * version, transaction and deletion checks. Each kept row is mapped through localRow, compared
 * with the wanted value or value set, and set in the result bitmap; a non-zero limit stops the
 * walk early. Java serialization replaces the chunk with a Serializer that writes chunkSize and
 * the raw bytes, then rebuilds a fresh chunk from them.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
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
 * Huge 4-bit optimized direct storage.
 */
public final class DirectChunkHexa extends ADirectChunkPrimitiveInteger implements Serializable {

    /**
     * Used both as the number of bits per value and as log2 of the sixteen values per long word.
     * The shift (index << 2) and the 0xF masks in readInt and writeInt hard-code 4-bit fields, so
     * this constant cannot change on its own.
     */
    protected final static int PACK_ORDER = 4;

    public DirectChunkHexa(int chunkSize, INativeMemoryAllocator allocator) {
        // The byte size handed to the parent comes from computeSize, so native memory is rounded
        // up to whole 8-byte words.
        super(chunkSize, computeSize(chunkSize), allocator);
    }

    public static int computeSize(int chunkSize) {
        // Counts full 16-value words, then adds one for any leftover values. With chunkSize 100:
        // 100 >>> 4 = 6, and 6 << 4 = 96 != 100, so 7 words and 56 bytes. With chunkSize 32: 2
        // words and 16 bytes, with no rounding.
        int words = chunkSize >>> PACK_ORDER;
        if(words << PACK_ORDER != chunkSize)
            words++;
        return words << 3;
    }

    @Override
    public boolean isDead() {
        // Every chunk of this type reports itself live.
        return false;
    }

    @Override
    public boolean isNull(int position) {
        // Each slot always holds a number from 0 to 15 and there is no null marker, so no position
        // is null.
        return false;
    }

    @Override
    public int readInt(int position) {
        assert 0 <= position && position < this.capacity();
        // Byte offset of the word is (position / 16) * 8. For position 37 that is word 2, 16 bytes
        // past address; index 37 & 15 = 5 gives shift 20, so the value sits in bits 20 to 23.
        long bucket = UNSAFE.getLong(this.address + ((position >>> PACK_ORDER) << 3));
        int index = position & ((1 << PACK_ORDER) - 1);
        int shift = (index << 2);
        // Masking with 0xF after the shift keeps only this value's four bits, so the result is
        // always from 0 to 15 and never negative.
        return (int) (0xFL & (bucket >>> shift));
    }

    @Override
    public Integer read(int position) {
        // Boxes the stored value; every typed read below just widens the same 4-bit value.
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
        // Unboxes through an Integer cast, so a value of another type throws ClassCastException
        // and null throws NullPointerException.
        this.writeInt(position, (Integer)value);
    }

    @Override
    public void writeInt(int position, int value) {
        assert 0 <= position && position < this.capacity();

        // Same word and shift layout as readInt, so a write at a position is seen by a later read
        // at that position.
        int index = position & ((1 << PACK_ORDER) - 1);
        int shift = (index << 2);
        // The mask clears only this value's four bits, so the other fifteen values in the shared
        // word keep their contents through the read-modify-write.
        long mask = ~(((long) 0xF) << shift);
        // Only the low four bits of value are kept, with no range check. For example, 17 is stored
        // as 1 and -1 as 15; the assert covers only the position.
        long bucketContribution = ((long)(value & ((1 << PACK_ORDER) - 1))) << shift;
        // Reads the whole word, merges in the new value and writes it back. The sequence is not
        // atomic, so concurrent writers to the same word can lose an update.
        long oldBucket = UNSAFE.getLong(this.address + ((position >>> PACK_ORDER) << 3));
        long newBucket = (oldBucket & mask) | bucketContribution;
        UNSAFE.putLong(this.address + ((position >>> PACK_ORDER) << 3), newBucket);
    }

    @Override
    public int getBoundary() {
        // 15, the largest value a 4-bit field can hold; inRange uses it as the inclusive upper
        // bound.
        return (1 << (PACK_ORDER)) - 1;
    }

    @Override
    public int getOrder() {
        return PACK_ORDER;
    }

    @Override
    protected boolean inRange(int value) {
        // The find methods drop any query value outside 0 to 15 before scanning. That way 17
        // matches nothing, rather than matching the 1 that writeInt would have stored for it.
        return value >= 0 && value <= this.getBoundary();
    }

    @Override
    public void findRowsEqualTo(Object value, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result){
        // A null query matches nothing and leaves result unchanged.
        if(value == null){
            // Equal to null: not supported
            return;
        }
        // The Object is unboxed as an Integer; any other type throws ClassCastException.
        int match = (int) value;
        int chunkRow = 0;
        if (!this.inRange(match)){
            return;
        }
        // A non-negative row version always passes. A negative version v passes only when ~epoch >
        // v, which means ~v > epoch. For example, epoch 5 gives ~epoch = -6: v = -8 (~v = 7)
        // passes, and v = -4 (~v = 3) is skipped.
        long negEpoch = ~epoch;
        // A limit of 0 means no cap, so every matching row is set.
        if (limit == 0) {
            for (; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0 || negEpoch > rowVersion) {
                    // chunkRow is translated through mapping into the slot actually read. The hit
                    // is recorded at chunkBase + chunkRow, the unmapped global row.
                    int localRow = this.localRow(chunkRow, mapping);
                     if(equals(localRow, match)){
                         result.set(chunkBase+chunkRow);
                     }
                }
            }
        } else {
            // The count starts from bits already in result, so limit caps the bitmap's total, not
            // just this call's hits. If result already holds limit bits, the first match here
            // still gets set before the return.
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0 || negEpoch > rowVersion) {
                    int localRow = this.localRow(chunkRow, mapping);
                    if(equals(localRow, match)){
                        result.set(chunkBase+chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void findRowsEqualTo(Object value, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result){
        // Same as the epoch overload without a version check: every row below chunkLimit is a
        // candidate.
        if(value == null){
            // Equal to null: not supported
            return;
        }
        int match = (int) value;
        int chunkRow = 0;
        if (!this.inRange(match)) {
            return;
        }
        if (limit == 0) {
            for (; chunkRow < chunkLimit; chunkRow++) {
                int localRow = this.localRow(chunkRow, mapping);
                if(equals(localRow, match)){
                    result.set(chunkBase+chunkRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                int localRow = this.localRow(chunkRow, mapping);
                if(equals(localRow, match)){
                    result.set(chunkBase+chunkRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void findRowsEqualTo(Object value, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result){
        // Variant driven by a filter iterator of global row numbers instead of a row range.
        if(value == null){
            // Equal to null: not supported
            return;
        }
        int match = (int) value;
        if (!this.inRange(match)){
            return;
        }
        // Rows at or past this size belong to later chunks.
        int capacity = this.getPhysicalSize(mapping);
        if (limit == 0) {
            int chunkRow;
            // peek comes before next, so the first filter row at or past capacity is left
            // unconsumed in the iterator for the next chunk's call. chunkRow is the global row
            // minus chunkBase.
            while (filter.hasNext() && (chunkRow = (filter.peek() - chunkBase)) < capacity) {
                int localRow = this.localRow(chunkRow, mapping);
                // next is taken only after the bound check passes, so each row this loop handles
                // is consumed exactly once.
                int globalRow = filter.next();
                if(equals(localRow, match)){
                    result.set(globalRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            int chunkRow;
            while (filter.hasNext() && (chunkRow = (filter.peek() - chunkBase)) < capacity) {
                int localRow = this.localRow(chunkRow, mapping);
                int globalRow = filter.next();
                if(equals(localRow, match)){
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result){
        // Nulls and values outside 0 to 15 are dropped, since no stored value can equal them.
        TIntHashSet match = new TIntHashSet(values.size());
        for(Object v : values){
            if(v != null){
                int val = (int) v;
                if(this.inRange(val)){
                    match.add(val);
                }
            }
        }
        // An empty set, or one holding only nulls and out-of-range values, matches nothing, so the
        // scan is skipped.
        if (match.isEmpty()) {
            return;
        }
        int chunkRow = 0;
        long negEpoch = ~epoch;
        if (limit == 0) {
            for (; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0 || negEpoch > rowVersion) {
                    int localRow = this.localRow(chunkRow, mapping);
                    // Set membership is tested on the decoded value, not through the equals check
                    // the single-value overloads use.
                    if(match.contains(this.readInt(localRow))){
                        result.set(chunkBase+chunkRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0 || negEpoch > rowVersion) {
                    int localRow = this.localRow(chunkRow, mapping);
                    if(match.contains(this.readInt(localRow))){
                        result.set(chunkBase+chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInSet(Set<Object> values, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result){
        // Same set build as the epoch overload; the scan below has no version check.
        TIntHashSet match = new TIntHashSet(values.size());
        for(Object v : values){
            if(v != null){
                int val = (int) v;
                 if(this.inRange(val)){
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
                int localRow = this.localRow(chunkRow, mapping);
                 if(match.contains(this.readInt(localRow))){
                    result.set(chunkBase+chunkRow);
                }
             }
        } else {
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                int localRow = this.localRow(chunkRow, mapping);
                if(match.contains(this.readInt(localRow))){
                    result.set(chunkBase+chunkRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInSet(Set<Object> values, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result){
        // Set variant driven by the filter iterator, with the same peek-then-next bounding as the
        // single-value filter overload.
        TIntHashSet match = new TIntHashSet(values.size());
        for(Object v : values){
            if(v != null){
                int val = (int) v;
                 if(this.inRange(val)){
                    match.add(val);
                }
             }
        }
        if (match.isEmpty()) {
            return;
        }
        int capacity = this.getPhysicalSize(mapping);
        if (limit == 0) {
            int chunkRow;
            while (filter.hasNext() && (chunkRow = (filter.peek() - chunkBase)) < capacity) {
                int localRow = this.localRow(chunkRow, mapping);
                int globalRow = filter.next();
                 if(match.contains(this.readInt(localRow))){
                    result.set(globalRow);
                }
             }
        } else {
            int resultSize = result.cardinality();
            int chunkRow;
            while (filter.hasNext() && (chunkRow = (filter.peek() - chunkBase)) < capacity) {
                int localRow = this.localRow(chunkRow, mapping);
                int globalRow = filter.next();
                if(match.contains(this.readInt(localRow))){
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInTransactionEqualTo(Object value, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result){
        // Transaction variant: only rows whose version is non-negative are candidates, and no
        // epoch is compared.
        if(value == null){
            // Equal to null: not supported
            return;
        }
        int match = (int) value;
        if (!this.inRange(match)){
            return;
        }
        int chunkRow = 0;
        if (limit == 0) {
            for (; chunkRow < chunkLimit; chunkRow++) {
                // A negative version skips the row whatever its value.
                if (version.readLong(chunkRow) >= 0) {
                    int localRow = this.localRow(chunkRow, mapping);
                     if(equals(localRow, match)){
                         result.set(chunkBase+chunkRow);
                     }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                if (version.readLong(chunkRow) >= 0) {
                    int localRow = this.localRow(chunkRow, mapping);
                    if(equals(localRow, match)){
                        result.set(chunkBase+chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result){
        // Adds a deletions bitmap, looked up by global row, on top of the version check.
        if(value == null){
            // Equal to null: not supported
            return;
        }
        int match = (int) value;
        if (!this.inRange(match)){
            return;
        }
        int chunkRow = 0;
        if (limit == 0) {
            for (; chunkRow < chunkLimit; chunkRow++) {
                // The global row is computed before the checks because the deletions bitmap and
                // result both use global numbering.
                int globalRow = chunkBase + chunkRow;
                // Short-circuit order means the deletions bitmap is consulted only for rows with a
                // non-negative version.
                if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
                    int localRow = this.localRow(chunkRow, mapping);
                    if(equals(localRow, match)){
                        result.set(globalRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
                    int localRow = this.localRow(chunkRow, mapping);
                    if(equals(localRow, match)){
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
    public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result){
        // Filter-driven transaction variant. There is no version check here, only the deletions
        // bitmap and the value.
        if(value == null){
            // Equal to null: not supported
            return;
        }
        int match = (int) value;
        if (!this.inRange(match)){
            return;
        }
        int capacity = this.getPhysicalSize(mapping);
        if (limit == 0) {
            int chunkRow;
            while (filter.hasNext() && (chunkRow = (filter.peek() - chunkBase)) < capacity) {
                int localRow = this.localRow(chunkRow, mapping);
                 int globalRow = filter.next();
                // The deletion check runs first, so the stored value is compared only for rows not
                // marked deleted.
                if(!deletions.get(globalRow) && equals(localRow, match)){
                    result.set(globalRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            int chunkRow;
            while (filter.hasNext() && (chunkRow = (filter.peek() - chunkBase)) < capacity) {
                int localRow = this.localRow(chunkRow, mapping);
                int globalRow = filter.next();
                if(!deletions.get(globalRow) && equals(localRow, match)){
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result){
        // Set form of the version-only transaction scan.
        TIntHashSet match = new TIntHashSet(values.size());
        for(Object v : values){
            if(v != null){
                int val = (int) v;
                if(this.inRange(val)){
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
                if (version.readLong(chunkRow) >= 0) {
                    int localRow = this.localRow(chunkRow, mapping);
                    if(match.contains(this.readInt(localRow))){
                        result.set(chunkBase+chunkRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                if (version.readLong(chunkRow) >= 0) {
                    int localRow = this.localRow(chunkRow, mapping);
                    if(match.contains(this.readInt(localRow))){
                        result.set(chunkBase+chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result){
        // Set form of the transaction scan that also honours the deletions bitmap.
        TIntHashSet match = new TIntHashSet(values.size());
        for(Object v : values){
            if(v != null){
                int val = (int) v;
                if(this.inRange(val)){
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
                int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
                    int localRow = this.localRow(chunkRow, mapping);
                    if(match.contains(this.readInt(localRow))){
                        result.set(globalRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
                    int localRow = this.localRow(chunkRow, mapping);
                    if(match.contains(this.readInt(localRow))){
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
    public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result){
        // Set form of the filter-driven transaction scan.
        TIntHashSet match = new TIntHashSet(values.size());
        for(Object v : values){
            if(v != null){
                int val = (int) v;
                if(this.inRange(val)){
                    match.add(val);
                }
            }
        }
        if (match.isEmpty()) {
            return;
        }
        int capacity = this.getPhysicalSize(mapping);
        if (limit == 0) {
            int chunkRow;
            while (filter.hasNext() && (chunkRow = (filter.peek() - chunkBase)) < capacity) {
                int localRow = this.localRow(chunkRow, mapping);
                int globalRow = filter.next();
                // The row is consumed from the filter even when it is deleted or does not match.
                if(!deletions.get(globalRow) && match.contains(this.readInt(localRow))){
                    result.set(globalRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            int chunkRow;
            while (filter.hasNext() && (chunkRow = (filter.peek() - chunkBase)) < capacity) {
                int localRow = this.localRow(chunkRow, mapping);
                int globalRow = filter.next();
                if(!deletions.get(globalRow) && match.contains(this.readInt(localRow))){
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public IChunkFactory<Integer> getChunkCreatorForSparse(IChunkFactory<Integer> defaultChunkCreator){
        // Builds a factory that reuses the default creator's allocator, transient flag and
        // allocation settings. Its chunks come from allocateChunkPositiveInteger with this chunk's
        // order, 4, so sparse storage keeps the same 4-bit value range.
        return new ChunkFactory<>(
                defaultChunkCreator.getChunkAllocator(),
                defaultChunkCreator.isTransient(),
                defaultChunkCreator.getAllocationSettings(),
                (allocator,settings,size) -> allocator.allocateChunkPositiveInteger(size, this.getOrder()));
    }


    /**
     * Java serialization calls this hook and writes a Serializer in place of the chunk, whose
     * native memory is not part of normal field serialization.
     */
    Object writeReplace() throws ObjectStreamException {
        return new Serializer(this);
    }

    private static class Serializer implements Externalizable {
        /**
         * Holds the chunk to write, or the one rebuilt by readExternal, until readResolve returns
         * it.
         */
        DirectChunkHexa chunk = null;

        /**
         * Externalizable needs a public no-argument constructor; deserialization uses it and then
         * calls readExternal.
         */
        public Serializer() {
        }

        Serializer(DirectChunkHexa chunk) {
            this.chunk = chunk;
        }

        Object readResolve() throws ObjectStreamException {
            // After readExternal has filled chunk, deserialization swaps the Serializer back for
            // the rebuilt chunk.
            return this.chunk;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            final DirectChunkHexa chunk = this.chunk;
            final int chunkSize = chunk.chunkSize;
            // chunkSize is written first so the reader can allocate a chunk of the same size
            // before reading the bytes.
            out.writeInt(chunkSize);
            // Copies the whole native region byte by byte, padding bytes in the last word
            // included.
            for (long i = 0; i < chunk.size; i +=1) {
                out.writeByte(chunk.UNSAFE.getByte(chunk.address + i));
            }
        }


        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            final int chunkSize = in.readInt();
            // A new chunk is allocated from the shared native allocator. Its size is set by this
            // constructor, so the loop below reads as many bytes as the writer wrote only when
            // chunkSize matches.
            DirectChunkHexa chunk = new DirectChunkHexa(chunkSize, Chunks.allocator().getNativeMemoryAllocator());
            // Bytes go back in the order they were written, so each word keeps the layout readInt
            // expects.
            for(int i = 0;  i < chunk.size; i += 1){
                chunk.UNSAFE.putByte(chunk.address + i, in.readByte());
            }
            // Stored here so readResolve can return the rebuilt chunk.
            this.chunk = chunk;
        }
    }
}
