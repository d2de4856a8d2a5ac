package com.ixdaro.database.sql.internal.refresh.incremental;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IQueryBasedStreamedView;
import com.ixdaro.database.sql.internal.refresh.CompositeStreamingTransaction;
import com.ixdaro.database.sql.internal.refresh.StreamedViewInfo;
import com.ixdaro.database.sql.internal.refresh.incremental.plan.IncrementalRefreshPlan;
import com.ixdaro.database.sql.internal.refresh.incremental.plan.IncrementalRefreshStreamPlan;
import com.ixdaro.database.sql.internal.schema.impl.SqlAggStreamedView;
import com.ixdaro.database.sql.internal.schema.impl.SqlFactStreamedView;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Factory class that computes the tasks for the incremental refresh of a list of {@link IQueryBasedStreamedView}.
 */
@AllArgsConstructor
@Data
public class IncrementalRefreshTaskFactory {

    /** Plan with all work to be run to perform the refresh */
    private final IncrementalRefreshPlan refreshPlan;

    /** {@link IInternalDatabaseVersion} target of the current update. */
    private final IInternalDatabaseVersion nextVersion;

    /**
     * @return the transaction to perform the current operation.
     */
    public CompositeStreamingTransaction createTransaction() {
        // Several views may share one listener; the set ensures each listener gets a single start,
        // commit or rollback.
        final Set<IAsyncCompositeViewListener> listeners = resolveDistinctListeners();
        return new CompositeStreamingTransaction(listeners);
    }

    /**
     * @return distinct listeners of the views to be updated by this operation.
     */
    private Set<IAsyncCompositeViewListener> resolveDistinctListeners() {
        // Listeners are taken from every view plan, including plans with no operations, so all of
        // them follow the transaction.
        return refreshPlan.getViewPlans().stream()
                .map(IncrementalRefreshStreamPlan::getStreamedViewInfo)
                .map(StreamedViewInfo::getListener)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * @param parentTask the parent task of the created tasks
     * @return the {@link IncrementalViewRefreshTask} to execute to perform the different operations specified for them
     */
    public List<IncrementalViewRefreshTask<?>> create(CountedCompleter<?> parentTask) {
        // Plans without operations are skipped; an empty result means the parent forks no
        // children.
        return refreshPlan.getViewPlans().stream()
                .filter(viewPlan -> !viewPlan.getOperations().isEmpty())
                .map(viewPlan -> computeViewRefreshTask(viewPlan, parentTask))
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Converts the viewPlan to the right refresh task.
     *
     * @param viewPlan Plan of the streamed view updated
     * @return Refresh task to run to perform the operation
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private IncrementalViewRefreshTask<?> computeViewRefreshTask(
            final IncrementalRefreshStreamPlan<? extends IQueryBasedStreamedView> viewPlan,
            final CountedCompleter<?> parentTask
    ) {
        // Each view is updated by a different task.
        if (viewPlan.getStreamedViewInfo().getStreamedView() instanceof SqlFactStreamedView) {
            // The raw cast is needed because the plan's view type is known only through the
            // instanceof check above.
            return new IncrementalListViewRefreshFactory((IncrementalRefreshStreamPlan) viewPlan, nextVersion)
                    .computeViewRefreshTask(parentTask);
        } else if (viewPlan.getStreamedViewInfo().getStreamedView() instanceof SqlAggStreamedView) {
            return new IncrementalAggViewRefreshFactory((IncrementalRefreshStreamPlan) viewPlan, nextVersion)
                    .computeViewRefreshTask(parentTask);
        } else {
            // Only fact and aggregate views are supported; any other view type fails the whole
            // task creation.
            throw new UnsupportedOperationException("Unsupported view plan : " + viewPlan);
        }
    }
}
