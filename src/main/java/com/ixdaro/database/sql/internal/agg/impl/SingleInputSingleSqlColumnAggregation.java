package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.IArrayReader;

import java.util.List;

import lombok.AccessLevel;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Creates a simple aggregation associating a measure with one table field and one SQL function, like `sum(a)` or `any_value(b)`.
 *
 */
@ToString(callSuper = true)
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class SingleInputSingleSqlColumnAggregation extends ASqlAggregation {

	ISingleColumnFieldDescription column;
	ISqlOperator sqlOperator;

	/**
	 * Creates a simple aggregation.
	 *
	 * @param column The considered table field
	 * @param sqlOperator Native SQL function
	 * @param outputType Type of the output column
	 */
	public SingleInputSingleSqlColumnAggregation(
			ISingleColumnFieldDescription column,
			ISqlOperator sqlOperator,
			IFieldType outputType) {
		super(outputType);
		this.column = column;
		this.sqlOperator = sqlOperator;
	}

	@Override
	public List<SqlAggregationElement> getSqlAggregationElements(List<SqlQueryTableField> sqlFields) {
		// This aggregation maps exactly one field to one SQL expression; any other input count is
		// rejected.
		AggregationUtil.ensureInputColumnCount(sqlFields, 1);
		// The element is typed with the output type, so the SQL result column already has the
		// final type.
		return List.of(new SqlAggregationElement(getOutputType(),
				sqlFields, sqlOperator.toSqlExpressionProvider(sqlFields)));
	}

	@Override
	public IArrayReader transformResultingColumn(List<IArrayReader> columns) {
		// No transformation is needed: the single SQL result column is returned as it is.
		AggregationUtil.ensureResultingColumnCount(columns, 1);
		return columns.get(0);
	}
}
