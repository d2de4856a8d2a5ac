package com.ixdaro.database.api.schema;

import java.util.Collection;
import java.util.Map;

/**
 * Interface used to describe the whole database.
 */
public interface IDatabaseSchema {

	/**
	 * @return All tables of this schema.
	 */
	Map<String, ? extends IDataTable> getTables();

	/**
	 * @return All joins of this schema.
	 */
	Collection<? extends ITableJoin> getJoins();

	/**
	 * @return The identifier of the underlying database.
	 */
	DatabaseId getDatabaseId();

	/**
	 * @return Whether external tables exist in this schema or not.
	 */
	boolean hasExternalTable();
}
