/*
 * Removes records matching a condition from a SqlFactStreamedView. It issues one asynchronous
 * removeWhere call per view id and per partition, each through the list listener for that view id.
 */
package com.ixdaro.database.sql.internal.refresh.incremental;

import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.sql.internal.refresh.StreamedViewInfo;
import com.ixdaro.database.sql.internal.schema.impl.SqlFactStreamedView;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.condition.ICondition;

import java.util.stream.IntStream;

import lombok.ToString;

/**
 * Incremental update task removing the records matching a given condition from each partition of a {@link SqlFactStreamedView}.
 */
@ToString(callSuper = true)
@SuppressWarnings(value = "squid:S1192")
public class IncrementalListViewRemoveWhereTask extends AIncrementalRefreshTask<SqlFactStreamedView> {

    /** Condition to remove values for */
    private final ICondition condition;

    protected IncrementalListViewRemoveWhereTask(
            final StreamedViewInfo<SqlFactStreamedView> viewToUpdate,
            final ICondition condition
    ) {
        super(viewToUpdate);
        this.condition = condition;
    }

    @Override
    protected void executeRefreshTask(final CancellableCountedCompleterWithChildren<?> parent) {
        // rangeClosed makes the upper bound inclusive. For example, maxPartitionId 0 with one view
        // id still gives one call, for partition 0, and maxPartitionId 2 with three view ids gives
        // 3 × 3 = 9 calls.
        final int maxPartitionId = viewToUpdate.getStreamedView().getPartitioning().getMaxPartitionId();
        viewToUpdate.getViewIds().forEach(streamingViewId -> {
            // The list listener is looked up once per view id and reused for all of that id's
            // partitions.
            final IAsyncCompositeViewListener.IAsyncListViewListener listener = viewToUpdate.getListener().getListListener(streamingViewId);
            // Every call gets the same condition and the same chain-step completer. Calls are
            // issued one after another here, and none of their results are read in this method.
            IntStream
                    .rangeClosed(0, maxPartitionId)
                    .forEach(partitionId -> listener.removeWhereAsync(
                            streamingViewId,
                            partitionId,
                            condition,
                            parent
                    ));
        });
    }
}
