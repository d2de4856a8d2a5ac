package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.IDatabaseSchema;

import java.util.function.Consumer;

/**
 * Interface to manage a transaction on the {@link IDatabaseSchema database schema}.
 *
 * <p>At any particular time, an instance of a class implementing this interface is at one of the
 * lifecycle points:
 *
 * <ul>
 *   <li>Created
 *   <li>Updating
 *   <li>Prepared
 *   <li>Committed
 *   <li>Rolled back
 * </ul>
 *
 * <p>In order to retrieve the created {@link IDatabaseSchema}, a call to {@link #commit()} must
 * have been performed, that is, the transaction has to be in either the {@link TransactionStatus#Prepared
 * Prepared} or the {@link TransactionStatus#Committed Committed} phase.
 */
public interface IStructuralSchemaTransaction<U extends IDatabaseSchemaUpdater>
    extends AutoCloseable {

  /**
   * @return the previous schema before any update to the transaction.
   */
  IDatabaseSchema getPreviousSchema();

  /**
   * @return the schema built based on the previous schema provided by {@link #getPreviousSchema()}
   * and the various changes applied to this transaction.
   */
  IDatabaseSchema getNextSchema();

  /**
   * Updates the database schema.
   *
   * <p>Should not be called from outside of the manager.
   *
   * @param schemaUpdate operations details to apply to {@link DatabaseSchemaBuilder#build()} in
   *       order to create a new {@link IDatabaseSchema}.
   * @return the current instance.
   * @see DatabaseSchemaBuilder#DatabaseSchemaBuilder(IDatabaseSchema)
   */
  IStructuralSchemaTransaction<U> updateSchema(Consumer<? super U> schemaUpdate);

  /**
   * Defines a hook that is called <b>after</b> a structure change transaction has been committed.
   *
   * @param hook an operation to be performed on the {@link StructuralTransactionResult structural
   *               transaction result} before the {@link ILocalSchemaTransaction schema transaction} is closed.
   * @return the current instance.
   */
  IStructuralSchemaTransaction<U> setPostChangeHook(Consumer<StructuralTransactionResult> hook);

  /**
   * Applies all schema changes to the internal structures.
   */
  void commit();

  /**
   * Cancels any changes that could have already been made.
   */
  void rollback();

  /**
   * Redeclared without a checked exception, so try-with-resources blocks need no catch for
   * Exception.
   */
  @Override
  void close();

}
