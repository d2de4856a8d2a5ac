package com.selsaren.store.record;

import com.selsaren.chunk.IArrayWriter;

/**
 * Receives the fields of a record, one by one, between {@link #transferStarted(int)} and {@link #transferComplete()}.
 */
public interface IRecordAcceptor extends IArrayWriter {

	/**
	 * Called before the fields are written.
	 *
	 * @param fieldCount the number of fields
	 */
	void transferStarted(int fieldCount);

	/**
	 * Called after all the fields are written.
	 */
	void transferComplete();

}
