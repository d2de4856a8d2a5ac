/*
 * Splits a variance-style aggregation into three SQL expressions, a row count, a sum and an m2
 * term, then wraps the three returned columns into one reader. The order of elements in
 * getSqlAggregationElements must match the type list passed to createUdafReader: count first, then
 * sum and m2 as nullable doubles. Reordering either list would mismatch columns and types.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.commons.internal.agg.AggregationUdafUtil;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.query.model.ISqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;
import com.selsaren.chunk.IArrayReader;

import java.util.List;

/**
 * Produces 3 columns:
 * <ol>
 *     <li>the row count</li>
 *     <li>the sum</li>
 *     <li>the m2 value</li>
 * </ol>
 */
public class AVarianceSqlAggregation extends ASqlAggregation {
	private final ISqlOperator sumOperator;
	private final ISqlOperator m2Operator;

	public AVarianceSqlAggregation(ISqlOperator sumOperator, ISqlOperator m2Operator, final IFieldType outputType) {
		super(outputType);
		this.sumOperator = sumOperator;
		this.m2Operator = m2Operator;
	}

	@Override public List<SqlAggregationElement> getSqlAggregationElements(List<SqlQueryTableField> sqlFields) {
		// Both operators read the same single input column, so exactly one field is accepted.
		AggregationUtil.ensureInputColumnCount(sqlFields, 1);
		var sumProvider = sumOperator.toSqlExpressionProvider(sqlFields);
		var m2Provider = m2Operator.toSqlExpressionProvider(sqlFields);
		// The row count is shared with the count aggregation rather than built from the sum and m2
		// operators.
		return List.of(
				CountSqlAggregation.COUNT_EXPRESSION,
				new SqlAggregationElement(StandardTypes.NULLABLE_DOUBLE, sqlFields, sumProvider),
				new SqlAggregationElement(StandardTypes.NULLABLE_DOUBLE, sqlFields, m2Provider)
		);
	}

	@Override
	public IArrayReader transformResultingColumn(List<IArrayReader> columns) {
		// The three columns arrive in the order the elements were declared: count, sum, m2.
		AggregationUtil.ensureResultingColumnCount(columns, 3);
		return AggregationUdafUtil.createUdafReader(
				columns,
				List.of(StandardTypes.LONG, StandardTypes.NULLABLE_DOUBLE, StandardTypes.NULLABLE_DOUBLE));
	}
}
