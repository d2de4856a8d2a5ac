package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IPreparedQuery;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.selsaren.store.part.IPartitioning;

/**
 * A streamed view holding the result of a query.
 */
public interface IQueryBasedStreamedView extends IStreamedView {

	/**
	 * @return the query whose result is the content of the view
	 */
	IPreparedQuery getUnderlyingQuery();

	/**
	 * @return the partitioning of the content of the view
	 */
	IPartitioning getPartitioning();

	/**
	 * A view holding the rows of a list query.
	 */
	interface IListQueryBasedStreamedView extends IQueryBasedStreamedView {

		/**
		 * The narrowed return type is what lets the default getPartitioning below reach the list
		 * query's partitioning.
		 */
		@Override
		IPreparedListQuery getUnderlyingQuery();

		@Override
		default IPartitioning getPartitioning() {
			return this.getUnderlyingQuery().getPartitioning();
		}
	}

	/**
	 * A view holding the aggregates of an aggregate query.
	 */
	interface IAggregateQueryBasedStreamedView extends IQueryBasedStreamedView {

		@Override
		IPreparedAggregateQuery getUnderlyingQuery();

		@Override
		default IPartitioning getPartitioning() {
			// The prepared aggregate query exposes its partitioning only through the
			// AggregateQuery it runs, hence the extra getQuery.
			return this.getUnderlyingQuery().getQuery().getPartitioning();
		}
	}
}
