package com.ixdaro.database.sql.internal.agg;

import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.IArrayReader;

import java.util.List;

/**
 * An {@link ISqlAggregation} is an object representing a way to compute a value using SQL from raw data.
 *
 */
public interface ISqlAggregation {
	/**
	 * Returns a collection of {@link SqlAggregationElement}, each representing a value to select in the SQL query
	 * in order to implement this aggregation.
	 *
	 * @param queryFields      The queryFields to be used in the aggregation query.
	 * @return A list of {@link SqlAggregationElement}, each element holding the value of a field to select in the SQL
	 * query
	 */
	List<SqlAggregationElement> getSqlAggregationElements(List<SqlQueryTableField> queryFields);

	/**
	 * Post-processes the result of the aggregation, which has return columns of possibly different types,
	 * and returns a single resulting column.
	 *
	 * @param resultingColumns The raw {@link IArrayReader} obtained from one or several SQL expressions in the
	 *                           aggregation query.
	 * @return A transformed {@link IArrayReader}.
	 */
	IArrayReader transformResultingColumn(List<IArrayReader> resultingColumns);

	/**
	 * @return the output {@link IFieldType} of the resulting column
	 */
	IFieldType getOutputType();
}
