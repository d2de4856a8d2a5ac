package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.impl.UnnestedVectorColumnFieldDescription;
import com.ixdaro.type.IFieldType;

import java.util.List;

/**
 * Helper class for aggregations that accept exactly one input field.
 *
 */
public abstract class ASingleInputSqlAggregationFunction extends ASqlAggregationFunction {

	@Override
	public ISqlAggregation createAggregation(List<ISqlFieldDescription> fields, IFieldType outputType) {
		// Exactly one input field is required; any other count is rejected before indexing into
		// the list.
		AggregationUtil.ensureInputColumnCount(fields, 1);
		final ISqlFieldDescription column = fields.get(0);
		// Dispatch order matters: an unnested vector column is an ISingleColumnFieldDescription
		// with an array type, so it must be told apart from a native array before falling back to
		// the native array path.
		if (column instanceof ISingleColumnFieldDescription singleColumnField) {
			if (column.getType().isArray()) {
				if (singleColumnField instanceof UnnestedVectorColumnFieldDescription) {
					return getMultiRowArrayAggregation((UnnestedVectorColumnFieldDescription) singleColumnField, outputType);
				} else {
					return getNativeArrayAggregation(singleColumnField, outputType);
				}
			}
			// Reached only for single columns whose type is not an array.
			return getScalarAggregation(singleColumnField, outputType);
		}
		if (column instanceof IMultiColumnVectorFieldDescription) {
			return getMultiColumnArrayAggregation((IMultiColumnVectorFieldDescription) column, outputType);
		}
		// Any other field description kind, such as one that is neither single-column nor
		// multi-column, is rejected here.
		throw new IllegalArgumentException("Cannot aggregate column with type " + column.getClass());
	}

	/**
	 * Returns an implementation of this aggregation function that handles the case of a scalar input column.
	 * @param column         A {@link ISingleColumnFieldDescription} representing a column in the database,
	 *                         holding scalar values only.
	 * @param outputType    The type of output for the aggregation.
	 * @return A {@link ISqlAggregation} that implements this aggregation function for the given column.
	 */
	protected abstract ISqlAggregation getScalarAggregation(final ISingleColumnFieldDescription column,
                                                            IFieldType outputType);

	/**
	 * Returns an implementation of this aggregation function that handles the case of an input column
	 * with a native array of scalar values on each row.
	 * @param column        A {@link ISingleColumnFieldDescription} with an array type, representing a
	 *                         column in the database holding lists of scalar values.
	 * @param outputType    The type of output for the aggregation.
	 * @return A {@link ISqlAggregation} that implements this aggregation function for the given column
	 */
	protected abstract ISqlAggregation getNativeArrayAggregation(final ISingleColumnFieldDescription column,
                                                                 IFieldType outputType);

	/**
	 * Returns an implementation of this aggregation function that handles the case of an input column
	 * with an array of scalar values on each row, unnested into several rows.
	 * <p>
	 * For instance, let's assume we have a table {@code row(..., measures ARRAY(bigint), ...)}.
	 * Once the {@code measures} column is unnested, array values are referenced as if they were regular rows:
	 * {@code row(..., measures[1]::bigint, ...),row(..., measures[2]::bigint, ...),...}.
	 * We expect this method to implement the aggregation {@code SUM(measures)} based on the unnested column.
	 *
	 * @param column        An {@link UnnestedVectorColumnFieldDescription} representing a
	 *                         unnest column in a virtual field.
	 * @param outputType    The type of output for the aggregation.
	 * @return A {@link ISqlAggregation} that implements this aggregation function for the given column.
	 */
	protected abstract ISqlAggregation getMultiRowArrayAggregation(final UnnestedVectorColumnFieldDescription column,
                                                                   IFieldType outputType);

	/**
	 * Returns an implementation of this aggregation function that handles the case of a vector
	 * stored across several columns.
	 * <p>
	 * For instance, let's assume we have a table {@code row(..., measure1 bigint, measure2 bigint, ...)}.
	 * We expect this method to implement the aggregation {@code SUM(measures)} based on these columns.
	 *
	 * @param column        An {@link IMultiColumnVectorFieldDescription} representing a
	 *                         set of columns of same type and a vector name.
	 * @param outputType    The type of output for the aggregation.
	 * @return A {@link ISqlAggregation} that implements this aggregation function for the given column.
	 */
	protected abstract ISqlAggregation getMultiColumnArrayAggregation(final IMultiColumnVectorFieldDescription column,
																	  IFieldType outputType);
}
