package com.ixdaro.database.sql.internal.refresh.incremental;

import com.ixdaro.database.internal.view.IQueryBasedStreamedView;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.impl.CompleterChain;
import com.selsaren.concurrent.impl.ICompleterChain;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Performs all the operations to be run on a given {@link IQueryBasedStreamedView} specified in the
 * {@link com.ixdaro.database.sql.internal.refresh.incremental.plan.IncrementalRefreshStreamPlan}.
 *
 * @param <V> Type of the streamed view updated
 */
public class IncrementalViewRefreshTask<V extends IQueryBasedStreamedView> extends
        CancellableCountedCompleterWithChildren<Void> {

    /** List of refresh tasks to run for the current view */
    private final transient List<AIncrementalRefreshTask<V>> refreshTasks;

    /**
     * Constructor.
     *
     * @param refreshTasks List of refresh tasks to run for the current view
     */
    protected IncrementalViewRefreshTask(
            final CountedCompleter<?> completer,
            final List<AIncrementalRefreshTask<V>> refreshTasks
    ) {
        super(completer);
        this.refreshTasks = refreshTasks;
    }

    @Override
    protected void computeSafely() throws Throwable {
        // Runs the refresh tasks one after the other
        final ICompleterChain.ICompleterWhileLoop loop = new ICompleterChain.ICompleterWhileLoop() {
            // State of the loop; each iteration starts the task at this index and then moves on.
            int taskIndex = 0;
            @Override
            public boolean runIteration(final CancellableCountedCompleterWithChildren<?> completer) {
                if(taskIndex < refreshTasks.size()){
                    // The next task starts only after the previous iteration's async work has
                    // completed under the chain's completer.
                    refreshTasks.get(taskIndex).executeRefreshTask(completer);
                    taskIndex++;
                    return true;
                }
                // Returning false ends the loop once every task has been started; an empty list
                // ends it at once.
                return false;
            }
        };
        final CountedCompleter<?> chain = CompleterChain
                .from(this)
                .doWhile(loop)
                .buildChain();
        // The extra pending count keeps this task from completing before the chain, which runs
        // asynchronously, is done.
        addToPendingCount(1);
        chain.compute();
    }
}
