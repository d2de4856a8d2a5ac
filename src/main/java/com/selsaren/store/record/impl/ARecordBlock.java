package com.selsaren.store.record.impl;

import com.selsaren.chunk.IArray;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;

/**
 * Base of the record blocks, which are read and written through their records, not column by column.
 *
 * @param <RecordT> the type of the records
 */
public abstract class ARecordBlock<RecordT extends IRecordReader> implements IRecordBlock<RecordT> {

	/** Whether the block can no longer change. */
	protected volatile boolean immutable;

	@Override
	public void markImmutable() {
		// Volatile, so a thread that reads true also sees every write made to the block before
		// this call.
		this.immutable = true;
	}

	@Override
	public boolean isImmutable() {
		return this.immutable;
	}

	/**
	 * @return the number of fields of the records
	 */
	public int getColumnCount() {
		// One column per field of the record format.
		return getRecordFormat().getFieldCount();
	}

	/**
	 * @param columnIndex the index of a field
	 * @return never: a record block is read record by record
	 */
	public IArray getColumn(final int columnIndex) {
		throw new UnsupportedOperationException("A record block is not read column by column: " + getClass().getSimpleName());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " (" + getRecordFormat() + ")";
	}

}
