package com.ixdaro.lic.impl;

import com.ixdaro.activation.impl.LicenseException;
import com.ixdaro.activation.impl.LicenseManager;

import lombok.NonNull;

/**
 * Allows direct usage of the internal api without initializing the
 * ActivePivotManagerLicenseService private service.
 *
 */
public final class LicenseManagerInternal implements ILicenseManager {
  /**
   * This is the single instance; the constructor is private.
   */
  public static final LicenseManagerInternal INSTANCE = new LicenseManagerInternal();

  /** Constructor. */
  private LicenseManagerInternal() {}

  /**
   * @see LicenseManager#getBinaryLicense(Class)
   */
  @Override
  public <T> byte[] getBinaryLicense(@NonNull Class<T> licenseClass) throws LicenseException {
    // This adapts the static LicenseManager method to the ILicenseManager interface.
    return LicenseManager.getBinaryLicense(licenseClass);
  }

  /**
   * @see LicenseManager#getLicense(Class, byte[])
   */
  @Override
  public <T> T getLicense(@NonNull Class<T> licenseClass, byte @NonNull [] bytes)
      throws LicenseException {
    // Same delegation for deserialization; the bytes are passed through unchanged.
    return LicenseManager.getLicense(licenseClass, bytes);
  }
}
