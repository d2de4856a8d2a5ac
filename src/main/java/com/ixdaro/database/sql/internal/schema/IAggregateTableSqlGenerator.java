package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.type.IFieldType;

import jakarta.annotation.Nullable;
import lombok.Data;

import java.util.List;
import java.util.Map;

public interface IAggregateTableSqlGenerator {

	/**
	 * Generates the queries to create and feed the <code>aggregateTable</code> in the target database.
	 */
	AggregateTableSqlQueries generateCreationQueriesForAggregateTable(InternalAggregateTable aggregateTable,
			AggregateTableSqlGeneratorInfo generatorInfo);

	/**
	 * Contains the information that is specific to an aggregate table to be used during its query creation.
	 */
	@Data
	class AggregateTableSqlGeneratorInfo {
		/**
		 * Either name may be null, leaving the generator to fall back to whatever default it
		 * applies.
		 */
		@Nullable
		private final String targetDatabaseName;
		@Nullable
		private final String targetSchemaName;

		public AggregateTableSqlGeneratorInfo(@Nullable String targetDatabaseName, @Nullable String targetSchemaName) {
			this.targetDatabaseName = targetDatabaseName;
			this.targetSchemaName = targetSchemaName;
		}
	}

	/**
	 * Contains the queries that will enable to create the <code>aggregateTable</code> in the target database.
	 */
	@Data
	class AggregateTableSqlQueries {
		/**
		 * SQL query to create the {@code aggregateTable} in the {@code targetDatabaseName}.
		 */
		private final String createTableSql;
		/**
		 * SQL query to transfer the data from the local datastore aggregate table to the created table in the {@code targetDatabaseName}.
		 */
		private final String feedTableSql;

		/**
		 * List of vector columns that have been split into multiple columns to create the table.
		 */
		private final List<String> multiColumnVectors;

		/**
		 * Map of vector columns whose type is a simple vector (one-level and single-column).
		 * They will still use a vector type in the default table schema.
		 */
		private final Map<String, IFieldType> nativeVectorColumns;

		/**
		 * Returns the created queries as a list to execute them sequentially.
		 */
		public List<String> queries() {
			// Order matters: the table must be created before the feed query can insert into it.
			return List.of(createTableSql, feedTableSql);
		}
	}
}
