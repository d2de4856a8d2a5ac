/*
 * Validates versions made of a single major number, ordering them by that number alone.
 */
package com.ixdaro.database.commons.internal.config;

import java.util.Comparator;

public class SingleDigitVersionValidator extends ADatabaseVersionValidator<SingleDigitVersion> {

  public SingleDigitVersionValidator(String displayDatabaseName, SingleDigitVersion currentVersion,
      SingleDigitVersion oldestSupportedVersion,
      SingleDigitVersion mostRecentKnownIncompatiblePastVersion) {
    super(displayDatabaseName, currentVersion, oldestSupportedVersion,
        mostRecentKnownIncompatiblePastVersion);
  }

  /**
   * Major 12 sorts after 9, so with oldest supported 10, a current version of 12 passes the
   * support check.
   */
  @Override
  public Comparator<SingleDigitVersion> comparator() {
    return Comparator.comparingInt(SingleDigitVersion::getMajorVersion);
  }
}
