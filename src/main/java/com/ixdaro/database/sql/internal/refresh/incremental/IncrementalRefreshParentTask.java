package com.ixdaro.database.sql.internal.refresh.incremental;

import com.ixdaro.database.sql.internal.refresh.CompositeStreamingTransaction;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.util.impl.QfsConcurrency;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Task managing the {@link CompositeStreamingTransaction} and creating and forking the tasks for each view to refresh.
 */
public class IncrementalRefreshParentTask extends CancellableCountedCompleterWithChildren<Void> {

    /** Epoch of the database before starting the operation */
    private final transient IEpoch startEpoch;

    /** Epoch target of the database after ending the operation */
    private final transient IEpoch newVersionEpoch;

    /** Factory to create the task for each view and the {@link CompositeStreamingTransaction} this task manages */
    private final transient IncrementalRefreshTaskFactory taskFactory;

    /** Transaction related to the incremental refresh run by this task */
    private transient CompositeStreamingTransaction transaction;

    /**
     * Constructor.
     *
     * @param parent parent {@link CountedCompleter} of this task
     * @param startEpoch First version Epoch to be aware of
     * @param newVersionEpoch New epoch for the database
     * @param taskFactory Factory to create the children tasks
     */
    public IncrementalRefreshParentTask(
            final CountedCompleter<?> parent,
            final IEpoch startEpoch,
            final IEpoch newVersionEpoch,
            final IncrementalRefreshTaskFactory taskFactory
    ) {
        super(parent);
        this.startEpoch = startEpoch;
        this.newVersionEpoch = newVersionEpoch;
        this.taskFactory = taskFactory;
    }

    @Override
    protected void computeSafely() throws Throwable {
        // The transaction is built before any child task, so listeners are told the refresh
        // started before any data reaches them.
        transaction = taskFactory.createTransaction();
        transaction.transactionStarted(startEpoch);
        // Views whose plan has no operations get no task, yet their listeners still take part in
        // the transaction.
        List<IncrementalViewRefreshTask<?>> tasks = taskFactory.create(this);
        tasks.forEach(this::addChild);
        // All view tasks are forked together; views refresh in parallel, while the operations
        // inside one view stay sequential.
        QfsConcurrency.smartForkAll(getChildren());
    }

    @Override
    protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
        // Commit happens only once every child has completed without error, and it uses the new
        // epoch.
        transaction.transactionCommitted(newVersionEpoch);
        super.onRegularCompletion(caller);
    }

    @Override
    public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
        // The transaction is null when the failure happened before it was created, so there is
        // nothing to roll back.
        if(transaction != null){
            transaction.transactionRolledBack();
        }
        return super.onExceptionalCompletion(ex, caller);
    }
}
