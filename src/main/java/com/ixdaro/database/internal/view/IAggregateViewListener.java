package com.ixdaro.database.internal.view;

import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.selsaren.condition.ICondition;

/**
 * Listener of the aggregates of a view based on an aggregate query.
 */
public interface IAggregateViewListener extends ITransactionalViewListener {

	/**
	 * @param streamId    the view
	 * @param partitionId the partition of the aggregates
	 * @param result      the added aggregates
	 */
	void aggregatesAdded(StreamingViewId streamId, int partitionId, IAggregateQueryResult result);

	/**
	 * @param streamId    the view
	 * @param partitionId the partition of the aggregates
	 * @param condition   the condition of the points whose aggregates are removed
	 */
	void removeWhere(StreamingViewId streamId, int partitionId, ICondition condition);

	/**
	 * @return true if {@link #removeWhere} accepts other conditions than the true one
	 */
	boolean supportConditionalRemoveWhere();
}
