package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.IArrayReader;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * This class is used to aggregate a {@link com.ixdaro.database.api.schema.virtual.IVectorFieldDescription vector field} when it needs no computation. it
 * corresponds to [m1, m2, m3, m4] in the following examples:
 * <ul>
 * <li>m1 Sum</li>
 * <li>m2 Sum</li>
 * <li>m3 First</li>
 * <li>m4 Max</li>
 * </ul>
 */
@ToString(callSuper = true)
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class MultiColumnsVectorSqlAggregation extends ASqlAggregation {

	/** The multi-column vector field description */
	IMultiColumnVectorFieldDescription column;
	/** The aggregation operator */
	ISqlOperator sqlOperator;
	/** The inner type of the resulting vector */
	IFieldType innerType;

	/**
	 * @param column The considered multi-column vector field
	 * @param sqlOperator The aggregation operator
	 * @param outputType The output type
	 */
	public MultiColumnsVectorSqlAggregation(
			IMultiColumnVectorFieldDescription column,
			ISqlOperator sqlOperator,
			IFieldType outputType) {
		super(outputType);
		this.column = column;
		this.sqlOperator = sqlOperator;
		// The inner type is taken from the field's array type, not from the output type.
		this.innerType = FieldType.resolveArrayInnerType(column.getType());
	}

	@Override
	public List<SqlAggregationElement> getSqlAggregationElements(List<SqlQueryTableField> sqlFields) {
		// One input field is expected per external column of the vector; any other count is
		// rejected before SQL is built.
		AggregationUtil.ensureInputColumnCount(sqlFields, column.getExternalColumns().size());
		// Each external column gets its own aggregation element with the same operator, typed by
		// the vector's inner type, so the element order follows the input field order.
		return sqlFields.stream().map(sqlColumn ->
				new SqlAggregationElement(
						this.innerType,
						List.of(sqlColumn),
						this.sqlOperator.toSqlExpressionProvider(List.of(sqlColumn))))
				.collect(Collectors.toUnmodifiableList());
	}

	@Override
	public IArrayReader transformResultingColumn(List<IArrayReader> columns) {
		// The result must hold exactly one column per external column, in the same order as the
		// elements, so that they can be reassembled into one vector per row.
		AggregationUtil.ensureResultingColumnCount(columns, column.getExternalColumns().size());
		return SqlAggregationUtil.createMultiColumnVectorReader(columns, column.getType());
	}
}
