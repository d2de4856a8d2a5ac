package com.ixdaro.database.sql.internal.jdbc.connection;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.annotation.Nullable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Common implementation for {@link IJdbcConnectionPool}s.
 *
 * <p>Uses {@link HikariDataSource}.
 */
public class AJdbcConnectionPool implements IJdbcConnectionPool {

  /**
   * {@link #getDatabaseQualifier()}.
   */
  protected final String databaseQualifier;

  /** Configuration of the pool. */
  protected final HikariConfig config;
  /** Underlying data source. */
  protected HikariDataSource dataSource;

  /**
   * Constructor.
   *
   * @param connectionString the JDBC connection string to the database
   * @param properties the properties of the datasource
   * @param maximumPoolSize the maximum number of concurrent connections
   * @param connectionTimeout the connection timeout (in ms). If null the default value is used.
   * @param databaseQualifier the name given to the Database (for error reporting purposes)
   */
  public AJdbcConnectionPool(
      final String connectionString,
      final Properties properties,
      final int maximumPoolSize,
      final @Nullable Long connectionTimeout,
      final String databaseQualifier) {
    // Data source properties are set before setCustomisableConfig runs, because a maximum pool
    // size supplied through them takes precedence over the maximumPoolSize argument.
    this.config = new HikariConfig();
    this.config.setDataSourceProperties(properties);
    final String maximumPoolSizeProperty = properties.getProperty("maximumPoolSize");
    if (maximumPoolSizeProperty != null) {
      this.config.setMaximumPoolSize(Integer.parseInt(maximumPoolSizeProperty.trim()));
    }
    this.config.setJdbcUrl(connectionString);
    setCustomisableConfig(this.config, maximumPoolSize);
    // A null timeout leaves the HikariConfig default in place, while any non-null value, including
    // zero, is passed through as milliseconds.
    if (connectionTimeout != null) {
      this.config.setConnectionTimeout(connectionTimeout);
    }
    this.databaseQualifier = databaseQualifier;
    // The pool is created last, once the qualifier is set, because every later call delegates to
    // dataSource and would fail on null before this point.
    initDataSource();
  }

  /**
   * Constructor.
   *
   * @param dataSource the data source
   * @param maximumPoolSize the maximum number of concurrent connections
   * @param connectionTimeout the connection timeout (in ms). If null the default value is used.
   * @param databaseQualifier the name of the database
   */
  public AJdbcConnectionPool(
      final DataSource dataSource,
      final int maximumPoolSize,
      final @Nullable Long connectionTimeout,
      final String databaseQualifier) {
    this.config = new HikariConfig();
    // With a wrapped DataSource no JDBC URL is set, so getConnectionString returns whatever the
    // config holds for it.
    this.config.setDataSource(dataSource);
    setCustomisableConfig(this.config, maximumPoolSize);
    if (connectionTimeout != null) {
      this.config.setConnectionTimeout(connectionTimeout);
    }
    this.databaseQualifier = databaseQualifier;
    initDataSource();
  }

  public String getConnectionString() {
    return this.config.getJdbcUrl();
  }

  /**
   * This reads from the live data source rather than the config, so it reflects any resize made
   * through setMaximumConcurrentConnections.
   */
  public int getMaximumConcurrentConnections() {
    return this.dataSource.getMaximumPoolSize();
  }

  public void setMaximumConcurrentConnections(
      final int maximumConnections) {
    this.dataSource.setMaximumPoolSize(maximumConnections);
  }

  public long getConnectionTimeout() {
    return this.dataSource.getConnectionTimeout();
  }

  public void setConnectionTimeout(
      final long connectionTimeoutMs) {
    this.dataSource.setConnectionTimeout(connectionTimeoutMs);
  }

  public Properties getProperties() {
    return this.config.getDataSourceProperties();
  }

  /**
   * Initialises the data source from the configuration.
   */
  protected void initDataSource() {
    // HikariDataSource copies the config on construction, so later changes to config do not reach
    // the running pool; runtime changes go through dataSource.
    this.dataSource = new HikariDataSource(this.config);
  }

  @Override
  public Connection openConnection() {
    try {
      // This blocks for at most the connection timeout when every pooled connection is in use,
      // then fails with SQLException.
      return this.dataSource.getConnection();
    }
    catch (final SQLException e) {
      // The checked exception is rethrown unchecked, naming the database through its qualifier so
      // that failures can be told apart across several pools.
      throw new IxdaRoRuntimeException(
          "Failed to connect to database " + this.databaseQualifier,
          e);
    }
  }

  @Override
  public void close() {
    this.dataSource.close();
  }

  /**
   * A value of -1 means no size was given anywhere, for example maximumPoolSize=10 in the
   * properties wins over a default of 5.
   */
  private static void setCustomisableConfig(
      @SuppressWarnings("checkstyle:ParameterName")
      final HikariConfig config,
      final int applicationDefaultMaximumPoolSize) {

    // Maximum pool size of a freshly constructed HikariConfig, i.e. not configured yet.
    final int hikariConfigConstructorDefaultMaximumPoolSize = -1;

    // Only applies the application default when the maximum pool size was not provided through
    // the driver parameters
    if (config.getMaximumPoolSize() == hikariConfigConstructorDefaultMaximumPoolSize) {
      config.setMaximumPoolSize(applicationDefaultMaximumPoolSize);
    }
  }

  /**
   * Returns the name given to the database, used for error reporting.
   *
   * @return the database qualifier
   */
  public String getDatabaseQualifier() {
    return this.databaseQualifier;
  }
}
