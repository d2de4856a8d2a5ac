package com.ixdaro.database.api;

/**
 * Object that needs the {@link IDatabaseVersion} to be set to be used.
 *
 * @see IDatabaseAware
 */
public interface IDatabaseVersionAware {

  /**
   * Set the current database version to use in this object.
   *
   * <p>This method is supposed to be called every time the database version is set or updated. This
   * method is allowed to be called at any time.
   *
   * <p>If {@link IDatabaseAware#setDatabase} is called, this method must have been called before
   * the first {@code setDatabase} call.
   *
   * @param databaseVersion the latest database version to use
   */
  void setDatabaseVersion(final IDatabaseVersion databaseVersion);
}
