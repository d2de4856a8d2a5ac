package com.ixdaro.database.sql.internal.agg.function;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;

/**
 * Function interface to create a {@link ISqlAggregation}s from a {@link ISingleColumnFieldDescription} and its corresponding {@link IFieldType}.
 *
 */
@FunctionalInterface
public interface ISingleFieldAggregationProvider {
	/**
	 * Creates a {@link ISqlAggregation} from a {@link ISingleColumnFieldDescription} and its corresponding {@link IFieldType}.
	 */
	ISqlAggregation createSingleFieldAggregation(ISingleColumnFieldDescription field, IFieldType outputFieldType);
}
