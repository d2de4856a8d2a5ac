/*
 * Holds a SQL database's tables keyed by name, the joins between them, optional aggregate tables
 * and a database id. Instances come only from the builder. Its build step fills in defaults,
 * checks table names, constructs the schema and then validates the whole schema. toBuilder and
 * clone rebuild through the same path from cloned tables, joins and aggregate tables.
 */
package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.commons.internal.schema.ACachedAliasSchema;
import com.ixdaro.database.commons.internal.schema.SchemaValidationUtil;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.tech.composer.internal.features.FeatureFlagUtils;
import com.syvirel.fwk.IClone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
public class SqlDataSchema extends ACachedAliasSchema implements IClone<SqlDataSchema> {
	private final Map<String, ISqlDataTable> tables;
	private final List<SqlJoin> joins;
	/**
	 * The id is left out of equals and hashCode, so two schemas with the same tables, joins and
	 * aggregate tables compare equal even when their ids differ.
	 */
	@EqualsAndHashCode.Exclude
	private final DatabaseId databaseId;
	private final List<InternalAggregateTable> aggregateTables;

	private SqlDataSchema(final Collection<? extends ISqlDataTable> tables, final List<SqlJoin> joins, final List<InternalAggregateTable> aggregateTables,
							final DatabaseId databaseId) {
		// The aggregate-table feature is checked only when at least one aggregate table is given,
		// and before any field is assigned.
		if(!aggregateTables.isEmpty()) {
			FeatureFlagUtils.ensureFeatureEnabled(FeatureFlagUtils.Features.AGGREGATE_TABLES);
		}
		// Collectors.toMap throws IllegalStateException if two tables share a name, and the
		// resulting map does not keep the input order.
		this.tables = tables.stream().collect(Collectors.toMap(IDataTable::getName, Function.identity()));
		this.joins = joins;
		this.databaseId = databaseId;
		this.aggregateTables = aggregateTables;
	}

	public static SqlDataSchemaBuilder builder() {
		return new SqlDataSchemaBuilder();
	}

	public SqlDataSchemaBuilder toBuilder() {
		// Tables, joins and aggregate tables are cloned one by one, while the database id object
		// is reused, so the rebuilt schema keeps the same id.
		return new SqlDataSchemaBuilder()
				.tables(tables.values().stream().map(ISqlDataTable::clone).collect(Collectors.toUnmodifiableList()))
				.joins(joins.stream().map(SqlJoin::clone).collect(Collectors.toUnmodifiableList()))
				.aggregateTables(aggregateTables.stream().map(InternalAggregateTable::clone)
						.collect(Collectors.toUnmodifiableList()))
				.databaseId(databaseId);
	}

	/**
	 * @return the tables
	 */
	@Override
	public Map<String, ISqlDataTable> getTables() {
		// The map built in the constructor is returned as held, not copied.
		return tables;
	}

	/**
	 * @return the joins
	 */
	@Override
	public List<SqlJoin> getJoins() {
		return joins;
	}

	@Override
	public SqlDataSchema clone() {
		// The copy goes through build, so it is revalidated and the aggregate-table feature check
		// runs again.
		return toBuilder().build();
	}

	@Override
	public boolean hasExternalTable() {
		return true;
	}

	@Override
	public DatabaseId getDatabaseId() {
		return this.databaseId;
	}

	public List<InternalAggregateTable> getAggregateTables() {
		return aggregateTables;
	}

	public static class SqlDataSchemaBuilder {
		private Collection<ISqlDataTable> tables;
		private List<SqlJoin> joins;
		private DatabaseId databaseId;
		private List<InternalAggregateTable> aggregateTables;

		SqlDataSchemaBuilder() {}

		public SqlDataSchemaBuilder tables(final Collection<? extends ISqlDataTable> tables) {
			// Copying into a new ArrayList keeps later changes to the caller's collection from
			// reaching the builder.
			this.tables = new ArrayList<>(tables);
			return this;
		}

		public SqlDataSchemaBuilder tables(final ISqlDataTable... tables) {
			// List.of throws NullPointerException if any table argument is null.
			return tables(List.of(tables));
		}

		public SqlDataSchemaBuilder joins(final List<SqlJoin> joins) {
			// Unlike tables, the caller's join list is stored without a copy.
			this.joins = joins;
			return this;
		}

		public SqlDataSchemaBuilder joins(final SqlJoin... joins) {
			return joins(List.of(joins));
		}

		public SqlDataSchemaBuilder aggregateTables(final List<InternalAggregateTable> aggregateTables) {
			this.aggregateTables = aggregateTables;
			return this;
		}

		public SqlDataSchemaBuilder aggregateTables(final InternalAggregateTable... aggregateTables) {
			this.aggregateTables = List.of(aggregateTables);
			return this;
		}

		public SqlDataSchemaBuilder databaseId(final DatabaseId databaseId) {
			this.databaseId = databaseId;
			return this;
		}

		public SqlDataSchema build() {
			// Null settings fall back to empty lists, and a missing id is replaced by a fresh
			// DatabaseId.create().
			final Collection<? extends ISqlDataTable> sourceTables = tables == null ? List.<ISqlDataTable>of() : tables;
			// Names are checked before construction, and so before toMap groups the tables by
			// name.
			SchemaValidationUtil.validateTableNames(sourceTables);

			final SqlDataSchema schema = new SqlDataSchema(
				sourceTables,
				getJoins() == null ? List.of() : getJoins(),
				aggregateTables == null ? List.of() : aggregateTables,
				getDatabaseId() == null ? DatabaseId.create() : getDatabaseId()
			);

			// This whole-schema validation runs on the finished object, after the constructor has
			// already applied the feature check.
			SqlSchemaValidationUtil.validateSchema(schema);

			return schema;
		}

		@Override
		public String toString() {
			return "SqlDataSchema.SqlDataSchemaBuilder(tables=" + getTables() + ", joins=" + getJoins()
					+ ", aggregateTables=" + aggregateTables + ", databaseId=" + getDatabaseId() + ")";
		}

		public Collection<ISqlDataTable> getTables() {
			return tables;
		}

		public List<SqlJoin> getJoins() {
			return joins;
		}

		public DatabaseId getDatabaseId() {
			return databaseId;
		}

		public List<InternalAggregateTable> getAggregateTables() {
			return aggregateTables;
		}
	}
}
