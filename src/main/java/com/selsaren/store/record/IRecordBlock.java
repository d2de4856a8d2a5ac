package com.selsaren.store.record;

/**
 * A block of records of the same format, read as a table: one row per record, one column per field.
 *
 * @param <RecordT> the type of the records
 */
public interface IRecordBlock<RecordT extends IRecordReader> extends Iterable<RecordT> {

	/**
	 * @return the number of records
	 */
	int size();

	/**
	 * @return the format of the records
	 */
	IRecordFormat getRecordFormat();

	/**
	 * @param row the index of a record
	 * @param column the index of a field
	 * @return true if the field of the record is null
	 */
	boolean isNull(int row, int column);

	/**
	 * @param row the index of a record
	 * @param column the index of a field
	 * @return the value of the field of the record
	 */
	Object read(int row, int column);

	/**
	 * Primitive reads of a field use the same row and column as read(int, int), and go through the
	 * typed method that matches the field type.
	 */
	boolean readBoolean(int row, int column);

	int readInt(int row, int column);

	long readLong(int row, int column);

	double readDouble(int row, int column);

	float readFloat(int row, int column);

	/**
	 * Forbids any later change of the block.
	 */
	void markImmutable();

	/**
	 * @return true if the block can no longer change
	 */
	boolean isImmutable();

}
