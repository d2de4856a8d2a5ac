package com.ixdaro.database.api.schema;

import java.io.Serializable;

import lombok.Value;

/**
 * Identifies a field of a table, by the name of the table (the store) and the name of the field.
 *
 * <b>Unstable Api</b>
 */
@Value
public class StoreField implements Serializable {
	private static final long serialVersionUID = 60000L;

	/**
	 * The name of the table owning the field.
	 */
	String store;

	/**
	 * The name of the field.
	 */
	String name;

	/**
	 * Creates the identifier of the given field.
	 *
	 * @param field the field
	 * @return the identifier of this field in its table
	 */
	public static StoreField from(final IDataTableField field) {
		// The store is the table name of the field. Neither value is checked for null.
		return new StoreField(field.getTableName(), field.getName());
	}
}
