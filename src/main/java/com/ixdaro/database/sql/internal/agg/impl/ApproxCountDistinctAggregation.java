/*
 * Pushes an approximate distinct count of one column down to the dialect's function and returns
 * the database's result column as is, with no client-side decoding. The single SQL element is
 * declared with the aggregation's output type, so that type must already match what the dialect's
 * function returns.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.function.impl.SingleFieldSqlOperator;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.IArrayReader;
import lombok.ToString;

import java.util.List;

@ToString(callSuper = true)
public class ApproxCountDistinctAggregation extends ASqlAggregation {

	/** The "ApproxCountDistinct" function. */
	private final ISqlOperator approxCountDistinctOperator =
			new SingleFieldSqlOperator(ISqlDialect::approxCountDistinctFunction, false);

	/** The aggregated column. */
	private final ISingleColumnFieldDescription column;

	/**
	 * Constructor.
	 *
	 * @param column the column to aggregate.
	 * @param outputType the field type.
	 */
	public ApproxCountDistinctAggregation(
			final ISingleColumnFieldDescription column,
			final IFieldType outputType) {
		super(outputType);
		this.column = column;
	}

	@Override
	public List<SqlAggregationElement> getSqlAggregationElements(final List<SqlQueryTableField> sqlFields) {
		// Only one input field is accepted, because the operator is built over a single field.
		AggregationUtil.ensureInputColumnCount(sqlFields, 1);
		return List.of(
				new SqlAggregationElement(
						getOutputType(),
						sqlFields,
						this.approxCountDistinctOperator.toSqlExpressionProvider(sqlFields)));
	}

	@Override
	public IArrayReader transformResultingColumn(final List<IArrayReader> columns) {
		AggregationUtil.ensureResultingColumnCount(columns, 1);
		// The SQL value already is the final count, so the column is returned directly instead of
		// being wrapped in a decorating reader.
		return columns.get(0);
	}

}
