package com.ixdaro.database.internal.schema;

/**
 * Interface representing an alterable database.
 */
public interface IAlterableDatabase extends IInternalDatabase {

  /**
   * Returns the structural schema transaction manager.
   *
   * @return the structural schema transaction manager
   */
  IStructuralSchemaTransactionManager<?> schemaTransactionManager();

}
