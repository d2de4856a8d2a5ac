package com.ixdaro.database.sql.internal.refresh.incremental;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.sql.internal.refresh.StreamedViewInfo;
import com.ixdaro.database.sql.internal.refresh.incremental.plan.IIncrementalRefreshOperation;
import com.ixdaro.database.sql.internal.refresh.incremental.plan.IncrementalAddAggViewOperation;
import com.ixdaro.database.sql.internal.refresh.incremental.plan.IncrementalRefreshStreamPlan;
import com.ixdaro.database.sql.internal.refresh.incremental.plan.IncrementalRemoveWhereOperation;
import com.ixdaro.database.sql.internal.schema.impl.SqlAggStreamedView;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.stream.Collectors;

/**
 * Factory computing the {@link IncrementalViewRefreshTask} for an {@link IncrementalRefreshStreamPlan} of a {@link SqlAggStreamedView}.
 */
public class IncrementalAggViewRefreshFactory extends AIncrementalViewRefreshTaskFactory<SqlAggStreamedView> {

    /**
     * Constructor.
     *
     * @param streamPlan Plan containing the operations to apply to the view
     * @param nextVersion target next {@link IInternalDatabaseVersion}
     */
    public IncrementalAggViewRefreshFactory(
            final IncrementalRefreshStreamPlan<SqlAggStreamedView> streamPlan,
            final IInternalDatabaseVersion nextVersion
    ) {
        super(streamPlan, nextVersion);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IncrementalViewRefreshTask<SqlAggStreamedView> computeViewRefreshTask(final CountedCompleter<?> parentTask) {
        // One task per operation, kept in plan order; IncrementalViewRefreshTask runs them one at
        // a time, so a removal listed before an add completes first.
        List<AIncrementalRefreshTask<SqlAggStreamedView>> tasks = streamPlan.getOperations().stream()
                .map(operation -> toTask(streamPlan.getStreamedViewInfo(), operation))
                .collect(Collectors.toList());
        // The returned task is not forked here; the caller adds it as a child of the parent task
        // and forks it.
        return new IncrementalViewRefreshTask<>(parentTask, tasks);
    }

    /**
     * Converts the operation to the right refresh task.
     *
     * @param streamedView Streamed view updated
     * @param operation Operation to perform on the streamed view
     * @return Refresh task to run to perform the operation
     */
    private AIncrementalRefreshTask<SqlAggStreamedView> toTask(
            final StreamedViewInfo<SqlAggStreamedView> streamedView,
            final IIncrementalRefreshOperation operation
    ) {
        // Only add-aggregate and remove-where operations are valid for aggregate views; a list add
        // operation reaches the else branch and fails.
        if (operation instanceof IncrementalAddAggViewOperation) {
            return new IncrementalAddAggViewTask(
                    nextVersion.getQueryRunner(),
                    streamedView,
                    ((IncrementalAddAggViewOperation) operation).getQuery()
            );
        } else if (operation instanceof IncrementalRemoveWhereOperation) {
            return new IncrementalAggViewRemoveWhereTask(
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
