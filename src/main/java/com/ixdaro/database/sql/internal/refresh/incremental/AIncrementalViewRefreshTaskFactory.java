package com.ixdaro.database.sql.internal.refresh.incremental;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.view.IQueryBasedStreamedView;
import com.ixdaro.database.sql.internal.refresh.incremental.plan.IncrementalRefreshStreamPlan;

import java.util.concurrent.CountedCompleter;

/**
 * Factory computing the {@link IncrementalViewRefreshTask} of an {@link IncrementalRefreshStreamPlan} of an {@link IQueryBasedStreamedView}.
 *
 * @param <V> Type of the streamed view
 */
public abstract class AIncrementalViewRefreshTaskFactory<V extends IQueryBasedStreamedView> {

    /** Plan of the view work to be run */
    protected final IncrementalRefreshStreamPlan<V> streamPlan;

    /** {@link IInternalDatabaseVersion} target of the current update. */
    protected final IInternalDatabaseVersion nextVersion;

    /**
     * @param parentTask Parent {@link CountedCompleter} of the created task
     * @return the {@link IncrementalViewRefreshTask} to execute to perform the refresh of the view.
     */
    public abstract IncrementalViewRefreshTask<V> computeViewRefreshTask(CountedCompleter<?> parentTask);

    /**
     * Constructor.
     */
    public AIncrementalViewRefreshTaskFactory(IncrementalRefreshStreamPlan<V> streamPlan, IInternalDatabaseVersion nextVersion) {
        // The plan's operations are turned into tasks in plan order, so the order there is the
        // order they run on the view.
        this.streamPlan = streamPlan;
        // Add operations take their query runner from this version, so queries see the data being
        // committed.
        this.nextVersion = nextVersion;
    }
}
