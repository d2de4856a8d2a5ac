package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.ISqlFactorizableAggregation;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumAggregationFunction;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.List;

/**
 * SQL sum aggregation function implemented with the database SQL language.
 */
public class SumSqlAggregation extends SingleInputSingleSqlColumnAggregation implements ISqlFactorizableAggregation {

	/**
	 * Constructor for the SumSqlAggregation class.
	 *
	 * @param column    The column to apply the sum on.
	 * @param outputType The resulting type of the sum operation.
	 */
	public SumSqlAggregation(ISingleColumnFieldDescription column, IFieldType outputType) {
		super(column, SqlSumAggregationFunction.SUM_SQL_FUNCTION, outputType);
	}

	@Override
	public List<IAggregatedElement> getScalingAggregation(IAggregatedElement agg,
														  List<FieldPath> commonFactorFields,
														  List<FieldPath> aggregableFactorFields) {
		// Scaling a sum is only supported with exactly one common factor and no aggregable factor;
		// in that case the row count is the scaling aggregation.
		if (aggregableFactorFields.isEmpty() && commonFactorFields.size() == 1) {
			// We need to compute the size
			return List.of(AggregationUtil.count());
		}
		throw new IllegalArgumentException(
				"Sum must only have a single common factor and no aggregable factor. Common factors: "
						+ commonFactorFields + ". Aggregable factors: " + aggregableFactorFields);
	}

	@Override
	public List<SqlAggregationElement> getReAggregationElements(
			IAggregatedElement agg, List<? extends ISqlField> sqlFields) {
		// Re-aggregation reuses the uncoalesced sum product expression with the output type.
		return List.of(
				new SqlAggregationElement(
						this.outputType, sqlFields, SumProductOnScalarsSqlAggregation.SUM_PRODUCT_RE_AGGREGATION));
	}
}
