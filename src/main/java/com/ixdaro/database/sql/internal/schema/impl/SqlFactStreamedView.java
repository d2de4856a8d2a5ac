package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.internal.view.IQueryBasedStreamedView;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedListQuery;
import lombok.AllArgsConstructor;
import lombok.Getter;

/** Streamed view for reads from sql databases, based on an underlying prepared query. */
@AllArgsConstructor
public class SqlFactStreamedView implements IQueryBasedStreamedView.IListQueryBasedStreamedView {

	/** The query used to create the streamed view. */
	@Getter
	private final SqlPreparedListQuery underlyingQuery;

}
