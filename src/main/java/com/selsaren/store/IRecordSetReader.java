package com.selsaren.store;

import com.selsaren.store.record.IRecordReader;

/**
 * A {@link IRecordReader record reader} whose current row can be set.
 * <p>
 * The {@link #setRow(int) row} should be set before trying to read a field.
 * 
 */
public interface IRecordSetReader extends IRecordReader {

	/**
	 * Updates the current row.
	 *
	 * @param internalRow the new current row
	 */
	void setRow(int internalRow);

}
