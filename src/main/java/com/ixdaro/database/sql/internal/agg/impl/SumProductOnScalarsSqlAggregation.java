/*
 * Builds SQL sum-product aggregations that multiply the input fields of each row and sum the
 * products. Two shared operator instances exist: the main one wraps each field in a NULL-handling
 * coalesce where needed, while the re-aggregation one writes each field's plain SQL. The operator
 * asks the dialect for a template with one placeholder per field, puts each field's SQL into its
 * placeholder and merges the fields' parameters. For factorization, the scaling step registers an
 * extra aggregation, suffixed "_factor", over the aggregable factor fields using the stored
 * function plugin key.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.ISqlFactorizableAggregation;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.SqlGenerationUtil;
import com.ixdaro.database.sql.internal.query.model.ISqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.model.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import lombok.AccessLevel;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Sum product aggregation function implemented with the database SQL language implementation.
 */
@ToString(callSuper = true)
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class SumProductOnScalarsSqlAggregation extends ASumProductSqlAggregation implements ISqlFactorizableAggregation {

	/** The sum product operator. */
	public static final ISqlOperator SUM_PRODUCT_OPERATOR = new SumProductOnScalarsSqlOperator(true);

	/** The sum product re-aggregation operator. */
	public static final ISqlExpressionProvider SUM_PRODUCT_RE_AGGREGATION =
			new SumProductOnScalarsSqlOperator(false).toSqlExpressionProvider(null);

	/** The plugin key of the function for the re-aggregation */
	String functionPluginKey;

	/** The columns of the dataset that are needed to compute sum product. */
	List<ISingleColumnFieldDescription> columns;

	public SumProductOnScalarsSqlAggregation(
			String functionPluginKey,
			List<ISingleColumnFieldDescription> columns,
			IFieldType outputType) {
		super(outputType);
		this.functionPluginKey = functionPluginKey;
		this.columns = columns;
	}

	@Override
	protected ISqlOperator getSumProductOperator() {
		return SUM_PRODUCT_OPERATOR;
	}

	@Override
	protected IFieldType getAggregatedType() {
		// The type becomes a double array as soon as any column has an array type; for example,
		// two scalar columns such as price and quantity give NULLABLE_DOUBLE.
		if (columns.stream().anyMatch(c -> c.getType().isArray())) {
			return StandardTypes.DOUBLE_ARRAY;
		} else {
			return StandardTypes.NULLABLE_DOUBLE;
		}
	}

	@Override
	public List<IAggregatedElement> getScalingAggregation(
			IAggregatedElement agg, List<FieldPath> commonFactorFields, List<FieldPath> aggregableFactorFields) {
		// The scaling aggregation uses the output's data type and the plugin key given at
		// construction, and ignores the common factor fields; an element named "pnl" yields
		// "pnl_factor".
		return List.of(AggregationUtil.createAggregation(
				agg.getName() + "_factor",
				aggregableFactorFields,
				this.outputType.getDataType(),
				this.functionPluginKey));
	}


	@Override
	public List<SqlAggregationElement> getReAggregationElements(
			IAggregatedElement agg, List<? extends ISqlField> sqlFields) {
		// Re-aggregation keeps the output type and uses the shared provider that writes fields
		// without coalesce.
		return List.of(new SqlAggregationElement(
				this.outputType, sqlFields, SUM_PRODUCT_RE_AGGREGATION));
	}

	/**
	 * Sum product operator: `sum(c1 * c2 * ...)`
	 */
	private static class SumProductOnScalarsSqlOperator implements ISqlOperator {

		/** Indicates if this operator must handle NULL values.*/
		private final boolean checkCoalesce;

		@Override
		public SqlFragment buildSqlFragment(
				ISqlDialect sqlDialect, List<? extends ISqlField> sqlFields, List<SqlQueryTableField> tableFields) {

			// Index i pairs sqlFields with tableFields, but tableFields is only read when
			// coalescing, so in that case it must be at least as long as sqlFields.
			int numFields = sqlFields.size();

			// Create the placeholders
			List<SqlPartPlaceholder> placeholders = IntStream.range(0, numFields).mapToObj(index -> new SqlPartPlaceholder()).toList();
			// Get the sql parts template, pass the placeholders
			List<ISqlPart> sumProductParts = sqlDialect.sumProductFunction(placeholders);

			Map<SqlPartPlaceholder, Object> parameters = new HashMap<>();

			for (int i = 0; i < numFields; i++) {
				SqlFragment fieldWithCoalesce = this.checkCoalesce ?
						SqlGenerationUtil.fieldWithCoalesceIfNecessary(sqlDialect, sqlFields.get(i), tableFields.get(i)) :
						new SqlFragment(SqlGenerationUtil.toSql(sqlDialect, sqlFields.get(i)));
				// Each pass replaces one placeholder in the current parts list; with fields (a,
				// b), no placeholder remains after the second pass.
				sumProductParts = SqlGenerationUtil.replacePlaceholder(
						sumProductParts, placeholders.get(i), fieldWithCoalesce.getSqlParts());
				// Each field's bind parameters are gathered so that the final fragment carries all
				// of them.
				parameters.putAll(fieldWithCoalesce.getParameters());
			}

			// Create the SqlFragment
			return new SqlFragment(sumProductParts, parameters);
		}

		/**
		 * @param checkCoalesce Indicates if this operator must handle NULL values.
		 */
		public SumProductOnScalarsSqlOperator(boolean checkCoalesce) {
			this.checkCoalesce = checkCoalesce;
		}
	}
}
