package com.ixdaro.database.sql.internal.schema;

/**
 * Interface defining an external table.
 * Any class in this package which represents a table MUST implement this interface.
 *
 */
public interface IExternalTable {

	/**
	 * Returns the SQL expression that can be queried within the FROM statement to query this external table.
	 *
	 * Can be something like <code>mySchema.myTable</code> or <code>MyFunction(''myPath'')</code>...
	 *
	 * @return the SQL expression that can be queried
	 */
	String resolveQueryExpression();

}
