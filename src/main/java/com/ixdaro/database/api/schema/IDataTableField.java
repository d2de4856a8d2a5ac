package com.ixdaro.database.api.schema;

import com.ixdaro.type.IFieldType;

/**
 * Interface used to describe a column.
 */
public interface  IDataTableField {

	/**
	 * @return The field name.
	 */
	String getName();

	/**
	 * @return The name of the table owning the field.
	 */
	String getTableName();

	/**
	 * @return The field type.
	 */
	IFieldType getType();

	/**
	 * @return true if the dictionary is enabled. false otherwise.
	 */
	boolean isDictionarized();
}
