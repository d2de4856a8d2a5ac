/*
 * Stores a column of int values in the inherited array and tracks nulls in a parallel long[]
 * bit-set, and keeps the two in step on each write: writeInt and addInt clear a row's flag,
 * write(null) stores 0 and sets it, and reset clears all flags. Readers either get a boxed value
 * from read, which returns null for flagged rows, or the raw stored int. Serialization goes
 * through a nested Externalizable that writes the capacity, then the flag words, then only the
 * non-null values. The findRows* scans share one shape: map each chunk-relative row through the
 * row mapping, test the null flag before comparing the stored int, set global indices in a bitmap,
 * and stop early once a nonzero maxResults is reached, counting bits already set. Compression
 * either delegates to a helper or copies the values into a plain int chunk without flags.
 */
package com.selsaren.chunk.array.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayNullable;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkNullable;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.chunk.impl.SparseChunk;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

import gnu.trove.set.hash.TIntHashSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.Set;

/**
 * IChunk of {@link Integer} using a simple java integer array as backing storage, with support for
 * the concept of <strong>null</strong> values.
 */
public class ArrayChunkIntegerNullable extends ArrayChunkInteger implements IChunkInteger, IArrayNullable, IChunkNullable<Integer> {

	private static final long serialVersionUID = -812673566351370443L;

	/**
	 * Bit-set defining which row are <strong>null</strong>.
	 */
	protected final long[] nullable;

	/**
	 * Allocates the parent int storage of the given size and a null bit-set from
	 * ArrayChunkNullable.createNullable for the same size; a set bit marks a null row, and
	 * writeInt, addInt, write(null) and reset are the methods here that change those bits.
	 */
	public ArrayChunkIntegerNullable(int size) {
		super(size);
		this.nullable = ArrayChunkNullable.createNullable(size);
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public Integer read(int position) {
		if (isNull(position)) {
			return null;
		}
		return Integer.valueOf(super.readInt(position));
	}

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

	@Override
	public void writeInt(int position, int value) {
		super.writeInt(position, value);
		ArrayChunkNullable.setNotNull(this.nullable, position);
	}

	@Override
	public void addInt(int position, int value) {
		super.addInt(position, value);
		ArrayChunkNullable.setNotNull(this.nullable, position);
	}

	@Override
	public void writeIntVolatile(int position, int value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void write(int position, Object value) {
		// A null is stored as 0 in the int array with its flag set; isNull and read consult the
		// flag, not the 0, so a real 0 and a null stay distinguishable.
		if (value == null) {
			super.writeInt(position, 0);
			ArrayChunkNullable.setNull(this.nullable, position);
		} else {
			super.write(position, value);
		}

	}

	@Override
	public boolean compareAndSet(int position, int expectedValue, int updatedValue) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void reset() {
		// The parent reset runs first, then every flag word is cleared so no row stays marked
		// null.
		super.reset();
		ArrayChunkNullable.clear(this.nullable);

	}

	public boolean isNull(int position) {
		return ArrayChunkNullable.isNull(this.nullable, position);
	}
	
	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping,
	        int numRows) {
		// The parent copies the raw ints first, which for null rows are placeholders; the loop
		// then overwrites those destination cells with null.
		super.transfer(destination, destinationColumn, rowsMapping, numRows);
		// rowsMapping holds numRows (source, destination) pairs laid out flat, so j moves two
		// slots per row: with {3, 0, 5, 1} and numRows 2, row 3 goes to 0 and row 5 to 1, and if
		// row 5 is null destination row 1 is written as null.
		for(int i = 0, j = 0; i < numRows; ++i){
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			if(this.isNull(from)){
				destination.write(to, destinationColumn, null);
			}
		}
	}
	
	@Override
	public void copyInto(int position, IWritableCell cell) {
		// The flag is checked first so a null row reaches the cell as writeNull rather than as its
		// stored int.
		if(this.isNull(position)){
			cell.writeNull();
		} else {
			cell.writeInt(this.readInt(position));
		}
	}
	
	@Override
	public void writeFromCell(int position, IReadableCell cell) {
		// Null cells go through write(position, null), which stores 0 and sets the flag; other
		// cells go through writeInt, which clears it.
		if (cell.isNull()) {
			write(position, null);
		} else {
			writeInt(position, cell.readInt());
		}
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Adds the flag array's cost to the parent's: a reference, a 16-byte array header, a
		// further Long.BYTES and 8 bytes per word; for 4 flag words that is 8 + 16 + 8 + 32 = 64
		// extra bytes.
		return super.getOnHeapMemoryUsed()// parent data
				+ Long.BYTES // reference
				+ 16L// array
				+ Long.BYTES
				+ (long) this.nullable.length * Long.BYTES;
	}
	
	protected void readFlags(DataInput in) throws IOException {
		// Reads exactly nullable.length words into the existing array in order, so the stream must
		// carry the word count writeFlags produced for a chunk of the same size; a stream that
		// ends early makes DataInput.readLong throw an IOException.
		for (int i = 0; i < this.nullable.length; ++i) {
			this.nullable[i] = in.readLong();
		}
	}
	
	protected void writeFlags(DataOutput out) throws IOException {
		// Writes every flag word in array order, the layout readFlags expects.
		for (int i = 0; i < this.nullable.length; ++i) {
			out.writeLong(this.nullable[i]);
		}
	}
	
	/**
	 * Serialized form of the chunk, put in its place by writeReplace and swapped back by
	 * readResolve; the stream holds the capacity, the flag words, then one int per non-null row.
	 */
	private static class Serializer implements Externalizable {
		/**
		 * The chunk to write, or after readExternal the rebuilt chunk that readResolve returns.
		 */
		ArrayChunkIntegerNullable chunk;
		
		public Serializer() {
			// Required for Externalizable
		}
		
		Serializer(ArrayChunkIntegerNullable chunk) {
			this.chunk = chunk;
		}
		
		/**
		 * Hands back the rebuilt chunk in place of this wrapper once deserialization finishes.
		 */
		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Example: capacity 3 with row 1 null writes 3, the flag words, then the ints of rows
			// 0 and 2 only, so null rows take no value slot.
			ArrayChunkIntegerNullable chunk = this.chunk;
			int length = chunk.capacity();
			out.writeInt(length);
			chunk.writeFlags(out);
			for (int i = 0; i < length; ++i) {
				if (chunk.isNull(i)) {
					continue;
				}
				out.writeInt(chunk.readInt(i));
			}
		}
		
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			// Reads in the order writeExternal wrote: capacity, flags, values.
			int length = in.readInt();
			ArrayChunkIntegerNullable chunk = new ArrayChunkIntegerNullable(length);
			// Flags must come before the values, because they decide which rows have an int in the
			// stream; reading values first would misalign every later read.
			chunk.readFlags(in);
			for (int i = 0; i < length; ++i) {
				if (chunk.isNull(i)) {
					continue;
				}
				// writeInt also clears the flag, which is already clear for these rows, so the
				// flags just read are kept.
				chunk.writeInt(i, in.readInt());
			}
			this.chunk = chunk;
		}
		
	}
	
	/**
	 * Java serialization calls this to write a Serializer in place of the chunk, which keeps the
	 * compact layout above.
	 */
	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	@Override
	public void findRowsEqualTo(Object value, long transaction, IChunkLong transactionColumn,
			int chunkBase, int chunkLimit, IRowMapping rowMapping, int maxResults,
			IBitmap toSelect) {
		int chunkRelativeIndex = 0;
		// Rows whose header is negative and at least ~transaction are skipped; for transaction 5,
		// ~5 is -6, so headers -1 to -6 are skipped while -7 and any non-negative header are
		// scanned.
		long potentialExcludedHeader = ~transaction;
		// maxResults 0 means no limit; otherwise the count starts from the bits already in
		// toSelect, so with 3 bits set and maxResults 5 at most 2 more rows are added. The limit
		// is checked after each set, so one row is still added when toSelect already holds
		// maxResults bits.
		if (maxResults == 0) {
			// A non-null value matches only non-null rows whose int equals it; (int) unboxes the
			// value, so anything but an Integer throws ClassCastException, and the null test comes
			// first so a null row's stored 0 never matches 0.
			if (value != null) {
				// No limit to apply
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					long headerValue = transactionColumn.readLong(chunkRelativeIndex);
					if (headerValue < 0L && potentialExcludedHeader <= headerValue) {
						continue;
					}
					// Maps the chunk-relative index through rowMapping to the physical slot
					// holding the data, while the bitmap gets chunkBase plus the relative index.
					localRow = localRow(chunkRelativeIndex, rowMapping);
					if (!isNull(localRow) && equals(localRow, (int) value)) {
						toSelect.set(chunkBase + chunkRelativeIndex);
					}
				}
			} else {
				// A null value selects the null rows instead of comparing ints.
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					long headerValue = transactionColumn.readLong(chunkRelativeIndex);
					if (headerValue < 0L && potentialExcludedHeader <= headerValue) {
						continue;
					}
					localRow = localRow(chunkRelativeIndex, rowMapping);
					if (isNull(localRow)) {
						toSelect.set(chunkBase + chunkRelativeIndex);
					}
				}
			}
		} else {
			int match = toSelect.cardinality();
			if (value != null) {
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					long headerValue = transactionColumn.readLong(chunkRelativeIndex);
					if (headerValue < 0L && potentialExcludedHeader <= headerValue) {
						continue;
					}
					localRow = localRow(chunkRelativeIndex, rowMapping);
					if (!isNull(localRow) && equals(localRow, (int) value)) {
						toSelect.set(chunkBase + chunkRelativeIndex);
						match++;
						if (match >= maxResults) {
							break;
						}
					}
				}
			} else {
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					long headerValue = transactionColumn.readLong(chunkRelativeIndex);
					if (headerValue < 0L && potentialExcludedHeader <= headerValue) {
						continue;
					}
					localRow = localRow(chunkRelativeIndex, rowMapping);
					if (isNull(localRow)) {
						toSelect.set(chunkBase + chunkRelativeIndex);
						match++;
						if (match >= maxResults) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(Object value, int chunkBase, int chunkLimit,
			IRowMapping rowMapping, int maxResults, IBitmap toSelect) {
		// Same scans as the transactional variant above without the header filter: every relative
		// index below chunkLimit is tested.
		int chunkRelativeIndex = 0;
		if (maxResults == 0) {
			if (value != null) {
				// No limit to apply
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					localRow = localRow(chunkRelativeIndex, rowMapping);
					if (!isNull(localRow) && equals(localRow, (int) value)) {
						toSelect.set(chunkBase + chunkRelativeIndex);
					}
				}
			} else {
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					localRow = localRow(chunkRelativeIndex, rowMapping);
					if (isNull(localRow)) {
						toSelect.set(chunkBase + chunkRelativeIndex);
					}
				}
			}
		} else {
			int match = toSelect.cardinality();
			if (value != null) {
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					localRow = localRow(chunkRelativeIndex, rowMapping);
					if (!isNull(localRow) && equals(localRow, (int) value)) {
						toSelect.set(chunkBase + chunkRelativeIndex);
						match++;
						if (match >= maxResults) {
							break;
						}
					}
				}
			} else {
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					localRow = localRow(chunkRelativeIndex, rowMapping);
					if (isNull(localRow)) {
						toSelect.set(chunkBase + chunkRelativeIndex);
						match++;
						if (match >= maxResults) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(Object value, IIntIterator localRowsIterator, int chunkBase,
			IRowMapping rowMapping, int maxResults, IBitmap toSelect) {
		// The iterator yields global row indices; peek turns the next one into a chunk-relative
		// index without consuming it, so the loop stops at the first index at or past
		// getPhysicalSize and leaves it for the next chunk: with chunkBase 1000 and size 256, 1255
		// is scanned and 1256 is left.
		int chunkSize = getPhysicalSize(rowMapping);
		if (maxResults == 0) {
			if (value != null) {
				// No limit to apply
				for (int candidate, globalRowIndex, physicalRow; localRowsIterator.hasNext()
						&& (candidate = localRowsIterator.peek() - chunkBase) < chunkSize;) {
					// The relative index is mapped to a physical row before next() consumes the
					// global index, which is what gets set in toSelect.
					physicalRow = localRow(candidate, rowMapping);
					globalRowIndex = localRowsIterator.next();
					if (!isNull(physicalRow) && equals(physicalRow, (int) value)) {
						toSelect.set(globalRowIndex);
					}
				}
			} else {
				for (int candidate, globalRowIndex, physicalRow; localRowsIterator.hasNext()
						&& (candidate = localRowsIterator.peek() - chunkBase) < chunkSize;) {
					physicalRow = localRow(candidate, rowMapping);
					globalRowIndex = localRowsIterator.next();
					if (isNull(physicalRow)) {
						toSelect.set(globalRowIndex);
					}
				}
			}
		} else {
			// Limited scans count from toSelect's cardinality, and a break leaves the iterator
			// just after the last matching row rather than at the end of this chunk.
			int match = toSelect.cardinality();
			if (value != null) {
				for (int candidate, globalRowIndex, physicalRow; localRowsIterator.hasNext()
						&& (candidate = localRowsIterator.peek() - chunkBase) < chunkSize;) {
					physicalRow = localRow(candidate, rowMapping);
					globalRowIndex = localRowsIterator.next();
					if (!isNull(physicalRow) && equals(physicalRow, (int) value)) {
						toSelect.set(globalRowIndex);
						match++;
						if (match >= maxResults) {
							break;
						}
					}
				}
			} else {
				for (int candidate, globalRowIndex, physicalRow; localRowsIterator.hasNext() &&
						(candidate = localRowsIterator.peek() - chunkBase) < chunkSize; ) {
					physicalRow = localRow(candidate, rowMapping);
					globalRowIndex = localRowsIterator.next();
					if (isNull(physicalRow)) {
						toSelect.set(globalRowIndex);
						match++;
						if (match >= maxResults) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, long transaction, IChunkLong transactionColumn,
			int chunkBase, int chunkLimit, IRowMapping rowMapping, int maxResults,
			IBitmap toSelect) {
		// Splits the query set into ints, kept only where inRange is true, and a flag for null;
		// with {7, null}, rows holding 7 and null rows both match.
		TIntHashSet matches = new TIntHashSet(values.size());
		boolean containsNull = false;
		for (Object value : values) {
			if (value != null) {
				if (inRange((int) value)) {
					matches.add((int) value);
				}
			} else {
				containsNull = true;
			}
		}
		// Nothing can match when no int survived and null was not asked for, so the scan is
		// skipped and toSelect is left untouched.
		if (matches.isEmpty() && !containsNull) {
			return;
		}

		int chunkRelativeIndex = 0;
		// Same header filter as findRowsEqualTo: negative headers from ~transaction up to -1 are
		// skipped.
		long potentialExcludedHeader = ~transaction;
		if (maxResults == 0) {
			if (containsNull) {
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					long headerValue = transactionColumn.readLong(chunkRelativeIndex);
					if (headerValue < 0L && potentialExcludedHeader <= headerValue) {
						continue;
					}
					localRow = localRow(chunkRelativeIndex, rowMapping);
					// The null test short-circuits, so a null row is selected without looking at
					// its stored int.
					if (isNull(localRow) || matches.contains(readInt(localRow))) {
						toSelect.set(chunkBase + chunkRelativeIndex);
					}
				}
			} else {
				// No limit to apply
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					long headerValue = transactionColumn.readLong(chunkRelativeIndex);
					if (headerValue < 0L && potentialExcludedHeader <= headerValue) {
						continue;
					}
					localRow = localRow(chunkRelativeIndex, rowMapping);
					// The !isNull guard keeps a null row's stored 0 from matching when the set
					// holds 0; with {0}, a row written as null must not be selected.
					if (!isNull(localRow) && matches.contains(readInt(localRow))) {
						toSelect.set(chunkBase + chunkRelativeIndex);
					}
				}
			}
		} else {
			// Counting starts at toSelect's current cardinality, as in findRowsEqualTo.
			int match = toSelect.cardinality();
			if (containsNull) {
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					long headerValue = transactionColumn.readLong(chunkRelativeIndex);
					if (headerValue < 0L && potentialExcludedHeader <= headerValue) {
						continue;
					}
					localRow = localRow(chunkRelativeIndex, rowMapping);
					if (isNull(localRow) || matches.contains(readInt(localRow))) {
						toSelect.set(chunkBase + chunkRelativeIndex);
						match++;
						if (match >= maxResults) {
							break;
						}
					}
				}
			} else {
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					long headerValue = transactionColumn.readLong(chunkRelativeIndex);
					if (headerValue < 0L && potentialExcludedHeader <= headerValue) {
						continue;
					}
					localRow = localRow(chunkRelativeIndex, rowMapping);
					if (!isNull(localRow) && matches.contains(readInt(localRow))) {
						toSelect.set(chunkBase + chunkRelativeIndex);
						match++;
						if (match >= maxResults) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, int chunkBase, int chunkLimit,
			IRowMapping rowMapping, int maxResults, IBitmap toSelect) {
		// Same set preparation and early exit as the transactional variant; the scan then visits
		// every relative index below chunkLimit with no header check.
		TIntHashSet matches = new TIntHashSet(values.size());
		boolean containsNull = false;
		for (Object value : values) {
			if (value != null) {
				if (inRange((int) value)) {
					matches.add((int) value);
				}
			} else {
				containsNull = true;
			}
		}
		if (matches.isEmpty() && !containsNull) {
			return;
		}

		int chunkRelativeIndex = 0;
		if (maxResults == 0) {
			if (containsNull) {
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					localRow = localRow(chunkRelativeIndex, rowMapping);
					if (isNull(localRow) || matches.contains(readInt(localRow))) {
						toSelect.set(chunkBase + chunkRelativeIndex);
					}
				}
			} else {
				// No limit to apply
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					localRow = localRow(chunkRelativeIndex, rowMapping);
					if (!isNull(localRow) && matches.contains(readInt(localRow))) {
						toSelect.set(chunkBase + chunkRelativeIndex);
					}
				}
			}
		} else {
			int match = toSelect.cardinality();
			if (containsNull) {
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					localRow = localRow(chunkRelativeIndex, rowMapping);
					if (isNull(localRow) || matches.contains(readInt(localRow))) {
						toSelect.set(chunkBase + chunkRelativeIndex);
						match++;
						if (match >= maxResults) {
							break;
						}
					}
				}
			} else {
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					localRow = localRow(chunkRelativeIndex, rowMapping);
					if (!isNull(localRow) && matches.contains(readInt(localRow))) {
						toSelect.set(chunkBase + chunkRelativeIndex);
						match++;
						if (match >= maxResults) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, IIntIterator localRowsIterator, int chunkBase,
			IRowMapping rowMapping, int maxResults, IBitmap toSelect) {
		// Same set preparation and early exit as above; the scan then follows the iterator up to
		// the first global index past this chunk and leaves that index unconsumed.
		TIntHashSet matches = new TIntHashSet(values.size());
		boolean containsNull = false;
		for (Object value : values) {
			if (value != null) {
				if (inRange((int) value)) {
					matches.add((int) value);
				}
			} else {
				containsNull = true;
			}
		}
		if (matches.isEmpty() && !containsNull) {
			return;
		}

		int chunkSize = getPhysicalSize(rowMapping);
		if (maxResults == 0) {
			if (containsNull) {
				for (int candidate, globalRowIndex, physicalRow; localRowsIterator.hasNext()
						&& (candidate = localRowsIterator.peek() - chunkBase) < chunkSize;) {
					physicalRow = localRow(candidate, rowMapping);
					globalRowIndex = localRowsIterator.next();
					if (isNull(physicalRow) || matches.contains(readInt(physicalRow))) {
						toSelect.set(globalRowIndex);
					}
				}
			} else {
				// No limit to apply
				for (int candidate, globalRowIndex, physicalRow; localRowsIterator.hasNext()
						&& (candidate = localRowsIterator.peek() - chunkBase) < chunkSize;) {
					physicalRow = localRow(candidate, rowMapping);
					globalRowIndex = localRowsIterator.next();
					if (!isNull(physicalRow) && matches.contains(readInt(physicalRow))) {
						toSelect.set(globalRowIndex);
					}
				}
			}
		} else {
			int match = toSelect.cardinality();
			if (containsNull) {
				for (int candidate, globalRowIndex, physicalRow; localRowsIterator.hasNext()
						&& (candidate = localRowsIterator.peek() - chunkBase) < chunkSize;) {
					physicalRow = localRow(candidate, rowMapping);
					globalRowIndex = localRowsIterator.next();
					if (isNull(physicalRow) || matches.contains(readInt(physicalRow))) {
						toSelect.set(globalRowIndex);
						match++;
						if (match >= maxResults) {
							break;
						}
					}
				}
			} else {
				for (int candidate, globalRowIndex, physicalRow; localRowsIterator.hasNext()
						&& (candidate = localRowsIterator.peek() - chunkBase) < chunkSize;) {
					physicalRow = localRow(candidate, 	rowMapping);
					globalRowIndex = localRowsIterator.next();
					if (!isNull(physicalRow) && matches.contains(readInt(physicalRow))) {
						toSelect.set(globalRowIndex);
						match++;
						if (match >= maxResults) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong transactionColumn,
			int chunkBase, int chunkLimit, IRowMapping rowMapping, int maxResults,
			IBitmap toSelect) {
		// Only rows whose header reads non-negative are tested; every negative header is skipped,
		// unlike the ~transaction window used by findRowsEqualTo.
		int chunkRelativeIndex = 0;
		if (maxResults == 0) {
			if (value != null) {
				// No limit to apply
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					if (transactionColumn.readLong(chunkRelativeIndex) >= 0L) {
						localRow = localRow(chunkRelativeIndex, rowMapping);
						if (!isNull(localRow) && equals(localRow, (int) value)) {
							toSelect.set(chunkBase + chunkRelativeIndex);
						}
					}
				}
			} else {
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					if (transactionColumn.readLong(chunkRelativeIndex) >= 0L) {
						localRow = localRow(chunkRelativeIndex, rowMapping);
						if (isNull(localRow)) {
							toSelect.set(chunkBase + chunkRelativeIndex);
						}
					}
				}
			}
		} else {
			int match = toSelect.cardinality();
			if (value != null) {
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					if (transactionColumn.readLong(chunkRelativeIndex) >= 0L) {
						localRow = localRow(chunkRelativeIndex, rowMapping);
						if (!isNull(localRow) && equals(localRow, (int) value)) {
							toSelect.set(chunkBase + chunkRelativeIndex);
							match++;
							if (match >= maxResults) {
								break;
							}
						}
					}
				}
			} else {
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					if (transactionColumn.readLong(chunkRelativeIndex) >= 0L) {
						localRow = localRow(chunkRelativeIndex, rowMapping);
						if (isNull(localRow)) {
							toSelect.set(chunkBase + chunkRelativeIndex);
							match++;
							if (match >= maxResults) {
								break;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong transactionColumn,
			IBitmap rowsToExclude, int chunkBase, int chunkLimit, IRowMapping rowMapping,
			int maxResults, IBitmap toSelect) {
		// As the variant above, but a row is also skipped when its global index, chunkBase plus
		// the relative index, is set in rowsToExclude; the exclusion bitmap is read only for rows
		// whose header is non-negative.
		int chunkRelativeIndex = 0;
		if (maxResults == 0) {
			if (value != null) {
				// No limit to apply
				for (int globalIndex, localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					globalIndex = chunkBase + chunkRelativeIndex;
					if (transactionColumn.readLong(chunkRelativeIndex) >= 0L
							&& !rowsToExclude.get(globalIndex)) {
						localRow = localRow(chunkRelativeIndex, rowMapping);
						if (!isNull(localRow) && equals(localRow, (int) value)) {
							toSelect.set(globalIndex);
						}
					}
				}
			} else {
				for (int globalIndex, localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					globalIndex = chunkBase + chunkRelativeIndex;
					if (transactionColumn.readLong(chunkRelativeIndex) >= 0L
							&& !rowsToExclude.get(globalIndex)) {
						localRow = localRow(chunkRelativeIndex, rowMapping);
						if (isNull(localRow)) {
							toSelect.set(globalIndex);
						}
					}
				}
			}
		} else {
			int match = toSelect.cardinality();
			if (value != null) {
				for (int globalIndex, localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					globalIndex = chunkBase + chunkRelativeIndex;
					if (transactionColumn.readLong(chunkRelativeIndex) >= 0L
							&& !rowsToExclude.get(globalIndex)) {
						localRow = localRow(chunkRelativeIndex, rowMapping);
						if (!isNull(localRow) && equals(localRow, (int) value)) {
							toSelect.set(globalIndex);
							match++;
							if (match >= maxResults) {
								break;
							}
						}
					}
				}
			} else {
				for (int globalIndex, localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					globalIndex = chunkBase + chunkRelativeIndex;
					if (transactionColumn.readLong(chunkRelativeIndex) >= 0L
							&& !rowsToExclude.get(globalIndex)) {
						localRow = localRow(chunkRelativeIndex, rowMapping);
						if (isNull(localRow)) {
							toSelect.set(globalIndex);
							match++;
							if (match >= maxResults) {
								break;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IIntIterator localRowsIterator,
			IBitmap rowsToExclude, int chunkBase, IRowMapping rowMapping, int maxResults,
			IBitmap toSelect) {
		// This iterator variant reads no header column: only rowsToExclude, tested by global
		// index, and the value test filter the rows.
		int chunkSize = getPhysicalSize(rowMapping);
		if (maxResults == 0) {
			if (value != null) {
				// No limit to apply
				for (int candidate, globalRowIndex, physicalRow; localRowsIterator.hasNext()
						&& (candidate = localRowsIterator.peek() - chunkBase) < chunkSize;) {
					physicalRow = localRow(candidate, rowMapping);
					globalRowIndex = localRowsIterator.next();
					if (!rowsToExclude.get(globalRowIndex) && !isNull(physicalRow)
							&& equals(physicalRow, (int) value)) {
						toSelect.set(globalRowIndex);
					}
				}
			} else {
				for (int candidate, globalRowIndex, physicalRow; localRowsIterator.hasNext()
						&& (candidate = localRowsIterator.peek() - chunkBase) < chunkSize;) {
					physicalRow = localRow(candidate, rowMapping);
					globalRowIndex = localRowsIterator.next();
					if (!rowsToExclude.get(globalRowIndex) && isNull(physicalRow)) {
						toSelect.set(globalRowIndex);
					}
				}
			}
		} else {
			int match = toSelect.cardinality();
			if (value != null) {
				for (int candidate, globalRowIndex, physicalRow; localRowsIterator.hasNext()
						&& (candidate = localRowsIterator.peek() - chunkBase) < chunkSize;) {
					physicalRow = localRow(candidate, rowMapping);
					globalRowIndex = localRowsIterator.next();
					if (!rowsToExclude.get(globalRowIndex) && !isNull(physicalRow)
							&& equals(physicalRow, (int) value)) {
						toSelect.set(globalRowIndex);
						match++;
						if (match >= maxResults) {
							break;
						}
					}
				}
			} else {
				for (int candidate, globalRowIndex, physicalRow; localRowsIterator.hasNext()
						&& (candidate = localRowsIterator.peek() - chunkBase) < chunkSize;) {
					physicalRow = localRow(candidate, rowMapping);
					globalRowIndex = localRowsIterator.next();
					if (!rowsToExclude.get(globalRowIndex) && isNull(physicalRow)) {
						toSelect.set(globalRowIndex);
						match++;
						if (match >= maxResults) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong transactionColumn,
			int chunkBase, int chunkLimit, IRowMapping rowMapping, int maxResults, IBitmap toSelect) {
		// Builds the int set and null flag as findRowsInSet does, returning at once when nothing
		// can match.
		TIntHashSet matches = new TIntHashSet(values.size());
		boolean containsNull = false;
		for (Object value : values) {
			if (value != null) {
				if (inRange((int) value)) {
					matches.add((int) value);
				}
			} else {
				containsNull = true;
			}
		}

		if (matches.isEmpty() && !containsNull) {
			return;
		}

		int chunkRelativeIndex = 0;
		if (maxResults == 0) {
			if (containsNull) {
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					// Header check as in findRowsInTransactionEqualTo: only non-negative headers
					// are scanned.
					if (transactionColumn.readLong(chunkRelativeIndex) >= 0L) {
						localRow = localRow(chunkRelativeIndex, rowMapping);
						if (isNull(localRow) || matches.contains(readInt(localRow))) {
							toSelect.set(chunkBase + chunkRelativeIndex);
						}
					}
				}
			} else {
				// No limit to apply
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					if (transactionColumn.readLong(chunkRelativeIndex) >= 0L) {
						localRow = localRow(chunkRelativeIndex, rowMapping);
						if (!isNull(localRow) && matches.contains(readInt(localRow))) {
							toSelect.set(chunkBase + chunkRelativeIndex);
						}
					}
				}
			}
		} else {
			int match = toSelect.cardinality();
			if (containsNull) {
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					if (transactionColumn.readLong(chunkRelativeIndex) >= 0L) {
						localRow = localRow(chunkRelativeIndex, rowMapping);
						if (isNull(localRow) || matches.contains(readInt(localRow))) {
							toSelect.set(chunkBase + chunkRelativeIndex);
							match++;
							if (match >= maxResults) {
								break;
							}
						}
					}
				}
			} else {
				for (int localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					if (transactionColumn.readLong(chunkRelativeIndex) >= 0L) {
						localRow = localRow(chunkRelativeIndex, rowMapping);
						if (!isNull(localRow) && matches.contains(readInt(localRow))) {
							toSelect.set(chunkBase + chunkRelativeIndex);
							match++;
							if (match >= maxResults) {
								break;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong transactionColumn,
			IBitmap rowsToExclude, int chunkBase, int chunkLimit, IRowMapping rowMapping,
			int maxResults, IBitmap toSelect) {
		TIntHashSet matches = new TIntHashSet(values.size());
		boolean containsNull = false;
		for (Object value : values) {
			if (value != null) {
				if (inRange((int) value)) {
					matches.add((int) value);
				}
			} else {
				containsNull = true;
			}
		}

		if (matches.isEmpty() && !containsNull) {
			return;
		}

		// Adds the rowsToExclude check by global index to the header test, before any stored value
		// is read.
		int chunkRelativeIndex = 0;
		if (maxResults == 0) {
			if (containsNull) {
				for (int globalIndex, localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					globalIndex = chunkBase + chunkRelativeIndex;
					if (transactionColumn.readLong(chunkRelativeIndex) >= 0L
							&& !rowsToExclude.get(globalIndex)) {
						localRow = localRow(chunkRelativeIndex, rowMapping);
						if (isNull(localRow) || matches.contains(readInt(localRow))) {
							toSelect.set(globalIndex);
						}
					}
				}
			} else {
				// No limit to apply
				for (int globalIndex, localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					globalIndex = chunkBase + chunkRelativeIndex;
					if (transactionColumn.readLong(chunkRelativeIndex) >= 0L
							&& !rowsToExclude.get(globalIndex)) {
						localRow = localRow(chunkRelativeIndex, rowMapping);
						if (!isNull(localRow) && matches.contains(readInt(localRow))) {
							toSelect.set(globalIndex);
						}
					}
				}
			}
		} else {
			int match = toSelect.cardinality();
			if (containsNull) {
				for (int globalIndex, localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					globalIndex = chunkBase + chunkRelativeIndex;
					if (transactionColumn.readLong(chunkRelativeIndex) >= 0L
							&& !rowsToExclude.get(globalIndex)) {
						localRow = localRow(chunkRelativeIndex, rowMapping);
						if (isNull(localRow) || matches.contains(readInt(localRow))) {
							toSelect.set(globalIndex);
							match++;
							if (match >= maxResults) {
								break;
							}
						}
					}
				}
			} else {
				for (int globalIndex, localRow; chunkRelativeIndex < chunkLimit; chunkRelativeIndex++) {
					globalIndex = chunkBase + chunkRelativeIndex;
					if (transactionColumn.readLong(chunkRelativeIndex) >= 0L
							&& !rowsToExclude.get(globalIndex)) {
						localRow = localRow(chunkRelativeIndex, rowMapping);
						if (!isNull(localRow) && matches.contains(readInt(localRow))) {
							toSelect.set(globalIndex);
							match++;
							if (match >= maxResults) {
								break;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IIntIterator localRowsIterator,
			IBitmap rowsToExclude, int chunkBase, IRowMapping rowMapping, int maxResults,
			IBitmap toSelect) {
		TIntHashSet matches = new TIntHashSet(values.size());
		boolean containsNull = false;
		for (Object value : values) {
			if (value != null) {
				if (inRange((int) value)) {
					matches.add((int) value);
				}
			} else {
				containsNull = true;
			}
		}

		if (matches.isEmpty() && !containsNull) {
			return;
		}

		// Iterator scan filtered only by rowsToExclude and the set test, stopping at the first
		// global index past this chunk.
		int chunkSize = getPhysicalSize(rowMapping);
		if (maxResults == 0) {
			if (containsNull) {
				for (int candidate, globalRowIndex, physicalRow; localRowsIterator.hasNext()
						&& (candidate = localRowsIterator.peek() - chunkBase) < chunkSize;) {
					physicalRow = localRow(candidate, rowMapping);
					globalRowIndex = localRowsIterator.next();
					// The parentheses make null-or-member one condition, so the exclusion check
					// applies to null rows as well as to matching ints.
					if (!rowsToExclude.get(globalRowIndex)
							&& (isNull(physicalRow) || matches.contains(readInt(physicalRow)))) {
						toSelect.set(globalRowIndex);
					}
				}
			} else {
				// No limit to apply
				for (int candidate, globalRowIndex, physicalRow; localRowsIterator.hasNext()
						&& (candidate = localRowsIterator.peek() - chunkBase) < chunkSize;) {
					physicalRow = localRow(candidate, rowMapping);
					globalRowIndex = localRowsIterator.next();
					if (!rowsToExclude.get(globalRowIndex) && !isNull(physicalRow)
							&& matches.contains(readInt(physicalRow))) {
						toSelect.set(globalRowIndex);
					}
				}
			}
		} else {
			int match = toSelect.cardinality();
			if (containsNull) {
				for (int candidate, globalRowIndex, physicalRow; localRowsIterator.hasNext()
						&& (candidate = localRowsIterator.peek() - chunkBase) < chunkSize;) {
					physicalRow = localRow(candidate, rowMapping);
					globalRowIndex = localRowsIterator.next();
					if (!rowsToExclude.get(globalRowIndex)
							&& (isNull(physicalRow) || matches.contains(readInt(physicalRow)))) {
						toSelect.set(globalRowIndex);
						match++;
						if (match >= maxResults) {
							break;
						}
					}
				}
			} else {
				for (int candidate, globalRowIndex, physicalRow; localRowsIterator.hasNext()
						&& (candidate = localRowsIterator.peek() - chunkBase) < chunkSize;) {
					physicalRow = localRow(candidate, rowMapping);
					globalRowIndex = localRowsIterator.next();
					if (!rowsToExclude.get(globalRowIndex) && !isNull(physicalRow)
							&& matches.contains(readInt(physicalRow))) {
						toSelect.set(globalRowIndex);
						match++;
						if (match >= maxResults) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public IChunk<Integer> compress(
			final IRowMapping rowMapping,
			final int[] arrayMapping,
			final int newCapacity,
			final IChunkFactory<Integer> chunkFactory) {
		// Delegates compression to ChunkCompressionUtil.compressChunkInteger with this chunk and
		// the same arguments.
		return ChunkCompressionUtil.compressChunkInteger(this, rowMapping, arrayMapping, newCapacity, chunkFactory);
	}

	@Override
	public IChunk<Integer> compressAsNotNullable(
			final IRowMapping rowMapping,
			final int[] arrayMapping,
			final int newCapacity,
			final IChunkFactory<Integer> chunkFactory) {
		// With the identity mapping the int array goes straight into a plain ArrayChunkInteger and
		// the flags are dropped, so former null rows read as their stored ints, 0 for rows nulled
		// through write.
		if (rowMapping == IdentityRowMapping.INSTANCE) {
			return new ArrayChunkInteger(this.data);
		} else {
			// Otherwise a factory is built with the caller's allocator, transient setting and
			// allocation settings, but whose chunks come from allocateChunkInteger with false as
			// its second argument.
			IChunkFactory<Integer> nonNullableFactory = new ChunkFactory<>(
					chunkFactory.getChunkAllocator(),
					chunkFactory.isTransient(),
					chunkFactory.getAllocationSettings(),
					(IChunkAllocator allocator, IAllocationSettings allocationSettings, int capacity) -> {
						return allocator.allocateChunkInteger(capacity, false);
					});

			IChunk<Integer> newChunk = nonNullableFactory.createChunk(newCapacity);
			
			// arrayMapping holds flat (source, destination) pairs, hence length / 2 rows; a length
			// of 6 moves 3 rows.
			Chunks
					.bind(this, newChunk)
					.transfer(arrayMapping, arrayMapping.length / 2);
			
			// Wraps the filled chunk in a SparseChunk together with the caller's rowMapping.
			return new SparseChunk<>(newChunk, rowMapping);
		}
	}

	@Override
	public Runnable destroyNullFlags() {
		// The null flags live in an on-heap array, so there is nothing to release.
		return ActiveCollector.EMPTY_CLEANER;
	}
}
