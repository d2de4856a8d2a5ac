/*
 * Adds new aggregate values to a SqlAggStreamedView by running an aggregate query and forwarding
 * its results through the view's listener to every view id of the view.
 * IncrementalAggViewRefreshFactory creates one of these per add operation in the plan, giving it
 * the query runner of the target database version.
 */
package com.ixdaro.database.sql.internal.refresh.incremental;

import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.ListenerForwardingAggregateResultAcceptor;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.database.sql.internal.refresh.StreamedViewInfo;
import com.ixdaro.database.sql.internal.schema.impl.SqlAggStreamedView;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.List;

import lombok.ToString;

/**
 * Incremental update task performing a query on a given view and adding the aggregate values to the view of a {@link SqlAggStreamedView}.
 */
@ToString(callSuper = true)
@SuppressWarnings(value = "squid:S1192")
public class IncrementalAddAggViewTask extends AIncrementalAddRefreshTask<SqlAggStreamedView> {

    /** Query to perform to retrieve the data to add to the view.*/
    private final AggregateQuery newDataQuery;

    /**
     * Protected, so it is built inside the package by IncrementalAggViewRefreshFactory, using the
     * query of an IncrementalAddAggViewOperation.
     */
    protected IncrementalAddAggViewTask(
            IInternalQueryRunner queryRunner,
            StreamedViewInfo<SqlAggStreamedView> viewToUpdate,
            AggregateQuery newDataQuery
    ) {
        super(queryRunner, viewToUpdate);
        this.newDataQuery = newDataQuery;
    }

    @Override
    protected void executeRefreshTask(final CancellableCountedCompleterWithChildren<?> parent) {
        // Listener and view ids are read once, before the query starts, and are handed to the
        // acceptor that forwards the results.
        final IAsyncCompositeViewListener listener = viewToUpdate.getListener();
        final List<StreamingViewId> streamingViewIds = viewToUpdate.getViewIds();
        // The chain-step completer goes both to the acceptor and to runAsync, so the query run and
        // the forwarding of its results are both linked to that step. This method only starts the
        // query and returns.
        queryRunner.aggregateQuery(newDataQuery)
                .withAcceptor(
                        new ListenerForwardingAggregateResultAcceptor(
                                streamingViewIds,
                                listener,
                                parent
                        )
                )
                .runAsync(parent);
    }
}
