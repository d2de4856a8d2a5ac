package com.ixdaro.database.api;

/**
 * Object that needs a reference to the {@link IDatabase} to be used.
 *
 * @see IDatabaseVersionAware
 */
public interface IDatabaseAware {

  /**
   * Set the database that will be used to retrieve data and meta-data.
   *
   * <p>This must only be called once, before any other method.
   *
   * @param database the database to use
   */
  void setDatabase(final IDatabase database);
}
