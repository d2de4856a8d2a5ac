package com.selsaren.store.record;

/**
 * A record storing its primitive fields in a byte array, its null flags in another, and its other fields in an object
 * array.
 */
public interface IByteRecord extends IRecord {

	/**
	 * @return the bytes of the primitive fields
	 */
	byte[] getPrimitiveData();

	/**
	 * @return the offset of this record in {@link #getPrimitiveData()}
	 */
	int getPrimitiveDataOffset();

	/**
	 * @return the null flags of the primitive fields, one bit each
	 */
	byte[] getNullFlags();

	/**
	 * @return the offset of this record in {@link #getNullFlags()}
	 */
	int getNullFlagsOffset();

	/**
	 * @return the values of the object fields
	 */
	Object[] getObjectData();

	/**
	 * @return the offset of this record in {@link #getObjectData()}
	 */
	int getObjectDataOffset();

}
