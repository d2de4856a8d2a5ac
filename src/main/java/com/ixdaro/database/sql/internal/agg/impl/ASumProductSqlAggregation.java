/*
 * Template for aggregations that push one sum-product expression into SQL and decode the single
 * column it returns. Subclasses supply the operator and the aggregated type. Both the SQL element
 * and the result reader are built from getAggregatedType, so the type declared to SQL matches the
 * type the reader decodes.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.commons.internal.agg.AggregationUdafUtil;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.IArrayReader;

import java.util.List;

public abstract class ASumProductSqlAggregation extends ASqlAggregation {

	/**
	 * Constructor.
	 *
	 * @param outputType the outputType.
	 */
	protected ASumProductSqlAggregation(final IFieldType outputType) {
		super(outputType);
	}

	@Override
	public List<SqlAggregationElement> getSqlAggregationElements(
			final List<SqlQueryTableField> sqlFields) {
		return List.of(
				new SqlAggregationElement(
						getAggregatedType(), sqlFields,
						this.getSumProductOperator().toSqlExpressionProvider(sqlFields)
				)
		);
	}

	@Override
	public IArrayReader transformResultingColumn(final List<IArrayReader> columns) {
		// Exactly one result column is expected, matching the single element built in
		// getSqlAggregationElements.
		AggregationUtil.ensureResultingColumnCount(columns, 1);
		return AggregationUdafUtil.createUdafReader(
				columns,
				List.of(getAggregatedType()));
	}

	/**
	 * The operator is applied to all given fields together to form one SQL expression.
	 */
	protected abstract ISqlOperator getSumProductOperator();

	protected abstract IFieldType getAggregatedType();

}
