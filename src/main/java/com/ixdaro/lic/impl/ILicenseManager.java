package com.ixdaro.lic.impl;

import com.ixdaro.activation.impl.LicenseException;

import lombok.NonNull;

/**
 * Provides initialization of the license by itself.
 *
 */
public interface ILicenseManager {
  /**
   * Only returns the license file in binary format, without deserializing it.
   *
   * @param clazz the type of the class to be initialised
   * @return binary value of the license
   * @exception LicenseException if the license file could not be found or did not contain the
   *     required information
   */
  public abstract <T> byte[] getBinaryLicense(@NonNull Class<T> clazz) throws LicenseException;

  /**
   * Deserializes the license file.
   *
   * @param clazz the type of the class to be initialised
   * @param fileContent the bytes read from the file
   * @return the deserialized license
   * @exception LicenseException if the license file could not be found or did not contain the
   *     required information
   */
  public abstract <T> T getLicense(@NonNull Class<T> clazz, byte @NonNull [] fileContent)
      throws LicenseException;
}
