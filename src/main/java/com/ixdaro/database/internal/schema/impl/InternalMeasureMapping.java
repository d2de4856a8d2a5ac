package com.ixdaro.database.internal.schema.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.List;

import lombok.NonNull;
import lombok.Value;

/**
 * Maps an aggregation of fields of the base table of an aggregate table to the fields of the aggregate table
 * holding its pre-aggregated values.
 */
@Value
public class InternalMeasureMapping {

	/**
	 * The key of the aggregation function.
	 */
	@NonNull String aggregationKey;

	/**
	 * The aggregated fields, from the base table.
	 */
	@NonNull List<FieldPath> originFields;

	/**
	 * The fields of the aggregate table holding the pre-aggregated values.
	 */
	@NonNull List<FieldPath> targetFields;

	/**
	 * @param aggregation an aggregation of a query on the base table
	 * @return true if the aggregation is the one this mapping pre-aggregates
	 */
	public boolean matches(final IAggregatedElement aggregation) {
		// Both the function key and the fields must match. The fields are compared as an ordered
		// list of expressions, so the same fields in another order do not match.
		return this.aggregationKey.equals(aggregation.getAggregationFunction().key())
				&& aggregation.getFieldNames().equals(
						this.originFields.stream().map(DeprecatedDatabaseApi::getExpression).toList());
	}
}
