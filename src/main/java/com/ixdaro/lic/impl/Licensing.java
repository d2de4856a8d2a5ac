package com.ixdaro.lic.impl;

/**
 * Main entry point of the licensing of IxdaRo Products.
 *
 * <p>Delegates every call to a single shared {@link LicensingInternal} instance.
 */
public final class Licensing {

  /**
   * All static calls share this one context holder for the life of the class loader, so a reload
   * through it is visible process-wide.
   */
  private static final LicensingInternal INTERNAL_INSTANCE = new LicensingInternal();

  private Licensing() {}

  public static boolean checkLicense() {
    return INTERNAL_INSTANCE.checkLicense();
  }

  /** @return The {@link IxdaRoLicense} of the software */
  public static IxdaRoLicense getLicense() {
    return INTERNAL_INSTANCE.getLicense();
  }

  /**
   * Returns a byte array that represents the license file.
   *
   * @return The byte array that corresponds to the license file of the application
   */
  public static byte[] getBinaryLicense() {
    return INTERNAL_INSTANCE.getBinaryLicense();
  }

  /** Resets the internal state of the licensing agent. */
  public static void reset() {
    INTERNAL_INSTANCE.reset();
  }

  /**
   * Force reload of a license from a given path.
   *
   * @param licensePath the path to the new license to use.
   */
  public static String reload(final String licensePath) {
    // Returns the outcome message whether or not the reload took effect.
    return INTERNAL_INSTANCE.reload(licensePath);
  }
}
