/*
 * Validates major.minor versions, ordering by major number first and using the minor number only
 * to break ties.
 */
package com.ixdaro.database.commons.internal.config;

import java.util.Comparator;

public class TwoDigitVersionValidator extends ADatabaseVersionValidator<TwoDigitsVersion> {

  public TwoDigitVersionValidator(String displayDatabaseName, TwoDigitsVersion currentVersion,
      TwoDigitsVersion oldestSupportedVersion,
      TwoDigitsVersion mostRecentKnownIncompatiblePastVersion) {
    super(displayDatabaseName, currentVersion, oldestSupportedVersion,
        mostRecentKnownIncompatiblePastVersion);
  }

  /**
   * For example, 5.7 sorts before 8.0 on the major, and 8.0 before 8.4 on the minor; a version
   * equal to the oldest supported one passes, but one equal to the incompatible one fails.
   */
  @Override
  public Comparator<TwoDigitsVersion> comparator() {
    return Comparator.comparingInt(TwoDigitsVersion::getMajorVersion)
        .thenComparing(TwoDigitsVersion::getMinorVersion);
  }
}
