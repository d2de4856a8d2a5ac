/*
 * Holds a major.minor version pair that can be created only through the static factory, because
 * the constructor is private; equality and hashing cover both numbers.
 */
package com.ixdaro.database.commons.internal.config;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class TwoDigitsVersion {

    public static TwoDigitsVersion of(int majorVersion, int minorVersion) {
        return new TwoDigitsVersion(majorVersion, minorVersion);
    }

    @Getter(AccessLevel.PACKAGE)
    private final int majorVersion;
    @Getter(AccessLevel.PACKAGE)
    private final int minorVersion;

    /**
     * Prints as the major number, a dot, then the minor number, so of(8, 0) gives 8.0.
     */
    @Override
    public String toString() {
      return getMajorVersion() + "." + getMinorVersion();
    }
}
