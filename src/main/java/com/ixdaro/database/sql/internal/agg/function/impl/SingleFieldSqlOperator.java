/*
 * Wraps one column in a dialect-specific SQL function. The column is first rendered as a fragment,
 * coalesced when needed if checkCoalesce is set. The dialect function is then built around a
 * placeholder, and the placeholder is swapped for the column's SQL parts.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.SqlGenerationUtil;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.model.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;

import java.util.List;

/**
 * A {@link ISqlOperator} that works with one field
 *
 */
public class SingleFieldSqlOperator implements ISqlOperator {

	private final SqlDialectSingleFieldFunction sqlDialectFunction;
	/**
	 * Set to true by the one-argument constructor, and false skips the coalesce check and renders
	 * the column directly.
	 */
	private final boolean checkCoalesce;

	public SingleFieldSqlOperator(
			final SqlDialectSingleFieldFunction sqlDialectFunction) {
		this(sqlDialectFunction, true);
	}

	@Override
	public SqlFragment buildSqlFragment(ISqlDialect sqlDialect, List<? extends ISqlField> sqlFields, List<SqlQueryTableField> queryFields) {
		// Only the first entry of each list is read; later entries are ignored.
		final SqlFragment fragment = checkCoalesce ?
				SqlGenerationUtil.fieldWithCoalesceIfNecessary(sqlDialect, sqlFields.get(0), queryFields.get(0)) :
				new SqlFragment(SqlGenerationUtil.toSql(sqlDialect, sqlFields.get(0)));
		// The placeholder stands in for the column while the dialect function builds its SQL, so
		// that function never needs the column's actual parts.
		SqlPartPlaceholder column = new SqlPartPlaceholder();
		// Generate the part where the original column is replaced by the placeholder
		List<ISqlPart> sqlParts = SqlGenerationUtil.replacePlaceholder(
				sqlDialectFunction.apply(sqlDialect, column),
				column,
				fragment.getSqlParts());
		// The parameters come from the column fragment alone.
		return new SqlFragment(sqlParts, fragment.getParameters());
	}

	public SingleFieldSqlOperator(
			final SqlDialectSingleFieldFunction sqlDialectFunction,
			final boolean checkCoalesce) {
		this.sqlDialectFunction = sqlDialectFunction;
		this.checkCoalesce = checkCoalesce;
	}

}
