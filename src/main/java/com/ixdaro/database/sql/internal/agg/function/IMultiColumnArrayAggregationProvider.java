package com.ixdaro.database.sql.internal.agg.function;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.type.IFieldType;

/**
 * Function interface to create a {@link ISqlAggregation}
 * from a {@link IMultiColumnVectorFieldDescription} and its corresponding output {@link IFieldType}.
 *
 */
@FunctionalInterface
public interface IMultiColumnArrayAggregationProvider {
	/**
	 * Creates a {@link ISqlAggregation} from a {@link IMultiColumnVectorFieldDescription}
	 * and its corresponding output {@link IFieldType}.
	 */
	ISqlAggregation createArrayAggregation(IMultiColumnVectorFieldDescription multiColumnVector,
										   IFieldType outputFieldType);
}
