/*
 * Stores a column of 0/1 values packed 64 to a long in native memory and scans it for rows equal
 * to a value or contained in a set of values. A position is read or written by splitting it into a
 * word index and a bit shift inside that word. Each search method first narrows its filter to 0 or
 * 1 with inRange, then walks rows by index or by an iterator of global row ids. Rows are
 * translated through a row mapping, optionally screened by a deletion-epoch chunk or an exclusion
 * bitmap, and matches are set in a result bitmap. Serialization swaps the chunk for a nested
 * Externalizable that writes the bit count and the raw bytes, and rebuilds a fresh native chunk on
 * read.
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
 * Bit p lives in the 64-bit word p >>> 6 at bit p & 63, counted from the least significant bit.
 * The words are read and written through UNSAFE at the inherited address, and size is the byte
 * length that computeSize returns.
 */
public final class DirectChunkBits extends ADirectChunkPrimitiveInteger implements Serializable {

    /**
     * Number of bits needed to pack the int to read within a block. Packing in 64 bits means that we will divide by 2^6 the int position to read, and offset the
     * position by a value ranging 0->63 (2^6-1).
     */
    protected static final int PACK_ORDER = 6;
    
    /**
     * Compute size required to store N bits
     * 
     * @param chunkSize
     *            size in bits of the chunk to store
     * 
     * @return size in bytes used by this chunk
     */
    public static int computeSize(int chunkSize) {
        // Rounds up to whole 64-bit words: 100 bits gives 1 word here, 1 << 6 = 64 differs from
        // 100, so 2 words and 16 bytes. 128 bits gives exactly 2 words with no extra word, and 0
        // bits gives 0 bytes.
        int words = chunkSize >>> PACK_ORDER;
        
        // If chunkSize isn't a multiple of 2^(PACK_ORDER), add a word to store it
        if ((words << PACK_ORDER) != chunkSize) {
            ++words;
        }
        
        // Return the number of bytes required to store this numbers of words
        return words << 3;
    }
    
    /**
     * Create a new chunk able of storing chunkSize bits 
     * 
     * @param chunkSize size of the chunk to create
     * @param atomicNativeMemoryAllocator memory allocator to use
     */
    public DirectChunkBits(int chunkSize, final INativeMemoryAllocator atomicNativeMemoryAllocator) {
        // chunkSize is the capacity in bits, while the second argument is the byte count the
        // superclass hands to the allocator.
        super(chunkSize, computeSize(chunkSize), atomicNativeMemoryAllocator);
    }
    
    /**
     * This chunk is never dead
     *
     * @return Always false
     */
    @Override
    public boolean isDead() {
        return false;
    }
    
    /**
     * This chunk does not accept NULL values
     *
     * @return Always false
     */
    @Override
    public boolean isNull(int position) {
        return false;
    }
    
    /**
     * @return Always 1
     */
    @Override
    public int getBoundary() {
        return 1;
    }
    
    /**
     * @return Always 1 bit
     */
    @Override
    public int getOrder() {
        return 1;
    }
    
    /**
     * 
     * @param position Position of the value to read from the chunk
     * @return an integer
     */
    @Override
    public int readInt(int position) {
        // The assert only runs when assertions are enabled, so the caller must keep position
        // within capacity.
        assert 0 <= position && position < capacity();

        // Example: position 70 gives word 1, byte offset 8 and shift 6, so bit 6 of the second
        // long is returned.
        int pos = position >>> PACK_ORDER;
        int offset = pos << 3;
        int shift = (position & (64 - 1));
        // The whole word is loaded, then shifted down and masked with 1L, so the result is always
        // 0 or 1.
        long bucket = UNSAFE.getLong(address + offset);
        
        // Extract the bit
        return (int) ((bucket >>> shift) & 1L);
    }
    
    /**
     * 
     * @param position Position of the value to read from the chunk
     * @return an integer
     */
    @Override
    public Integer read(int position) {
        // Boxes the 0 or 1 returned by readInt.
        return readInt(position);
    }

    /**
     * 
     * @param position Position of the value to read from the chunk
     * @return a long
     */
    @Override
    public long readLong(int position) {
        // Widens the bit to a long, so the result is 0 or 1.
        return readInt(position);
    }

    /**
     * 
     * @param position Position of the value to read from the chunk
     * @return a float
     */
    @Override
    public float readFloat(int position) {
        // Widens the bit to a float, giving 0.0f or 1.0f.
        return readInt(position);
    }


    /**
     * 
     * @param position Position of the value to read from the chunk
     * @return a double
     */
    @Override
    public double readDouble(int position) {
        // Widens the bit to a double, giving 0.0 or 1.0.
        return readInt(position);
    }    
    
    /**
     * Write an integer into this chunk at position
     * 
     * @param position position of the value to write 
     * @param value the value to write 
     */
    @Override
    public void write(int position, Object value){
        // The cast unboxes an Integer, so a null value throws NullPointerException and any other
        // type throws ClassCastException.
        writeInt(position, (int) value);
    }
        
    /**
     * Write an integer into this chunk at position. 
     * 
     * @param position position of the value to write 
     * @param value the value to write 
     */
    @Override
    public void writeInt(int position, int value) {
        assert 0 <= position && position < capacity();
        
        // Same word index, byte offset and shift as readInt, so a write at position 70 touches bit
        // 6 of the long at byte offset 8.
        int pos = position >>> PACK_ORDER;
        int offset = pos << 3;
        int shift = (position & (64 - 1));
        // The mask clears only the target bit and keeps the other 63 bits of the word.
        long mask = ~(1L << shift);
        // The value is ORed in after shifting, so only 0 or 1 leave the neighbouring bits of the
        // word as they were.
        long bit = ((long)value) << shift;
        // Read-modify-write of the full 64-bit word: the old word is loaded, the target bit
        // replaced, and the whole word stored back.
        long before = UNSAFE.getLong(address + offset);
        long after = (before & mask) | bit;

        UNSAFE.putLong(address + offset, after);
    }

    /**
     * Fill this chunk with a single value
     * 
     * @param value the value used to fill the chunk values
     */
    @Override
    public void fill(int value){
        // Any non-zero value sets every byte to 0xFF, so fill(2) also yields all ones. Padding
        // bits past chunkSize in the last word are filled as well.
        if (value == 0)
            UNSAFE.setMemory(address, size, (byte) 0);
        else
            UNSAFE.setMemory(address, size, (byte) -1);                
    }
    
    /**
     * Leaves the native memory untouched, so the stored bits survive a reset.
     */
    @Override
    public void reset() {
        
    }
    
    /**
     * Return true if the value can be encoded in this chunk
     * 
     * @param value value to encode
     * @return true if the value can be encoded in this chunk
     */
    @Override
    protected boolean inRange(int value) {
        // With a boundary of 1 only 0 and 1 pass, which lets searches for other values return
        // before scanning.
        return (value >= 0) && (value <= this.getBoundary());
    }

    /**
     * Scans logical rows 0 to chunkSize-1, skipping rows whose deletion epoch fails the check, and
     * sets chunkOffset plus the row index in results for every bit equal to the filter.
     */
    @Override
    public void findRowsEqualTo(Object filter, long deletionvalue, IChunkLong deletions, final int chunkOffset, final int chunkSize, IRowMapping rowMapping,
            final int maxResults, IBitmap results) {
        // A null filter matches nothing and leaves results unchanged.
        if (filter == null) {
            return;
        }
        // Unboxes the filter. A filter of 2 or -1 fails inRange and returns at once, since no bit
        // can hold it.
        int value = (int) filter;
        if (!this.inRange(value)) {
            return;
        }
        int start = 0;
        int size = chunkSize;
        int i = start;
        // Example: deletionvalue 5 gives ~5 = -6, so a negative epoch of -7 passes the check below
        // while -6 and -1 do not.
        long negDeletionValue = ~deletionvalue;
        // A maxResults of 0 means no limit, so this branch never counts matches.
        if (maxResults == 0) {
            while (i < size) {
                long epoch = deletions.readLong(i);
                // A row is kept when its epoch is non-negative, or negative and strictly below
                // ~deletionvalue.
                if ((epoch >= 0) || (negDeletionValue > epoch)) {
                    // localRow turns the logical index into the physical row to read, but the
                    // result uses the logical index plus chunkOffset.
                    final int chunkRow = this.localRow(i, rowMapping);
                    if (this.equals(chunkRow, value)) {
                        final int globalRow = chunkOffset + i;
                        results.set(globalRow);
                    }
                }
                i++;
            }
        } else {
            // The counter starts from bits already in results, so earlier chunks count toward the
            // limit. With cardinality 9 and maxResults 10 the first match here brings it to 10 and
            // the method returns.
            int totalResults = results.cardinality();
            while (i < size) {
                long epoch = deletions.readLong(i);
                if ((epoch >= 0) || (negDeletionValue > epoch)) {
                    final int chunkRow = this.localRow(i, rowMapping);
                    if (this.equals(chunkRow, value)) {
                        final int globalRow = chunkOffset + i;
                        results.set(globalRow);

                        totalResults++;
                        // Returns as soon as the limit is reached, leaving later rows unscanned.
                        if (totalResults >= maxResults) {
                            return;
                        }
                    }
                }
                i++;
            }
        }
    }

    /**
     * Same scan as the deletion-aware overload, but every row from 0 to chunkSize-1 is considered.
     */
    @Override
    public void findRowsEqualTo(Object filter, final int chunkOffset, final int chunkSize, IRowMapping rowMapping, final int maxResults, IBitmap results) {
        if (filter == null) {
            return;
        }
        int value = (int) filter;
        if (!this.inRange(value)) {
            return;
        }
        int start = 0;
        int size = chunkSize;
        int i = start;
        if (maxResults == 0) {
            while (i < size) {
                final int chunkRow = this.localRow(i, rowMapping);
                if (this.equals(chunkRow, value)) {
                    final int globalRow = chunkOffset + i;
                    results.set(globalRow);
                }
                i++;
            }
        } else {
            int totalResults = results.cardinality();
            while (i < size) {
                final int chunkRow = this.localRow(i, rowMapping);
                if (this.equals(chunkRow, value)) {
                    final int globalRow = chunkOffset + i;
                    results.set(globalRow);

                    totalResults++;
                    if (totalResults >= maxResults) {
                        return;
                    }
                }
                i++;
            }
        }
    }

    /**
     * Walks global row ids from the iterator instead of a range, stopping at the first id that
     * falls outside this chunk.
     */
    @Override
    public void findRowsEqualTo(Object filter, IIntIterator si, int iteratorOffset, IRowMapping rowMapping,
            final int maxResults, IBitmap results) {
        if (filter == null) {
            return;
        }
        
        int value = (int) filter;
        
        if (!this.inRange(value)) {
            return;
        }
        // The physical size from the row mapping bounds which iterator ids belong to this chunk.
        final int length = getPhysicalSize(rowMapping);


        int globalRow;
        int chunkRow;
        if (maxResults != 0) {
            int totalResults = results.cardinality();
            do {
                if (!si.hasNext()) {
                    break;
                }
                // peek is used before next so that an id past this chunk stays in the iterator for
                // the next chunk. Example: iteratorOffset 1000 and id 1005 give local index 5.
                int globalPeek = si.peek() - iteratorOffset;
                if (globalPeek < length) {
                    chunkRow = localRow(globalPeek, rowMapping);
                    // Advances the iterator only after the id is known to belong to this chunk.
                    globalRow = si.next();
                    if (this.equals(chunkRow, value)) {
                        results.set(globalRow);                        

                        totalResults++;
                        if (totalResults >= maxResults) {
                            return;
                        }
                    }
                } else {
                    // The first id at or past length ends the scan, so the iterator is read as
                    // ascending ids.
                    break;
                }
            } while (true);
        } else {
            do {
                if (!si.hasNext()) {
                    break;
                }
                int globalPeek = si.peek() - iteratorOffset;
                if (globalPeek < length) {
                    chunkRow = localRow(globalPeek, rowMapping);
                    globalRow = si.next();
                    if (this.equals(chunkRow, value)) {
                        results.set(globalRow);
                    }
                } else {
                    break;
                }
            } while (true);
        }
    }

    /**
     * Set variant of the deletion-aware scan: a row matches when its bit is one of the filter
     * values.
     */
    @Override
    public void findRowsInSet(Set<Object> filter, long deletionvalue, IChunkLong deletions, final int chunkOffset, final int chunkSize, IRowMapping rowMapping,
            final int maxResults, IBitmap results) {
        // Collects filter values into a primitive int set, skipping nulls and anything outside 0
        // and 1. For {0, 2, null} only 0 is kept.
        TIntHashSet values = new TIntHashSet(filter.size());
        for (Object item : filter) {
        	if ( item == null ) {
        		continue;
        	}
        	int value = (int) item;
            if (inRange(value)) {
                values.add(value);
            }
        }
        // An empty set after filtering means no bit can match, so the scan is skipped.
        if (values.isEmpty()) {
            return;
        }
        int start = 0;
        int size = chunkSize;
        int i = start;
        long negDeletionValue = ~deletionvalue;
        if (maxResults == 0) {
            while (i < size) {
                long epoch = deletions.readLong(i);
                if ((epoch >= 0) || (negDeletionValue > epoch)) {
                    final int chunkRow = this.localRow(i, rowMapping);
                    // Reads the bit at the physical row and tests membership, so a set holding
                    // both 0 and 1 matches every kept row.
                    if (values.contains(this.readInt(chunkRow))) {
                        final int globalRow = chunkOffset + i;
                        results.set(globalRow);
                    }
                }
                i++;
            }
        } else {
            int totalResults = results.cardinality();
            while (i < size) {
                long epoch = deletions.readLong(i);
                if ((epoch >= 0) || (negDeletionValue > epoch)) {
                    final int chunkRow = this.localRow(i, rowMapping);
                    if (values.contains(this.readInt(chunkRow))) {
                        final int globalRow = chunkOffset + i;
                        results.set(globalRow);

                        totalResults++;
                        if (totalResults >= maxResults) {
                            return;
                        }
                    }
                }
                i++;
            }
        }
    }

    /**
     * Set variant without deletions: every row from 0 to chunkSize-1 is tested against the
     * filtered values.
     */
    @Override
    public void findRowsInSet(Set<Object> filter, final int chunkOffset, final int chunkSize, IRowMapping rowMapping, final int maxResults, IBitmap results) {
        TIntHashSet values = new TIntHashSet(filter.size());
        for (Object item : filter) {
        	if ( item == null ) {
        		continue;
        	}
        	int value = (int) item;
            if (inRange(value)) {
                values.add(value);
            }
        }
        if (values.isEmpty()) {
            return;
        }
        int start = 0;
        int size = chunkSize;
        int i = start;
        if (maxResults == 0) {
            while (i < size) {
                final int chunkRow = this.localRow(i, rowMapping);
                if (values.contains(this.readInt(chunkRow))) {
                    final int globalRow = chunkOffset + i;
                    results.set(globalRow);
                }
                i++;
            }
        } else {
            int totalResults = results.cardinality();
            while (i < size) {
                final int chunkRow = this.localRow(i, rowMapping);
                if (values.contains(this.readInt(chunkRow))) {
                    final int globalRow = chunkOffset + i;
                    results.set(globalRow);

                    totalResults++;
                    if (totalResults >= maxResults) {
                        return;
                    }
                }
                i++;
            }
        }
    }

    /**
     * Set variant driven by an iterator, with the same peek-then-next rule that leaves ids past
     * this chunk in the iterator.
     */
    @Override
    public void findRowsInSet(Set<Object> filter, IIntIterator si, int iteratorOffset, IRowMapping rowMapping,
            final int maxResults, IBitmap results) {
        TIntHashSet values = new TIntHashSet(filter.size());
        for (Object item : filter) {
        	if ( item == null ) {
        		continue;
        	}
        	int value = (int) item;
            if (inRange(value)) {
                values.add(value);
            }
        }
        if (values.isEmpty()) {
            return;
        }

        // Ids whose local index reaches this physical size end the scan.
        final int length = this.getPhysicalSize(rowMapping);


        int globalRow;
        int chunkRow;
        if (maxResults != 0) {
            int totalResults = results.cardinality();
            do {
                if (!si.hasNext()) {
                    break;
                }
                int globalPeek = si.peek() - iteratorOffset;
                if (globalPeek < length) {
                    chunkRow = localRow(globalPeek, rowMapping);
                    globalRow = si.next();
                    if (values.contains(this.readInt(chunkRow))) {
                        results.set(globalRow);

                        totalResults++;
                        if (totalResults >= maxResults) {
                            return;
                        }
                    }
                } else {
                    break;
                }
            } while (true);
        } else {
            do {
                if (!si.hasNext()) {
                    break;
                }
                int globalPeek = si.peek() - iteratorOffset;
                if (globalPeek < length) {
                    chunkRow = localRow(globalPeek, rowMapping);
                    globalRow = si.next();
                    if (values.contains(this.readInt(chunkRow))) {
                        results.set(globalRow);
                    }
                } else {
                    break;
                }
            } while (true);
        }
    }

	/**
	 * Keeps only rows whose deletion epoch is non-negative; unlike findRowsEqualTo there is no
	 * deletion value to compare negative epochs with.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object filter, IChunkLong deletions, int chunkOffset, int chunkSize, IRowMapping rowMapping, int maxResults, IBitmap results) {
        if (filter == null) {
            return;
        }
        // A null or out-of-range filter returns before any deletion epoch is read.
        int value = (int) filter;
        if (!this.inRange(value)) {
            return;
        }

        int start = 0;
        int size = chunkSize;
        int i = start;
        if (maxResults == 0) {
            while (i < size) {
                if (deletions.readLong(i) >= 0) {
                    final int chunkRow = this.localRow(i, rowMapping);
                    if (this.equals(chunkRow, value)) {
                        results.set(chunkOffset + i);
                    }
                }
                i++;
            }
        } else {
            int totalResults = results.cardinality();
            while (i < size) {
                if (deletions.readLong(i) >= 0) {
                    final int chunkRow = this.localRow(i, rowMapping);
                    if (this.equals(chunkRow, value)) {
                        results.set(chunkOffset + i);

                        totalResults++;
                        if (totalResults >= maxResults) {
                            return;
                        }
                    }
                }
                i++;
            }
        }
		
	}

	/**
	 * Like the previous overload, but a row whose global id is set in exclude is also skipped.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object filter, IChunkLong deletions, IBitmap exclude, int chunkOffset, int chunkSize, IRowMapping rowMapping, int maxResults, IBitmap results) {
        if (filter == null) {
            return;
        }
        int value = (int) filter;
        if (!this.inRange(value)) {
            return;
        }

        int start = 0;
        int size = chunkSize;
        int i = start;
        if (maxResults == 0) {
            while (i < size) {
            	int globalRow = chunkOffset + i;
                // The epoch test runs first, so exclude is only queried for rows with a
                // non-negative epoch.
                if (deletions.readLong(i) >= 0 && !exclude.get(globalRow)) {
                    final int chunkRow = this.localRow(i, rowMapping);
                    if (this.equals(chunkRow, value)) {
                        results.set(globalRow);
                    }
                }
                i++;
            }
        } else {
            int totalResults = results.cardinality();
            while (i < size) {
            	int globalRow = chunkOffset + i;
                if (deletions.readLong(i) >= 0 && !exclude.get(globalRow)) {
                    final int chunkRow = this.localRow(i, rowMapping);
                    if (this.equals(chunkRow, value)) {
                        results.set(globalRow);

                        totalResults++;
                        if (totalResults >= maxResults) {
                            return;
                        }
                    }
                }
                i++;
            }
        }
	}

	/**
	 * Iterator variant with exclusion; chunkOffset plays the role of the iterator offset, and no
	 * deletion epochs are read.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object filter, IIntIterator si, IBitmap exclude, final int chunkOffset, IRowMapping rowMapping, int maxResults, IBitmap results) {
        if (filter == null) {
            return;
        }
        int value = (int) filter;
        if (!this.inRange(value)) {
            return;
        }
        final int length = getPhysicalSize(rowMapping);

        int globalRow;
        int chunkRow;
        if (maxResults != 0) {
            int totalResults = results.cardinality();
            do {
                if (!si.hasNext()) {
                    break;
                }
                int globalPeek = si.peek() - chunkOffset;
                if (globalPeek < length) {
                    chunkRow = localRow(globalPeek, rowMapping);
                    globalRow = si.next();
                    // An excluded id is still consumed from the iterator, so it is not seen again
                    // by the next chunk.
                    if (!exclude.get(globalRow) && this.equals(chunkRow, value)) {
                        results.set(globalRow);

                        totalResults++;
                        if (totalResults >= maxResults) {
                            return;
                        }
                    }
                } else {
                    break;
                }
            } while (true);
        } else {
            do {
                if (!si.hasNext()) {
                    break;
                }
                int globalPeek = si.peek() - chunkOffset;
                if (globalPeek < length) {
                    chunkRow = localRow(globalPeek, rowMapping);
                    globalRow = si.next();
                    if (!exclude.get(globalRow) && this.equals(chunkRow, value)) {
                        results.set(globalRow);
                    }
                } else {
                    break;
                }
            } while (true);
        }
	}

	/**
	 * Set variant of the transaction scan: rows with a non-negative deletion epoch whose bit is in
	 * the filtered set are added.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> filter, IChunkLong deletions, final int chunkOffset, final int chunkSize, IRowMapping rowMapping, final int maxResults, IBitmap results) {
        // Same filtering as the other set scans: nulls and values other than 0 and 1 are dropped
        // before scanning.
        TIntHashSet values = new TIntHashSet(filter.size());
        for (Object item : filter) {
        	if ( item == null ) {
        		continue;
        	}
        	int value = (int) item;
            if (inRange(value)) {
                values.add(value);
            }
        }
        if (values.isEmpty()) {
            return;
        }

        int start = 0;
        int size = chunkSize;
        int i = start;
        if (maxResults == 0) {
            while (i < size) {
                if (deletions.readLong(i) >= 0) {
                    final int chunkRow = this.localRow(i, rowMapping);
                    if (values.contains(this.readInt(chunkRow))) {
                        results.set(chunkOffset + i);
                    }
                }
                i++;
            }
        } else {
            int totalResults = results.cardinality();
            while (i < size) {
                if (deletions.readLong(i) >= 0) {
                    final int chunkRow = this.localRow(i, rowMapping);
                    if (values.contains(this.readInt(chunkRow))) {
                        results.set(chunkOffset + i);

                        totalResults++;
                        if (totalResults >= maxResults) {
                            return;
                        }
                    }
                }
                i++;
            }
        }
	}

	/**
	 * Set variant that also skips rows whose global id is set in exclude.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> filter, IChunkLong deletions, IBitmap exclude, int chunkOffset, int chunkSize, IRowMapping rowMapping, int maxResults, IBitmap results) {
        TIntHashSet values = new TIntHashSet(filter.size());
        for (Object item : filter) {
        	if ( item == null ) {
        		continue;
        	}
        	int value = (int) item;
            if (inRange(value)) {
                values.add(value);
            }
        }
        if (values.isEmpty()) {
            return;
        }

        int start = 0;
        int size = chunkSize;
        int i = start;
        if (maxResults == 0) {
            while (i < size) {
            	int globalRow = chunkOffset + i;
                // The global id is computed before the checks because both exclude and results are
                // indexed by it.
                if (deletions.readLong(i) >= 0 && !exclude.get(globalRow)) {
                    final int chunkRow = this.localRow(i, rowMapping);
                    if (values.contains(this.readInt(chunkRow))) {
                        results.set(globalRow);
                    }
                }
                i++;
            }
        } else {
            int totalResults = results.cardinality();
            while (i < size) {
            	int globalRow = chunkOffset + i;
                if (deletions.readLong(i) >= 0 && !exclude.get(globalRow)) {
                    final int chunkRow = this.localRow(i, rowMapping);
                    if (values.contains(this.readInt(chunkRow))) {
                        results.set(globalRow);

                        totalResults++;
                        if (totalResults >= maxResults) {
                            return;
                        }
                    }
                }
                i++;
            }
        }
	}

	/**
	 * Iterator set variant with exclusion, stopping at the first id past this chunk's physical
	 * size.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> filter, IIntIterator si, IBitmap exclude, int chunkOffset, IRowMapping rowMapping, int maxResults, IBitmap results) {
        TIntHashSet values = new TIntHashSet(filter.size());
        for (Object item : filter) {
        	if ( item == null ) {
        		continue;
        	}
        	int value = (int) item;
            if (inRange(value)) {
                values.add(value);
            }
        }
        if (values.isEmpty()) {
            return;
        }
        final int length = getPhysicalSize(rowMapping);
        
        int globalRow;
        int chunkRow;
        if (maxResults != 0) {
            int totalResults = results.cardinality();
            do {
                if (!si.hasNext()) {
                    break;
                }
                int globalPeek = si.peek() - chunkOffset;
                if (globalPeek < length) {
                    chunkRow = localRow(globalPeek, rowMapping);
                    globalRow = si.next();
                    // Exclusion is checked before reading the bit, so excluded rows never reach
                    // readInt.
                    if (!exclude.get(globalRow) && values.contains(this.readInt(chunkRow))) {
                        results.set(globalRow);

                        totalResults++;
                        if (totalResults >= maxResults) {
                            return;
                        }
                    }
                } else {
                    break;
                }
            } while (true);
        } else {
            do {
                if (!si.hasNext()) {
                    break;
                }
                int globalPeek = si.peek() - chunkOffset;
                if (globalPeek < length) {
                    chunkRow = localRow(globalPeek, rowMapping);
                    globalRow = si.next();

                    if (!exclude.get(globalRow) && values.contains(this.readInt(chunkRow))) {
                        results.set(globalRow);
                    }
                } else {
                    break;
                }
            } while (true);
        }
	}
    
	/**
	 * To avoid loss of space with a lot of 0 values, we prefer to create a positive int chunk for a sparse chunk
	 */
	@Override
	public IChunkFactory<Integer> getChunkCreatorForSparse(IChunkFactory<Integer> defaultChunkCreator) {		
		// Keeps the default factory's allocator, transient flag and allocation settings, and swaps
		// only the creation step for a positive-integer chunk whose order is getOrder(), which is
		// 1.
		return new ChunkFactory<Integer>(defaultChunkCreator.getChunkAllocator(),defaultChunkCreator.isTransient(),defaultChunkCreator.getAllocationSettings(), 
				(IChunkAllocator allocator,  IAllocationSettings settings, int chunkSize) -> {return allocator.allocateChunkPositiveInteger(chunkSize,getOrder()); });
	}
    
    /**
     * Java serialization calls this to write a Serializer in place of the chunk, since the bits
     * live in native memory rather than in fields.
     */
    Object writeReplace() throws ObjectStreamException {
        return new DirectChunkBits.Serializer(this);
    }

    /**
     * Externalizable form of the chunk: the bit count followed by the raw bytes of native memory.
     */
    private static class Serializer implements Externalizable {

        /**
         * Set from the chunk when writing, and to the freshly built chunk after readExternal.
         */
        DirectChunkBits chunk;
        
        /**
         * Constructor used during de-serialization 
         */
        public Serializer() {
        }
        
        /**
         * Constructor used during serialization 
         * 
         * @param chunk the chunk to serialize
         */
        Serializer(DirectChunkBits chunk) {
            this.chunk = chunk;
        }

        /**
         * 
         * Must be called for de-serialization
         * 
         * @throws ObjectStreamException
         */
        Object readResolve() throws ObjectStreamException {
            // Java serialization calls this after readExternal and hands back the rebuilt chunk
            // instead of the Serializer.
            return chunk;
        }

        /**
         * 
         * @param out
         * @throws IOException
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            DirectChunkBits chunk = this.chunk;
            
            int chunkSize = chunk.chunkSize;
        
            // Only the bit count is written; the byte length is recomputed from it through
            // computeSize on read.
            out.writeInt(chunkSize);
            
            // Copies the native memory one byte at a time in memory order, padding bytes of the
            // last word included.
            for (long i = 0; i < chunk.size; ++i) {
                out.writeByte(UNSAFE.getByte(chunk.address + i));
            }
        }

        /**
         * 
         * @param in
         * @throws IOException
         * @throws ClassNotFoundException
         */
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            int chunkSize = in.readInt();
            
            // Allocating through the constructor reruns computeSize, so the new chunk has the same
            // byte length that writeExternal wrote.
            DirectChunkBits chunk = new DirectChunkBits(chunkSize, Chunks.allocator().getNativeMemoryAllocator());
            
            // Reads exactly size bytes back into the new native block in the order they were
            // written.
            for (int i = 0; i < chunk.size; ++i) {
                UNSAFE.putByte(chunk.address + i, in.readByte());
            }
            
            // Stored so that readResolve can return the rebuilt chunk.
            this.chunk = chunk;     
        }
    }

}
