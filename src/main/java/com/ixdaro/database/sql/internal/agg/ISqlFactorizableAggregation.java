package com.ixdaro.database.sql.internal.agg;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.List;

/**
 * An {@link ISqlFactorizableAggregation} is an {@link ISqlAggregation} that can be used to factorize other
 * aggregations.
 *
 */
public interface ISqlFactorizableAggregation extends ISqlAggregation {

	/**
	 * Finds an aggregation that can be used on some column in the SQL query and scaled
	 * in order to implement the given {@link IAggregatedElement}.
	 *
	 * @param aggregation     The {@link IAggregatedElement} to be implemented
	 * @param candidateFields The raw data columns in the SQL query that can be used as factorization arguments.
	 * @param outputFields    The aggregated measures that the factorized aggregation is part of.
	 * @return A list of {@link IAggregatedElement}, that should be used as arguments to the original aggregation.
	 */
	List<IAggregatedElement> getScalingAggregation(IAggregatedElement aggregation,
												   List<FieldPath> candidateFields,
												   List<FieldPath> outputFields);

	/**
	 * Returns a collection of {@link SqlAggregationElement} that can be re-aggregated and scaled
	 * in order to implement the given {@link IAggregatedElement}.
	 *
	 * @param aggregation The {@link IAggregatedElement} to be implemented
	 * @param fields      The raw data columns in the SQL query that can be used as factorization arguments.
	 * @return A list of {@link SqlAggregationElement}, that should be used as arguments to the original aggregation.
	 */
	List<SqlAggregationElement> getReAggregationElements(IAggregatedElement aggregation,
														 List<? extends ISqlField> fields);
}
