package com.selsaren.store.query;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

/**
 * A cursor over records: {@link #next()} moves to the next record, then {@link #getRecord()} reads it.
 */
public interface ICursor extends AutoCloseable {

	/**
	 * @return true if there is a record after the current one
	 */
	boolean hasNext();

	/**
	 * Moves to the next record.
	 *
	 * @return true if there was a next record
	 */
	boolean next();

	/**
	 * Moves back before the first record.
	 */
	void rewind();

	/**
	 * @return the row of the current record
	 */
	int getCurrentRow();

	/**
	 * @return the format of the records
	 */
	IRecordFormat getRecordFormat();

	/**
	 * @return the current record, valid until the cursor moves
	 */
	IRecordReader getRecord();

	/**
	 * Copies the next records into a block.
	 *
	 * @param recordsBuffer the block receiving the records
	 * @param rowsBuffer the array receiving the row of each record
	 * @param maxRows the largest number of records to copy
	 * @return the number of records copied
	 */
	int transfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer, int[] rowsBuffer, int maxRows);

	/**
	 * Releases the resources of the cursor.
	 */
	@Override
	void close();

}
