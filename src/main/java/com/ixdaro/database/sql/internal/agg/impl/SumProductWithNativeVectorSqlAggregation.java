package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.sql.internal.agg.NativeArrayAggregationUtil;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.SqlGenerationUtil;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.model.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.IntStream;

/**
 * Sum product aggregation function implemented with the database SQL language implementation.
 * This implementation uses a vector column, thus uses native SQL operators on arrays.
 */
public class SumProductWithNativeVectorSqlAggregation extends ASumProductSqlAggregation {

	/** The vector to be used in sum product. */
	private final ISingleColumnFieldDescription vectorField;

	/**
	 * Constructor for the SumProductWithNativeVectorSqlAggregation class.
	 *
	 * @param vectorField The vector column used in the computation.
	 * @param outputType The type of the result, an array of double.
	 */
	public SumProductWithNativeVectorSqlAggregation(
			ISingleColumnFieldDescription vectorField,
			IFieldType outputType) {
		super(outputType);
		// The constructor fails fast if the field is not an array type.
		NativeArrayAggregationUtil.ensureIsArrayOrThrow(vectorField.getType());
		this.vectorField = vectorField;
	}

	@Override
	protected ISqlOperator getSumProductOperator() {
		// A new operator is built on each call, bound to this vector field.
		return new SumProductWithNativeVectorOperator(this.vectorField);
	}

	@Override
	protected IFieldType getAggregatedType() {
		return StandardTypes.DOUBLE_ARRAY; // The aggregated type is always a double array in the case of sum product with a vector field.
	}

	/**
	 * Sum product operator with a vector: `sum(c1 * ... * array(r1, ..., rn))`
	 */
	private static class SumProductWithNativeVectorOperator implements ISqlOperator {

		/** Matches the field of the vector column with which the sum product is done. */
		private final Predicate<ISqlField> isVectorField;

		public SumProductWithNativeVectorOperator(ISingleColumnFieldDescription vectorField) {
			// The vector field is matched by comparing the SQL column identifier with the external
			// column name; every other field counts as a scalar.
			this.isVectorField = field -> field.getColumn().getIdentifier().equals(vectorField.getExternalColumn().getName());
		}

		@Override
		public SqlFragment buildSqlFragment(
				ISqlDialect sqlDialect, List<? extends ISqlField> sqlFields, List<SqlQueryTableField> tableFields) {

			// Scalar SQL fields and table fields are filtered with the same predicate, so their
			// orders stay aligned index by index.
			List<? extends ISqlField> scalarSqlFields = sqlFields.stream().filter(this.isVectorField.negate()).toList();
			List<SqlQueryTableField> scalarTableFields = tableFields.stream().filter(this.isVectorField.negate()).toList();

			// Exactly one vector field is expected; if none matches, generation fails.
			ISqlField vectorSqlField = sqlFields.stream().filter(this.isVectorField)
					.findAny()
					.orElseThrow(SumProductWithNativeVectorOperator::errorOnColumnNameRetrieval);

			SqlQueryTableField vectorTableField = tableFields.stream().filter(this.isVectorField)
					.findAny()
					.orElseThrow(SumProductWithNativeVectorOperator::errorOnColumnNameRetrieval);

			int numScalarFields = scalarSqlFields.size();

			// Create the placeholders
			SqlPartPlaceholder vectorPlaceholder = new SqlPartPlaceholder();
			List<SqlPartPlaceholder> scalarPlaceholders = IntStream.range(0, numScalarFields).mapToObj(index -> new SqlPartPlaceholder()).toList();
			// Get the sql parts template, pass the placeholders
			List<ISqlPart> sumProductParts = sqlDialect.sumProductWithNativeArrayFunction(vectorPlaceholder, scalarPlaceholders);

			Map<SqlPartPlaceholder, Object> parameters = new HashMap<>();

			// Scalars are substituted first, then the vector, into the dialect template; each
			// substitution is coalesced if needed and adds its parameters.
			for (int i = 0; i < numScalarFields; i++) {
				SqlFragment fieldWithCoalesce = SqlGenerationUtil.fieldWithCoalesceIfNecessary(sqlDialect, scalarSqlFields.get(i), scalarTableFields.get(i));
				sumProductParts = SqlGenerationUtil.replacePlaceholder(
						sumProductParts, scalarPlaceholders.get(i), fieldWithCoalesce.getSqlParts());
				parameters.putAll(fieldWithCoalesce.getParameters());
			}

			SqlFragment fieldWithCoalesce = SqlGenerationUtil.fieldWithCoalesceIfNecessary(sqlDialect, vectorSqlField, vectorTableField);
			sumProductParts = SqlGenerationUtil.replacePlaceholder(
					sumProductParts, vectorPlaceholder, fieldWithCoalesce.getSqlParts());
			parameters.putAll(fieldWithCoalesce.getParameters());

			// Create the SqlFragment
			return new SqlFragment(sumProductParts, parameters);
		}

		private static IxdaRoRuntimeException errorOnColumnNameRetrieval() {
			return new IxdaRoRuntimeException(
					"Error while retrieving the vector column name while computing sum product.");
		}
	}
}
