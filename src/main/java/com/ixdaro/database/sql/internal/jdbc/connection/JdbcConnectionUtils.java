package com.ixdaro.database.sql.internal.jdbc.connection;

import java.util.Properties;
import java.util.stream.Stream;

/**
 * Utility class for JDBC connection.
 *
 */
public class JdbcConnectionUtils {

  private JdbcConnectionUtils() {
    // No external instantiation
  }

  /**
   * The {@code applicationName} JDBC parameter for VallarelDb. This is used to mark the queries on the
   * DB side to identify the origin of the query in the DB.
   */
  public static final String IXDARO_APPLICATION_ID = "ixdaro";

  /**
   * The old {@code applicationName} JDBC parameter for Vallarel User Content Storage DB. This is used
   * to mark the queries on the DB side to identify the origin of the query in the DB.
   */
  private static final String VALLAREL_APPLICATION_ID = "vallarel";

  /**
   * Checks that the given key is in the list of applications allowed to connect to VallarelDb.
   *
   * @param props The properties to check
   * @param applicationPropertyKey the key of the property containing the application
   */
  public static void checkJdbcProperties(final Properties props, final String applicationPropertyKey) {
    // A missing key is accepted, so callers should use addIxdaroApplicationIfNecessary to
    // supply a default instead of rejecting the properties.
    final String application = props.getProperty(applicationPropertyKey);
    if (null != application) {
      checkAuthorizedApplication(application);
    }
  }

  /**
   * Adds the {@code applicationName} configuration parameter if not already set.
   *
   * @param props The properties to modify
   * @param applicationProperty The application property
   */
  public static void addIxdaroApplicationIfNecessary(
      final Properties props,
      final String applicationProperty) {
    final Object application = props.getProperty(applicationProperty);
    // An existing value is never overwritten, even an unauthorized one, so run checkJdbcProperties
    // afterwards to validate it.
    if (null == application) {
      props.setProperty(
          applicationProperty,
          IXDARO_APPLICATION_ID);
    }
  }

  /**
   * Checks that the given value is in the list of applications allowed to connect to VallarelDb.
   *
   * @param application The application to check.
   */
  public static void checkAuthorizedApplication(final String application) {
    // A null value only reaches this check on a direct call, because checkJdbcProperties skips
    // null values.
    if (application == null) {
      throw new IllegalArgumentException("Cannot define an empty application in your connection");
    }
    // The match is exact and case-sensitive, so "Vallarel" or " ixdaro" is rejected.
    if (Stream.of(IXDARO_APPLICATION_ID, VALLAREL_APPLICATION_ID).noneMatch(application::equals)) {
      throw new IllegalStateException("Invalid application configured");
    }
  }
}
