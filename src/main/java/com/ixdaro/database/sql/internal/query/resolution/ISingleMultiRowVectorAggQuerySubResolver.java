package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;

/**
 * Able to query an aggregations where the only data table that is not at the base table level is the given multi row vector one.
 */
public interface ISingleMultiRowVectorAggQuerySubResolver {

	/**
	 * Callers should check this before resolve, since resolve may assume the query has the shape
	 * this accepts.
	 */
	boolean canResolve(UnifiedApiQuery query, SqlUnnestedVectorDataTable multiRowVectorTable);

	QueryPart resolve(UnifiedApiQuery query, SqlUnnestedVectorDataTable multiRowVectorTable);

}
