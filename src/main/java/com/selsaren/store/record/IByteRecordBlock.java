package com.selsaren.store.record;

/**
 * A block of byte records, sharing the arrays of their data.
 */
public interface IByteRecordBlock extends IWritableRecordBlock<IByteRecord> {

	/**
	 * @return the bytes of the primitive fields
	 */
	byte[] getPrimitiveData();

	/**
	 * @return the null flags of the primitive fields
	 */
	byte[] getNullFlags();

	/**
	 * @return the values of the object fields
	 */
	Object[] getObjectData();

}
