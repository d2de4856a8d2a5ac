package com.selsaren.store.record;

import com.selsaren.chunk.ITable;

/**
 * A block of records of the same format, read as a table: one row per record, one column per field.
 *
 * @param <RecordT> the type of the records
 */
public interface IRecordBlock<RecordT extends IRecordReader> extends ITable, Iterable<RecordT> {

	/**
	 * @return the number of records
	 */
	int size();

	/**
	 * @return the format of the records
	 */
	IRecordFormat getRecordFormat();

}
