package com.ixdaro.database.sql.internal.refresh.incremental;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.sql.internal.refresh.StreamedViewInfo;
import com.ixdaro.database.sql.internal.refresh.incremental.plan.IIncrementalRefreshOperation;
import com.ixdaro.database.sql.internal.refresh.incremental.plan.IncrementalAddListViewOperation;
import com.ixdaro.database.sql.internal.refresh.incremental.plan.IncrementalRefreshStreamPlan;
import com.ixdaro.database.sql.internal.refresh.incremental.plan.IncrementalRemoveWhereOperation;
import com.ixdaro.database.sql.internal.schema.impl.SqlFactStreamedView;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.stream.Collectors;

/**
 * Factory computing the {@link IncrementalViewRefreshTask} for an {@link IncrementalRefreshStreamPlan} of a {@link SqlFactStreamedView}.
 */
public class IncrementalListViewRefreshFactory extends AIncrementalViewRefreshTaskFactory<SqlFactStreamedView> {

    /**
     * Constructor.
     *
     * @param streamPlan Plan containing the operations to apply to the view
     * @param nextVersion target next {@link IInternalDatabaseVersion}
     */
    public IncrementalListViewRefreshFactory(
            final IncrementalRefreshStreamPlan<SqlFactStreamedView> streamPlan,  IInternalDatabaseVersion nextVersion
    ) {
        super(streamPlan, nextVersion);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IncrementalViewRefreshTask<SqlFactStreamedView> computeViewRefreshTask(final CountedCompleter<?> parentTask) {
        // One task per operation, kept in plan order; they run sequentially, so a remove before an
        // add in the plan is applied before the new records arrive.
        List<AIncrementalRefreshTask<SqlFactStreamedView>> tasks = streamPlan.getOperations().stream()
                .map(operation -> toTask(streamPlan.getStreamedViewInfo(), operation))
                .collect(Collectors.toList());
        // The returned task is not forked here; the caller adds it as a child of the parent task
        // and forks it.
        return new IncrementalViewRefreshTask<>(parentTask, tasks);
    }

    /**
     * Converts the operation to the right refresh task.
     * @param streamedView Streamed view updated
     * @param operation Operation to perform on the streamed view
     * @return Refresh task to run to perform the operation
     */
    private AIncrementalRefreshTask<SqlFactStreamedView> toTask(
            final StreamedViewInfo<SqlFactStreamedView> streamedView,
            final IIncrementalRefreshOperation operation
    ) {
        // Only add-list and remove-where operations are valid for fact views; an aggregate add
        // operation reaches the else branch and fails.
        if (operation instanceof IncrementalAddListViewOperation) {
            return new IncrementalAddListViewTask(
                    nextVersion.getQueryRunner(),
                    streamedView,
                    (((IncrementalAddListViewOperation) operation).getQuery())
            );
        } else if (operation instanceof IncrementalRemoveWhereOperation) {
            return new IncrementalListViewRemoveWhereTask(
                    streamedView,
                    ((IncrementalRemoveWhereOperation) operation).getCondition()
            );
        } else {
            // Throwing while building tasks aborts creation of the whole refresh, before any task
            // for this view runs.
            throw new IxdaRoRuntimeException("Unsupported operation : " + operation);
        }
    }
}
