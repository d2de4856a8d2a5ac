package com.ixdaro.database.sql.internal.query.impl;

import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;

import java.util.List;

import lombok.Data;

/**
 * An {@link IPreparedAggregateQuery prepared aggregate query} used to execute SQL queries.
 */
@Data
public class SqlPreparedAggregateQuery implements IPreparedAggregateQuery {

	/** The query. */
	private final AggregateQuery query;

	/** The query result format. */
	private final IQueryResultFormat queryResultFormat;

	/**
	 * Always throws; callers must not rely on parameter names for prepared SQL aggregate queries.
	 */
	@Override
	public List<String> getParameterNames() {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public AggregateQuery getQuery() {
		return query;
	}

	@Override
	public IQueryResultFormat getQueryResultFormat() {
		return queryResultFormat;
	}
}
