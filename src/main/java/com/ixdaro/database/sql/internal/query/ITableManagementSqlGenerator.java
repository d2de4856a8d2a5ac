package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.internal.refresh.condition.EqualColumnConditionInternal;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.type.IFieldType;
import com.syvirel.fwk.IPair;

import java.util.List;

/** Generates the SQL statements necessary for table management. */
public interface ITableManagementSqlGenerator {

	/** Generates a SQL <code>CREATE TABLE</code>. */
	String createTableQuery(SqlTableId tableId, List<IPair<String, IFieldType>> columns);

	/** Generates a SQL <code>INSERT INTO SELECT</code>. */
	String insertSelectQuery(
			SqlTableId tableId,
			String selectQuery);

	/** Generates a SQL INSERT for a single row. */
	String insertOneRowQuery(SqlTableId tableId, List<Object> rowValues);

	/** Generates a <code>DELETE FROM</code> statement with a DNF as its <code>WHERE</code> clause. */
	String removeQuery(
			SqlTableId tableId,
			List<List<EqualColumnConditionInternal>> conjunctiveClauses);

	/**
	 * Generates an UPDATE that sets each column in rawColumnsToValues to its paired value, on the
	 * rows matching the conjunctiveClauses read as a DNF: each inner list is an AND of equalities,
	 * and the lists are ORed together, as in removeQuery.
	 */
	String updateQuery(
			SqlTableId tableId,
			List<IPair<String, Object>> rawColumnsToValues,
			List<List<EqualColumnConditionInternal>> conjunctiveClauses);

	/** Generates a table cloning SQL statement */
	String cloneTableQuery(SqlTableId sourceTableId, SqlTableId targetTableId);

	/** Generates a SQL <code>DROP TABLE IF EXISTS</code>. */
	String dropTableQuery(SqlTableId tableId);
}
