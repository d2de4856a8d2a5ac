/*
 * Removes aggregate values matching a condition from a SqlAggStreamedView. It issues one
 * asynchronous removeWhere call per view id and per partition, each through the aggregate listener
 * for that view id.
 */
package com.ixdaro.database.sql.internal.refresh.incremental;

import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.sql.internal.refresh.StreamedViewInfo;
import com.ixdaro.database.sql.internal.schema.impl.SqlAggStreamedView;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.condition.ICondition;

import java.util.stream.IntStream;

import lombok.ToString;

/**
 * Incremental update task removing the values matching a given condition from each partition of a {@link SqlAggStreamedView}.
 */
@ToString(callSuper = true)
@SuppressWarnings(value = "squid:S1192")
public class IncrementalAggViewRemoveWhereTask extends AIncrementalRefreshTask<SqlAggStreamedView> {

    /** Condition to remove values for */
    private final ICondition condition;

    protected IncrementalAggViewRemoveWhereTask(
            final StreamedViewInfo<SqlAggStreamedView> viewToUpdate,
            final ICondition condition
    ) {
        super(viewToUpdate);
        this.condition = condition;
    }

    @Override
    protected void executeRefreshTask(final CancellableCountedCompleterWithChildren<?> parent) {
        // Partition ids run from 0 to maxPartitionId inclusive. For example, maxPartitionId 3 with
        // two view ids gives 4 × 2 = 8 removeWhereAsync calls.
        final int maxPartitionId = viewToUpdate.getStreamedView().getPartitioning().getMaxPartitionId();
        viewToUpdate.getViewIds().forEach(streamingViewId -> {
            // The aggregate listener is looked up once per view id and reused for all of that id's
            // partitions.
            final IAsyncCompositeViewListener.IAsyncAggregateViewListener aggregateListener = viewToUpdate.getListener().getAggregateListener(streamingViewId);
            // Every call gets the same condition and the same chain-step completer. Calls are
            // issued one after another here, and none of their results are read in this method.
            IntStream
                    .rangeClosed(0, maxPartitionId)
                    .forEach(partitionId -> aggregateListener.removeWhereAsync(streamingViewId, partitionId, condition, parent));
        });
    }
}
