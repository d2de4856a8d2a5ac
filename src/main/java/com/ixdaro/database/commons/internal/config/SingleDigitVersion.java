/*
 * Holds a version identified only by a major number; equality and hashing use that number, and it
 * prints as the bare number.
 */
package com.ixdaro.database.commons.internal.config;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode
@AllArgsConstructor
public class SingleDigitVersion {

  @Getter(AccessLevel.PACKAGE)
  private final int majorVersion;

  @Override
  public String toString() {
    return String.valueOf(getMajorVersion());
  }
}
