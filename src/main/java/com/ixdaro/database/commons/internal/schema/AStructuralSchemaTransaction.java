package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.database.internal.schema.EpochMapper;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;

import java.util.Collection;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Base class for all structural transactions ({@link IStructuralSchemaTransaction}).
 *
 */
public abstract class AStructuralSchemaTransaction<
        U extends IDatabaseSchemaUpdater> implements IStructuralSchemaTransaction<U> {

  private static final Logger LOGGER = Logger.getLogger(AStructuralSchemaTransaction.class.getSimpleName());

  /** Executor to run when the transaction is committed */
  protected final Consumer<Runnable> commitExecutor;

  /** Ensure that any commit or rollback is applied only once */
  private final AtomicBoolean applied = new AtomicBoolean(false);

  /** Hook to call once the transaction has successfully completed */
  @SuppressWarnings("squid:S2637")
  private Consumer<StructuralTransactionResult> postChangeHook;

  protected AStructuralSchemaTransaction(
      Consumer<Runnable> commitExecutor) {
    this.commitExecutor = commitExecutor;
  }

  @Override
  public final IStructuralSchemaTransaction<U> setPostChangeHook(
          Consumer<StructuralTransactionResult> afterAction) {
    // The hook can only be set once; a second call throws even if it passes the same hook.
    if(postChangeHook != null) {
      throw new IllegalStateException("Hook already set to " + postChangeHook);
    }
    this.postChangeHook = afterAction;
    return this;
  }

  @Override
  public void commit() {
    // Unlike rollback, this check and the set below are two separate steps, so two concurrent
    // commits can both pass the check.
    if (applied.get()) {
      throw new IllegalStateException("Multiple commits/rollbacks to " + this);
    }

    // Validation runs before the flag is set, so a rejected commit can still be retried or rolled
    // back.
    checkNoUnsupportedOperation();

    applied.set(true);
    // The executor decides whether the commit runs now or later; the hook runs only after doCommit
    // returns normally.
    commitExecutor.accept(
        () -> {
          final StructuralTransactionResult transactionResult = doCommit();

          if (null != postChangeHook) {
            LOGGER.fine("Starting update action on heads");
            postChangeHook.accept(transactionResult);
            LOGGER.fine("Update action executed.");
          }
        });
  }

  @Override
  public void rollback() {
    // The atomic flag guarantees that only one commit or rollback ever takes effect.
    if (!applied.compareAndSet(false, true)) {
      throw new IllegalStateException("Multiple commits/rollbacks to " + this);
    }
    doRollBack();
  }

  @Override
  public void close() {
    // Closing after a commit or rollback does nothing; an unfinished transaction is rolled back
    // silently.
    if (applied.compareAndSet(false, true)) {
      doRollBack();
    }
  }

  /**
   * Rolls back the transaction without calling the {@link #postChangeHook}.
   */
  protected abstract void doRollBack();

  /**
   * Commits the transaction.
   *
   * @return A {@link StructuralTransactionResult}
   */
  protected abstract StructuralTransactionResult doCommit();

  /**
   * Checks that no {@link UnsupportedOperationException} would be thrown in the current context.
   *
   * eg: Check that the given store name is valid before creating it.
   *
   * @throws UnsupportedOperationException if an operation will be rejected during commit.
   */
  protected void checkNoUnsupportedOperation() throws UnsupportedOperationException {
    // Nothing to do
  }

  /**
   * Creates an {@link IEpochMapper} using the mapping between current and last heads to alter
   * and a given target epoch creator.
   *
   * @param heads the last epochs of the branches to alter
   * @param epochCreator the function which creates destination epochs given a branch
   * @return the corresponding {@link IEpochMapper}
   */
  protected IEpochMapper createEpochMapper(
      final Collection<? extends IInternalDatabaseVersion> heads,
      final Function<String, IEpoch> epochCreator) {
    // Each head epoch maps to a fresh epoch for its branch. The keys are sorted by the TreeMap,
    // and a repeated head epoch makes uniqKeysMergeFunction reject the merge.
    final TreeMap<IEpoch, IEpoch> epochMap =
        heads.stream()
            .map(IVersion::getEpoch)
            .sorted()
            .collect(Collectors.toMap(
                    e -> e,
                    e -> epochCreator.apply(e.getBranch()),
                    StreamUtil.uniqKeysMergeFunction(),
                    TreeMap::new
            ));
    return new EpochMapper(epochMap);
  }

}
