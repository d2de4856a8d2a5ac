package com.ixdaro.database.internal.schema;

import java.util.function.Consumer;

/**
 * Holder of a list of {@link ILocalSchemaTransaction schema transactions} for the parent {@link
 * IOpenedVersion version}.
 *
 * <p>Synchronized each individual transaction together and orchestrates changes to the database
 * topology (see {@link DatabaseSchema}) through the {@link ChangeReceiver}.
 *
 *
 * @see IStructuralSchemaTransaction
 */
public interface IStructuralSchemaTransactionManager<U extends IDatabaseSchemaUpdater> {

  /**
   * Applies a change to the schema without parallelization.
   *
   * @param topologyChange change to apply to the parent version entity resolver.
   */
  default void updateSchema(Consumer<? super U> topologyChange) {
    // Try-with-resources closes the transaction even when the update or the commit throws.
    try (final IStructuralSchemaTransaction<U> schemaTransaction = startStructureUpdate()) {
      // The update is applied before commit, so the consumer sees the builder of the transaction's
      // next schema. If the consumer throws, commit never runs.
      schemaTransaction.updateSchema(topologyChange).commit();
    }
  }

  /**
   * @return A schema transaction for changing any parameter of the schema.
   *
   * @see #startStructureUpdate(boolean)
   */
  default IStructuralSchemaTransaction<U> startStructureUpdate() {
    // Transactions started without an argument are always built from a shadow of this manager.
    return startStructureUpdate(true);
  }

  /**
   * Starts a schema transaction for changing the topology of the schema (i.e. the stores and their
   * partitions). The transaction is created from a shadow of this manager.
   *
   * @param shadow whether the transaction should be created from a shadow or from this transaction
   *         manager.
   * @return a (unstarted) schema transaction for changing the topology of the schema. Only one
   *         transaction of this type can be run at a given time.
   * @apiNote The transaction is not registered, and so its commit won't impact its parent version.
   * Nonetheless, using {@link IStructuralSchemaTransaction#commit()} will increase the current
   * schema version. Hence, schema versions should not simply be used to identify a data version,
   * but only as a basis for comparison (e.g., when one has a method able to identify which
   * behavior to adopt based on schema versions).
   */
  IStructuralSchemaTransaction<U> startStructureUpdate(boolean shadow);

}
