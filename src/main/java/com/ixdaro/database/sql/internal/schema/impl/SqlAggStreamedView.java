package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.internal.view.IQueryBasedStreamedView;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedAggregateQuery;

/**
 * Streamed view wrapping an aggregate query.
 *
 */
public class SqlAggStreamedView implements IQueryBasedStreamedView.IAggregateQueryBasedStreamedView {

	/** The underlying query. It is the same query that was registered. */
	private final SqlPreparedAggregateQuery underlyingQuery;

	/**
	 * @param underlyingQuery the underlying query.
	 */
	public SqlAggStreamedView(final SqlPreparedAggregateQuery underlyingQuery) {
		// The query is kept exactly as it was registered, with no copy or wrapping.
		this.underlyingQuery = underlyingQuery;
	}

	@Override
	public SqlPreparedAggregateQuery getUnderlyingQuery() {
		return this.underlyingQuery;
	}
}
