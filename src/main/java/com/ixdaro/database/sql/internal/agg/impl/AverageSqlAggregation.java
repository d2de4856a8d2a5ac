package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.commons.internal.agg.impl.history.AAverageDecoratedArray;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumAggregationFunction;
import com.ixdaro.database.sql.internal.query.model.ISqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.SingleColumnFieldDescription;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.IArrayReader;
import lombok.ToString;

import java.util.List;

/**
 * Main implementation of {@link ISqlAggregation} for "Average" aggregation.
 */
@ToString(callSuper = true)
public class AverageSqlAggregation extends ASqlAggregation {

	/** The column to aggregate. */
	private final ISingleColumnFieldDescription column;

	/**
	 * Constructor.
	 *
	 * @param column
	 * 		the column to aggregate.
	 * @param outputType
	 * 		the field type.
	 */
	public AverageSqlAggregation(
			final ISingleColumnFieldDescription column,
			final IFieldType outputType) {
		super(outputType);
		this.column = column;
	}

	@Override
	public List<SqlAggregationElement> getSqlAggregationElements(final List<SqlQueryTableField> sqlFields) {
		AggregationUtil.ensureInputColumnCount(sqlFields, 1);
		final ISqlExpressionProvider provider;
		// The sum-for-each function applies only when the array sits in one SQL column; any other
		// description uses a plain sum.
		if (this.column.getType().isArray() && this.column instanceof SingleColumnFieldDescription) {
			// An array stored in a single SQL column is summed with the "*-for-each" function.
			provider = SqlSumAggregationFunction.SUM_FOR_EACH_SQL_FUNCTION.toSqlExpressionProvider(sqlFields);
		} else {
			provider = SqlSumAggregationFunction.SUM_SQL_FUNCTION.toSqlExpressionProvider(sqlFields);
		}
		// Sum first, count second; transformResultingColumn reads them at indexes 0 and 1.
		return List.of(
				new SqlAggregationElement(
						getSumType(),
						sqlFields,
						provider),
				CountSqlAggregation.COUNT_EXPRESSION
		);
	}

	/**
	 * Guess the requested sum type for the first element.
	 *
	 * @return the sum field type.
	 */
	private IFieldType getSumType() {
		// The sum keeps the column's type but is made nullable, as a sum over no values can be
		// null.
		final IFieldType columnType = this.column.getType();
		return FieldType.setNullable(columnType);
	}

	@Override
	public IArrayReader transformResultingColumn(final List<IArrayReader> columns) {
		AggregationUtil.ensureResultingColumnCount(columns, 2);
		// Uses the sum type, not the output type, so the decorated array matches the type of
		// column 0.
		final int dataType = getSumType().getDataType();
		return AAverageDecoratedArray.getAverageDecoratedArray(columns.get(0), columns.get(1), dataType);
	}

}
