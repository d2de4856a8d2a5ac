package com.selsaren.store.record;

import com.selsaren.chunk.IWritableTable;

/**
 * A block of records that can be written.
 *
 * @param <RecordT> the type of the records
 */
public interface IWritableRecordBlock<RecordT extends IRecordReader> extends IRecordBlock<RecordT>, IWritableTable {

	/**
	 * Makes the block able to hold at least the given number of records.
	 *
	 * @param capacity the number of records
	 */
	void ensureCapacity(int capacity);

	/**
	 * @return the number of records the block can hold
	 */
	int getCapacity();

	/**
	 * Removes all the records.
	 */
	void clear();

	/**
	 * Copies fields of a record into a record of this block.
	 *
	 * @param sourceRecord the record to copy
	 * @param sourceFields the indexes of the fields to copy
	 * @param recordIndex the index of the record of this block
	 * @param toFields the indexes of the fields written in this block
	 */
	void copy(IRecordReader sourceRecord, int[] sourceFields, int recordIndex, int[] toFields);

	/**
	 * Called before a record is written.
	 *
	 * @param recordIndex the index of the record
	 */
	void writeStarted(int recordIndex);

	/**
	 * Called after a record is written.
	 *
	 * @param recordIndex the index of the record
	 */
	void writeComplete(int recordIndex);

}
