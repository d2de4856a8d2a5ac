package com.selsaren.store.record;

/**
 * The format of byte records.
 */
public interface IByteRecordFormat extends IRecordFormat {

	/**
	 * Narrowed so that callers get byte records without a cast.
	 */
	@Override
	IWritableByteRecord newRecord();

	@Override
	IWritableByteRecord newRecord(Object... tuple);

}
