package com.ixdaro.database.sql.internal.agg;

import com.ixdaro.database.sql.internal.query.model.ISqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.type.IFieldType;
import lombok.Data;

import java.util.List;

/**
 * Holds the information to be included in the SQL SELECT clause of an aggregation query.
 *
 */
@Data
public class SqlAggregationElement {
	/**
	 * Expected type of the value resulting from this aggregation element.
	 */
	private final IFieldType expectedType;
	/**
	 * Columns to be aggregated.
	 */
	private final List<? extends ISqlField> queryFields;
	/**
	 * Creates the aggregation value to be selected.
	 */
	private final ISqlExpressionProvider expressionProvider;
}
