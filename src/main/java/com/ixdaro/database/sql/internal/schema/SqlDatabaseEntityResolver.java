/*
 * Answers schema lookups for an SQL schema by forwarding every interface method to one generic
 * DatabaseEntityResolver built over that schema. The only added logic is getTableAndField, which
 * first derives a ReferencedTable from the field's base store and join path. It then looks the
 * field up in the table under that table's actual name and returns the two together.
 */
package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.commons.internal.query.resolution.ReferencedTable;

import java.util.Collection;

/**
 * Entity resolver for {@link SqlDataSchema}, delegating to a {@link DatabaseEntityResolver}.
 */
public class SqlDatabaseEntityResolver implements IDatabaseSchemaEntityResolver {

	/**
	 * Built once in the constructor and shared by every delegating method below.
	 */
	final DatabaseEntityResolver<ISqlDataTable, ISqlFieldDescription> underlying;

	public SqlDatabaseEntityResolver(SqlDataSchema schema) {
		this.underlying = new DatabaseEntityResolver<>(schema);
	}

	@Override
	public SqlDataSchema getSchema() {
		// The cast relies on the underlying resolver handing back the schema it was built with,
		// which the constructor always sets to a SqlDataSchema.
		return (SqlDataSchema) this.underlying.getSchema();
	}

	@Override
	public ISqlFieldDescription getField(final ReachableField reachableField) {
		return this.underlying.getField(reachableField);
	}

	@Override
	public ISqlFieldDescription getField(final StoreField field) {
		return this.underlying.getField(field);
	}

	@Override
	public ISqlDataTable getTable(final String baseStore, final JoinPath prefix) {
		return this.underlying.getTable(baseStore, prefix);
	}

	@Override
	public ISqlDataTable getTable(final String name) throws IllegalArgumentException {
		return this.underlying.getTable(name);
	}

	@Override
	public ITableJoin getJoin(final String sourceTable, final String joinName) {
		return this.underlying.getJoin(sourceTable, joinName);
	}

	@Override
	public Collection<FieldPath> getAllReachableFields(final String baseStore, final JoinPath prefix) {
		return this.underlying.getAllReachableFields(baseStore, prefix);
	}

	/**
	 * Returns the table and field descriptions corresponding to the given field, the table being looked up by its
	 * actual name in the schema.
	 *
	 * @param reachableField field from the context of the base table
	 * @return corresponding table and field
	 */
	public ReferencedSqlField getTableAndField(final ReachableField reachableField) {
		// Resolves which table the join path reaches from the base store, so the field is looked
		// up in that table rather than in the base store.
		final ReferencedTable table = ReferencedTable.fromSchema(
				this.getSchema(), reachableField.getBaseStore(), reachableField.getJoinPath()
		);
		final String fieldName = reachableField.getFieldName();

		// This lookup may throw IllegalArgumentException, as getTable declares, and the exception
		// propagates to the caller.
		final ISqlDataTable sqlDataTable = this.getTable(table.getActualTableName());
		final ISqlFieldDescription field = sqlDataTable.getField(fieldName);

		// Returns the table reference together with the field description.
		return new ReferencedSqlField(table, field);
	}
}
