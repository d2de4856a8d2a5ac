package com.ixdaro.database.sql.internal.schema;

/**
 * Interface representing a column of an external database.
 * Any class in this package which represent a column of an external database MUST implement this interface.
 *
 */
public interface IExternalColumn {
	/**
	 * @return The name of the database column.
	 */
	String getName();

	/**
	 * @return Whether the column may be {@code null} or not
	 */
	boolean isNullable();
}
