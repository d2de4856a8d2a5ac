/*
 * Decides whether a database's running version is compatible and supported by comparing it with
 * two reference versions through a comparator each subclass supplies. Compatibility is checked
 * first, so a version that is too old to be compatible is reported as incompatible rather than
 * unsupported.
 */
package com.ixdaro.database.commons.internal.config;

import java.util.Comparator;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public abstract class ADatabaseVersionValidator<T> {

  private final String displayDatabaseName;

  @Getter
  private final T currentVersion;
  private final T oldestSupportedVersion;
  private final T mostRecentKnownIncompatiblePastVersion;

  protected abstract Comparator<T> comparator();

  /**
   * For example, with incompatible version 9 and oldest supported 11, current 10 is compatible but
   * unsupported, while current 9 fails as incompatible.
   */
  public void checkCompatibilityAndSupport() {
    if (!isCompatible()) {
      VersionCheckerUtils.versionIsNotCompatible(this.displayDatabaseName,
          this.currentVersion.toString());
    } else if (!isSupported()) {
      VersionCheckerUtils.versionIsNotSupportedButMaybeCompatible(this.displayDatabaseName,
          this.currentVersion.toString());
    }
  }

  public boolean isMoreRecentThanOrEqual(T version, T other) {
    return comparator().compare(version, other) >= 0;
  }

  private boolean isMoreRecentThan(T version, T other) {
    return comparator().compare(version, other) > 0;
  }

  private boolean isSupported() {
    return isMoreRecentThanOrEqual(this.currentVersion, this.oldestSupportedVersion);
  }

  private boolean isCompatible() {
    return isMoreRecentThan(this.currentVersion, this.mostRecentKnownIncompatiblePastVersion);
  }
}
