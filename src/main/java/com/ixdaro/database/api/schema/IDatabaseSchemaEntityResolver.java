package com.ixdaro.database.api.schema;

import com.selsaren.fwk.services.NotFoundException;

import jakarta.annotation.Nullable;

import java.util.Collection;

/**
 * Provides methods to access entities of a {@link IDatabaseSchema}.
 *
 * <b>Unstable API</b>
 */
public interface IDatabaseSchemaEntityResolver {
	/**
	 * Retrieves the table with the given name.
	 *
	 * @param tableName The name of the table sought
	 * @throws com.selsaren.fwk.services.NotFoundException if there isn't a table with such a name in this schema.
	 * @return the table instance.
	 */
	default IDataTable getTable(String tableName) {
		// Same lookup as findTable, but turns a null into a NotFoundException that lists the known
		// table names.
		final IDataTable result = findTable(tableName);

		if (result == null) {
			throw new NotFoundException(String.format("%s was not found in %s", tableName, getSchema().getTables().keySet()));
		}

		return result;
	}

	/**
	 * Retrieves the targeted table from a base table and a join path.
	 *
	 * @param baseTableName the name of the base table.
	 * @param path The path from the base table to the seeked table
	 * @return The seeked table
	 */
	IDataTable getTable(String baseTableName, JoinPath path);

	/**
	 * Retrieves the targeted join.
	 *
	 * @param sourceTableName The name of the source table
	 * @param name The name of the join
	 * @return The targeted join
	 */
	ITableJoin getJoin(String sourceTableName, String name);

	/**
	 * A null table indicates that the name doesn't correspond to an existing table.
	 *
	 * @param tableName The name of the table sought
	 */
	@Nullable
	default IDataTable findTable(String tableName) {
		// Relies on the schema map: returns null for an unknown name rather than throwing.
		return getSchema().getTables().get(tableName);
	}

	/**
	 * Returns the {@link IDataTableField field} pointed by the given parameter.
	 *
	 * @param reachableField the path to the field
	 * @return the {@link IDataTableField field} instance
	 * @see #getField(StoreField)
	 */
	IDataTableField getField(ReachableField reachableField);

	/**
	 * Returns the {@link IDataTableField field} precisely pointed by the given parameter.
	 *
	 * @param storeField the path to the field
	 * @return the {@link IDataTableField field} instance
	 * @see #getField(ReachableField)
	 */
	IDataTableField getField(StoreField storeField);

	/**
	 * Returns all {@link FieldPath fields} reachable from a given {@link IDataTable table}
	 * @param baseTableName the name of the base table
	 * @param prefix the path from the base table to start from
	 * @return a {@link Collection} of {@link FieldPath}.
	 */
	Collection<FieldPath> getAllReachableFields(String baseTableName, JoinPath prefix);

	/**
	 * @return The database schema
	 */
	IDatabaseSchema getSchema();

	/**
	 * @return Whether external tables exist in this schema or not
	 */
	default boolean hasExternalTable() {
		// Pure delegation, so the answer always matches the schema returned by getSchema.
		return getSchema().hasExternalTable();
	}
}
