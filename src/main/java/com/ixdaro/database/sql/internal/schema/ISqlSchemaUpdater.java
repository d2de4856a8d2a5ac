package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.commons.internal.schema.UnnestedVectorColumn;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.sql.api.schema.SqlJoin;

import java.util.Collection;
import java.util.List;

/**
 * Interface for a schema updater made for the SQL connector.
 */
public interface ISqlSchemaUpdater extends IDatabaseSchemaUpdater {

	/**
	 * Narrowed to the SQL schema type.
	 */
	@Override
	SqlDataSchema getCurrentSchema();

	/**
	 * Add a new table.
	 */
	void addTable(final ISqlDataTable table);

	/**
	 * Adds a new field.
	 */
	void addField(final ISqlFieldDescription field);

	/**
	 * Adds a new join.
	 */
	void addJoin(final SqlJoin join);

	/**
	 * Removes every aggregate table; the other aggregate methods act by id or replace the full
	 * list.
	 */
	void clearAggregateTables();

	/**
	 * Takes aggregate table ids, not names.
	 */
	void removeAggregateTables(final Collection<String> aggregateTableIds);

	void addAggregateTable(final InternalAggregateTable aggregateTable);

	/**
	 * Replaces the whole aggregate table list rather than appending.
	 */
	void setAggregateTables(List<InternalAggregateTable> aggregateTables);

	/**
	 * Transforms a table schema to a schema containing a unnested vector.
	 * <p>
	 * The table's schema MUST already exist !
	 *
	 * @param tableName   the name of the table to transform
	 * @param columns     the list of columns from which to construct an unnested vector
	 * @param fieldName   the name of the unnested vector field to be created
	 */
	void convertToUnnestedVectorTable(String tableName, List<UnnestedVectorColumn> columns, String fieldName);

	/**
	 * Transforms a vector column into one column per vector type, and use these columns as vector columns from now on.
	 * <p>
	 * Do nothing if the provided field already uses a multi-column vector representation.
	 *
	 * @param tableName the name of the table of the column
	 * @param fieldName the name of the column to transform
	 */
	void convertToMultiColumnVectorTable(String tableName, String fieldName);

	/**
	 * Transforms a vector column into one column per vector type, and use these columns as vector columns from now on.
	 * <p>
	 * Do nothing if the provided field already uses a multi-column vector representation.
	 *
	 * @param tableName the name of the table of the column
	 * @param columnNames the list of columns to transform into a multi-column vector
	 */
	void convertToMultiColumnVectorTable(String tableName, List<String> columnNames);

	/**
	 * Marks the referenced field for clustering of its table.
	 */
	void setAsClusteringField(StoreField storeField);

	/**
	 * Returns the schema that results from all changes applied through this updater.
	 */
	SqlDataSchema freeze();
}
