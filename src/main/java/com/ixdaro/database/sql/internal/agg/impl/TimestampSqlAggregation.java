package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.query.model.ConstantSqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.type.StandardTypes;
import com.selsaren.chunk.IArrayReader;

import java.util.Collections;
import java.util.List;

/**
 * Single column {@link com.ixdaro.database.sql.internal.agg.ISqlAggregation} that reimplements the aggregation of the timestamp column by providing only the
 * value {@code null}.
 *
 */
public class TimestampSqlAggregation extends ASqlAggregation {

	/** The {@link ConstantSqlExpressionProvider} for the SQL aggregation of the timestamp column */
	public static final ConstantSqlExpressionProvider TIMESTAMP_SQL_PROVIDER =
			(fields, sqlDialect) -> sqlDialect.nullKeyword();

	/**
	 * The {@link SqlAggregationElement} corresponding to the SQL aggregation of the timestamp column
	 */
	public static final SqlAggregationElement TIMESTAMP_EXPRESSION = new SqlAggregationElement(
			StandardTypes.NULLABLE_TIMESTAMP,
			Collections.emptyList(),
			TIMESTAMP_SQL_PROVIDER);

	/** The {@link TimestampSqlAggregation} used to reimplement the aggregation of the timestamp column */
	public static final TimestampSqlAggregation INSTANCE = new TimestampSqlAggregation();

	/**
	 * Create the simple aggregation for the timestamp column.
	 */
	private TimestampSqlAggregation() {
		// The output is a nullable timestamp, since the SQL always yields NULL for it.
		super(StandardTypes.NULLABLE_TIMESTAMP);
	}

	@Override
	public List<SqlAggregationElement> getSqlAggregationElements(List<SqlQueryTableField> sqlFields) {
		// The same constant NULL expression is returned whatever the input fields are.
		return List.of(TIMESTAMP_EXPRESSION);
	}

	@Override
	public IArrayReader transformResultingColumn(List<IArrayReader> columns) {
		// Exactly one result column is expected and is returned unchanged.
		AggregationUtil.ensureResultingColumnCount(columns, 1);
		return columns.get(0);
	}
}
