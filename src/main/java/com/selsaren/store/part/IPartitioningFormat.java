package com.selsaren.store.part;

import java.util.List;

import com.selsaren.util.impl.QfsArrays;

/**
 * The fields a partitioning description is resolved against.
 */
public interface IPartitioningFormat {

	/**
	 * @param fieldName a field name
	 * @return the index of the field in the records, -1 when unknown
	 */
	int getRecordFieldIndex(String fieldName);

	/** @return the names of the fields that can be partitioned on */
	List<String> getAvailableFieldNames();

	/** @return the indexes of the fields that can be partitioned on */
	int[] getAvailableFields();

	/**
	 * The format of the records of a store.
	 */
	interface IStorePartitioningFormat extends IPartitioningFormat {

		/** @return the name of the store */
		String getStoreName();

		/** @return the indexes of the key fields of the store */
		int[] getKeyFields();

		/**
		 * @param fieldName a field name
		 * @return the type of the field, one of the {@code Types} constants
		 */
		int getFieldType(String fieldName);

		/** @return the name of this format, for messages */
		default String getName() {
			// Messages use the store name unless an implementation overrides this.
			return getStoreName();
		}

		/**
		 * @param fieldId a field index
		 * @return whether the store can be partitioned on that field
		 */
		default boolean isValidField(int fieldId) {
			// A field is valid only when its index is listed by getAvailableFields; its type and
			// key status play no part.
			return QfsArrays.contains(getAvailableFields(), fieldId);
		}
	}

}
