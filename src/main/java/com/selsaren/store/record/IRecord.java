package com.selsaren.store.record;

/**
 * A record that holds its values: it stays the same when the source it was read from moves on.
 */
public interface IRecord extends IRecordReader {

	/**
	 * Narrowed to drop the checked CloneNotSupportedException of IRecordReader.clone.
	 */
	@Override
	IRecord clone();

}
