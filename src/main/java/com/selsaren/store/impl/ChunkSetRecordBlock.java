package com.selsaren.store.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.impl.ChunkRecordReader;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.Iterator;

/**
 * chunk set implementation of {@link IWritableRecordBlock}.
 *
 */
public class ChunkSetRecordBlock extends ChunkSet implements IWritableRecordBlock<IRecordReader> {

	/** The current size of the record block */
	protected int size = 0;
	/** The format of the records in the underlying chunks of this block */
	protected final IRecordFormat recordFormat;
	/** Flag indicating that this {@link ChunkSetRecordBlock} is not mutable anymore */
	protected boolean immutable;

	/**
	 * required constructor for Externalizable
	 */
	public ChunkSetRecordBlock() {
		super();
		// Left null for externalization only; any use of the format before it is set fails.
		recordFormat = null;
	}

	/**
	 * Creates a record block with the given {@link IRecordFormat}.
	 *
	 * @param recordFormat the format of the records
	 * @param chunkSize the size of the chunks of this block
	 */
	public ChunkSetRecordBlock(final IRecordFormat recordFormat, int chunkSize) {
		// Every column gets a transient chunk, and the field count sets how many columns there
		// are.
		super(transientChunkCreator(recordFormat, null, new TIntIntHashMap()), chunkSize, recordFormat.getFieldCount());
		this.recordFormat = recordFormat;
	}

	/**
	 * Creates an array of transient chunk creator based on a record format and selected columns.
	 *
	 * @param recordFormat the format of the record
	 * @param selectedColumns the list of selected columns (or null if all columns are selected)
	 * @param singValueFieldMap the map of the position of single value fields
	 * @return the array of transient chunk creators
	 */
	protected static IChunkFactory<?>[] transientChunkCreator(
			final IRecordFormat recordFormat,
			int[] selectedColumns,
			TIntIntMap singValueFieldMap) {
		// With no selection every field of the format gets a factory, otherwise one per selected
		// column.
		final IChunkFactory<?>[] result = new IChunkFactory<?>[selectedColumns == null ? recordFormat.getFieldCount() : selectedColumns.length];
		for (int i = 0; i < result.length; i++) {
			// A copy that is effectively final so the lambda captures this iteration's index, not
			// the loop variable.
			final int column = i;
			result[i] = new ChunkFactory(true, null,
					(allocator, allocationSettings, chunkSize)
							-> createChunk(column, recordFormat.getType(column), chunkSize, selectedColumns, singValueFieldMap, null, true, false));
		}
		return result;
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.recordFormat;
	}

	@Override
	public Iterator<IRecordReader> iterator() {
		return new ChunkSetRecordBlockIterator();
	}

	@Override
	public void ensureCapacity(int capacity) {
		// The block is one fixed-size chunk set and never grows; indexes up to the chunk size are
		// accepted.
		if (capacity > this.physicalChunkSize) {
			throw new UnsupportedOperationException("Cannot change the capacity of a record block. Capacity is " + this.physicalChunkSize);// $NON-NLS-1$
		}
	}

	@Override
	public int getCapacity() {
		return this.physicalChunkSize;
	}

	@Override
	public void clear() {
		for (int i = 0; i < chunks.length; i++) {
			chunks[i].reset();
		}
		// Size goes back to zero only after every chunk has been reset.
		this.size = 0;
	}

	@Override
	public void copy(final IRecordReader sourceRecord, final int[] sourceFields,
			final int recordIndex, final int[] toFields) {
		// Throws before anything is written if the record index is beyond the fixed capacity.
		ensureCapacity(recordIndex);

		assert sourceFields.length == toFields.length;
		final int numFields = sourceFields.length;

		final IRecordFormat format = getRecordFormat();

		for (int i = 0; i < numFields; i++) {
			final int fromField = sourceFields[i];
			final int toField = toFields[i];
			// Copy data...
			final int toFieldType = format.getType(toField);
			// A null is written only when the target field is nullable; otherwise the source is
			// read through the primitive path.
			if (Types.isNullable(toFieldType) && sourceRecord.isNull(fromField)) {
				write(recordIndex, toField, null);
			} else {
				// Switch on the physical type code
				switch (Types.getPhysicalType(toFieldType)) {
				case 0:
					writeBoolean(recordIndex, toField, sourceRecord.readBoolean(fromField));
					break;
				case 48:
					writeInt(recordIndex, toField, sourceRecord.readInt(fromField));
					break;
				case 64:
					writeLong(recordIndex, toField, sourceRecord.readLong(fromField));
					break;
				case 80:
					writeFloat(recordIndex, toField, sourceRecord.readFloat(fromField));
					break;
				case 96:
					writeDouble(recordIndex, toField, sourceRecord.readDouble(fromField));
					break;
				case 128:
				case 144:
					write(recordIndex, toField, sourceRecord.read(fromField));
					break;
				default:
					throw new IxdaRoRuntimeException("Unsupported type " + toFieldType);// $NON-NLS-1$
				}
			}
		}
	}

	@Override
	public void writeStarted(int recordIndex) {
		// do nothing
	}

	@Override
	public void writeComplete(int recordIndex) {
		// Size is one past the highest completed index and never shrinks, so completing records
		// out of order leaves gaps counted in the size.
		int targetSize = recordIndex + 1;
		if (this.size < targetSize) {
			this.size = targetSize;
		}
	}

	@Override
	public SparseChunkSet toSparseChunkSet(final IRowMapping mapping, final int[] arrayMapping,
			final int newChunkSize, final int numFreeRows) {
		throw new UnsupportedOperationException();
	}

	protected class ChunkSetRecordBlockIterator implements Iterator<IRecordReader> {
		/**
		 * Starts at -1 so the first next() moves to row 0.
		 */
		protected int currentPosition = -1;
		protected final ChunkRecordReader reader;

		public ChunkSetRecordBlockIterator() {
			// A single reader is reused and moved to each row, so a returned record is only valid
			// until the next call to next().
			this.reader = new ChunkRecordReader(ChunkSetRecordBlock.this.recordFormat, createCursor());
		}

		@Override
		public boolean hasNext() {
			// Checks against the live size, so records completed during iteration are included.
			return this.currentPosition + 1 < size();
		}

		@Override
		public IRecordReader next() {
			this.reader.setRow(++this.currentPosition);
			return this.reader;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("read only iterator");// $NON-NLS-1$
		}
	};

	@Override
	public void markImmutable() {
		this.immutable = true;
	}

	@Override
	public boolean isImmutable() {
		return this.immutable;
	}
}
