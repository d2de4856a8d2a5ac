package com.ixdaro.database.sql.internal.query.impl;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;

import java.util.List;

import lombok.Data;

/**
 * An {@link IPreparedDistinctQuery prepared distinct query} used to execute SQL queries.
 */
@Data
public class SqlPreparedDistinctQuery implements IPreparedDistinctQuery {

	/** The query. */
	private final DistinctQuery query;

	/** The query result format. */
	private final IQueryResultFormat queryResultFormat;

	/**
	 * Always throws; parameter names are not available for prepared SQL distinct queries.
	 */
	@Override
	public List<String> getParameterNames() {
		throw new UnsupportedOperationException("TODO");
	}

	public DistinctQuery getQuery() {
		return query;
	}

	@Override
	public IQueryResultFormat getQueryResultFormat() {
		return queryResultFormat;
	}
}
