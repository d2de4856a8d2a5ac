/*
 * Common base for one incremental operation on one streamed view. Each subclass implements
 * executeRefreshTask, and IncrementalViewRefreshTask calls it once per task, in plan order,
 * passing the completer of its chain step.
 */
package com.ixdaro.database.sql.internal.refresh.incremental;

import com.ixdaro.database.internal.view.IQueryBasedStreamedView;
import com.ixdaro.database.sql.internal.refresh.StreamedViewInfo;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;

public abstract class AIncrementalRefreshTask<V extends IQueryBasedStreamedView> {
    /**
     * Shared by every subclass: the add tasks read its view ids and listener, and the remove tasks
     * also read the view's partitioning.
     */
    protected final StreamedViewInfo<V> viewToUpdate;

    /**
     * Execute the refresh task.
     *
     * @param parent Parent task
     */
    protected abstract void executeRefreshTask(CancellableCountedCompleterWithChildren<?> parent);

    public AIncrementalRefreshTask(final StreamedViewInfo<V> viewToUpdate) {
        this.viewToUpdate = viewToUpdate;
    }
}
