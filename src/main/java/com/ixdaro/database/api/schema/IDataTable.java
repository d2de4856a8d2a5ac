package com.ixdaro.database.api.schema;

import com.selsaren.fwk.services.NotFoundException;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Interface used to describe a table.
 */
public interface IDataTable {

	/**
	 * @return The table name.
	 */
	String getName();

	/**
	 * @return The list of fields defined as "key" in this table.
	 */
	List<String> getKeyFieldNames();

	/**
	 * @return All fields of this table.
	 */
	List<? extends IDataTableField> getFields();

	/**
	 * @return All field names of this table.
	 */
	default List<String> getFieldNames() {
		// Names keep the order of getFields().
		return getFields().stream().map(IDataTableField::getName).collect(Collectors.toList());
	}

	/**
	 * Retrieves the field object related to the table depending the name provided.
	 * @throws com.selsaren.fwk.services.NotFoundException if no field with such a name exists in this table.
	 * @param fieldName The name of the field
	 * @return The field object
	 */
	default IDataTableField getField(String fieldName) {
		// Linear scan; with duplicate names the first field in list order is returned.
		return getFields().stream().filter(f -> f.getName().equals(fieldName)).findFirst().orElseThrow(() -> new NotFoundException(
				"No field " + fieldName + " in table " + getName() + ", available fields :" + getFieldNames()));
	}

	/**
	 * @param fieldName the name of the field to be checked.
	 * @return true if the table contains the targeted field.
	 */
	default boolean hasField(String fieldName) {
		// Throws NullPointerException when fieldName is null, since it is the receiver of equals.
		return getFields().stream().map(IDataTableField::getName).anyMatch(fieldName::equals);
	}
}
