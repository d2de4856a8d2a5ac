/*
 * Reports the outcome of version checks: an incompatible version always throws, while an
 * unsupported one is logged at severe level and throws unless a boolean property allows
 * unsupported versions.
 */
package com.ixdaro.database.commons.internal.config;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;

import java.util.logging.Logger;

public class VersionCheckerUtils {

  private static final Logger LOGGER =
      Logger.getLogger(VersionCheckerUtils.class.getName());

  private VersionCheckerUtils() {
    // private constructor for utility class
  }

  public static void versionIsNotCompatible(String databaseName, String version) {
    throw new IxdaRoRuntimeException(
        databaseName + " version " + version + " is not compatible with the current version of Vallarel");
  }

  /**
   * The log line is written before the property is checked, so it appears even when the property
   * lets execution continue.
   */
  public static void versionIsNotSupportedButMaybeCompatible(String databaseName, String version) {
    LOGGER.severe(() -> databaseName + " version " + version
        + " is not supported by the current version of Vallarel");
    if (isPropertyDisabled()) {
      throw new IxdaRoRuntimeException(
          databaseName + " version " + version
              + " is not supported by the current version of Vallarel, to use an unsupported version of the database, set the property " + IxdaRoProperty.DIRECT_QUERY_ENABLE_UNSUPPORTED_DATABASE_VERSION + " to true");
    }
  }

  /**
   * The property defaults to false when unset, so unsupported versions are rejected unless it is
   * explicitly enabled.
   */
  private static boolean isPropertyDisabled() {
    return !PropertyRegistry.getBoolean(
        IxdaRoProperty.DIRECT_QUERY_ENABLE_UNSUPPORTED_DATABASE_VERSION, false);
  }
}
