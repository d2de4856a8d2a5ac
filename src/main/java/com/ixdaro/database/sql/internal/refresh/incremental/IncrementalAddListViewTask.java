/*
 * Adds new records to a SqlFactStreamedView by running a list query and forwarding its rows
 * through the view's listener to every view id of the view. IncrementalListViewRefreshFactory
 * creates one of these per add operation in the plan, giving it the query runner of the target
 * database version.
 */
package com.ixdaro.database.sql.internal.refresh.incremental;

import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.ListenerForwardingListResultAcceptor;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.database.sql.internal.refresh.StreamedViewInfo;
import com.ixdaro.database.sql.internal.schema.impl.SqlFactStreamedView;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.List;

import lombok.ToString;

/**
 * Incremental update task performing a query on a given view and adding the records to the view of a {@link SqlFactStreamedView}.
 */
@ToString(callSuper = true)
@SuppressWarnings(value = "squid:S1192")
public class IncrementalAddListViewTask extends AIncrementalAddRefreshTask<SqlFactStreamedView> {

    /** Query to perform to retrieve the data to add to the view. */
    private final ListQuery newDataQuery;

    /**
     * Protected, so it is built inside the package by IncrementalListViewRefreshFactory, using the
     * query of an IncrementalAddListViewOperation.
     */
    protected IncrementalAddListViewTask(
            IInternalQueryRunner queryRunner, StreamedViewInfo<SqlFactStreamedView> viewToUpdate,
            ListQuery newDataQuery
    ) {
        super(queryRunner, viewToUpdate);
        this.newDataQuery = newDataQuery;
    }

    @Override
    protected void executeRefreshTask(final CancellableCountedCompleterWithChildren<?> parent) {
        // Listener and view ids are read once, before the query starts, and are handed to the
        // acceptor that forwards the rows.
        final IAsyncCompositeViewListener listener = viewToUpdate.getListener();
        final List<StreamingViewId> streamingViewIds = viewToUpdate.getViewIds();
        // Unlike the aggregate add, this query asks for dictionarized values before the acceptor
        // is attached, and the acceptor takes an extra 4096 argument. The chain-step completer
        // goes both to the acceptor and to runAsync.
        queryRunner.listQuery(newDataQuery)
                .withDictionarizedValues()
                .withAcceptor(
                        new ListenerForwardingListResultAcceptor(
                                streamingViewIds,
                                listener,
                                4096,
                                parent
                        )
                )
                .runAsync(parent);
    }
}
