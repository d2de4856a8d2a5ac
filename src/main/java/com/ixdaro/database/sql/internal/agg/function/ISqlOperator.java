package com.ixdaro.database.sql.internal.agg.function;

import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.model.ISqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;

import java.util.List;

/**
 * An {@link ISqlOperator} builds the SQL fragment applying an operation on some fields.
 *
 */
public interface ISqlOperator {
	/**
	 * Returns a {@link SqlFragment} that can be used in a SQL query to compute the resulting column.
	 * @param sqlDialect    The SQL dialect to be used.
	 * @param sqlFields     A list of column fields to be applied the SqlOperator on
	 * @param queryFields   A list of column query fields matching the given fields
	 * @return A {@link SqlFragment} to be used in a SQL query.
	 */
	SqlFragment buildSqlFragment(ISqlDialect sqlDialect,
								 List<? extends ISqlField> sqlFields,
								 List<SqlQueryTableField> queryFields);

	/**
	 * Adapts this operator to an expression provider by capturing queryFields now. The fields and
	 * dialect are supplied later, when the expression is built.
	 */
	default ISqlExpressionProvider toSqlExpressionProvider(List<SqlQueryTableField> queryFields) {
		// The lambda's field list is the one passed to buildSqlFragment as sqlFields, so it must
		// line up index by index with the captured queryFields.
		return (fields, sqlDialect) -> buildSqlFragment(sqlDialect, fields, queryFields);
	}
}
