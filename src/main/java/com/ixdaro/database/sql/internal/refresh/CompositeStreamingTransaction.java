package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.database.internal.schema.impl.SqlTransactionInfo;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.ITransactionalViewListener;
import com.selsaren.multiversion.IEpoch;

import java.util.Set;

/**
 * A class that wraps every action relative to the streaming of composite views.
 * <p>
 * <h1><b>Pay attention to the thread safety of this class</b></h1>
 * <p>
 * This class uses no synchronization, its methods are expected to be called by a single thread.
 */
public class CompositeStreamingTransaction {

  private final Set<IAsyncCompositeViewListener> listeners;

  /**
   * Called just before the beginning of the first message.
   *
   * @param epoch Epoch of the version to send data from.
   */
  public void transactionStarted(IEpoch epoch) {
    final String branchName = epoch.getBranch();
    final ITransactionInformation sqlTransactionInfo = SqlTransactionInfo.createNewTransactionInfo(
        branchName
    );
    // Every listener receives the same transaction info object, built once from the epoch's
    // branch.
    listeners.forEach(
        listener -> listener.transactionStarted(epoch, sqlTransactionInfo)
    );
  }

  /**
   * Must be called before starting any snapshot.
   * <p>
   * This call resets all the listeners in order to signal that a snapshot is beginning.
   */
  public void transactionReset() {
    // Reset must follow transactionStarted and come before any snapshot data, or listeners would
    // mix the old state with the new snapshot.
    listeners.forEach(IAsyncCompositeViewListener::reset);
  }

  /**
   * Called just after the end of the last message.
   *
   * @param newEpoch Epoch of the new version created by the commit.
   */
  public void transactionCommitted(IEpoch newEpoch) {
    // There is no guard against committing without a started transaction; callers must keep the
    // start, reset, commit order on one thread.
    listeners.forEach(
        listener -> listener.transactionCommitted(newEpoch)
    );
  }

  public void transactionRolledBack() {
    listeners.forEach(ITransactionalViewListener::transactionRolledBack);
  }

  /**
   * The set is stored as given, so later changes to it change who is notified.
   */
  public CompositeStreamingTransaction(Set<IAsyncCompositeViewListener> listeners) {
    this.listeners = listeners;
  }

}
