package com.ixdaro.lic.impl;

import com.ixdaro.properties.impl.IxdaRoProperty;
import com.ixdaro.time.ITimeSupplier;
import com.ixdaro.time.impl.SystemTimeSupplier;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.annotation.Nullable;

import lombok.Data;

/**
 * Internal implementation of the licensing, holding the current license context. The license
 * status is checked and the license logger is leveraged here.
 */
public final class LicensingInternal implements AutoCloseable {


  // Base Parameters
  static final LicensingLogger LOGGER = new LicensingLogger();
  private final AtomicReference<LicenseContext> licenseContext;
  private final ITimeSupplier timeSupplier;
  private final ILicenseManager licenseManager;
  private final ILicenseServerNotifierFactory licenseServerNotifierFactory;

  public LicensingInternal() {
    this(
            SystemTimeSupplier.INSTANCE,
            LicenseManagerInternal.INSTANCE,
            LicenseServerNotifierFactory.INSTANCE);
  }

  LicensingInternal(
          final ITimeSupplier timeSupplier,
          final ILicenseManager licenseManager,
          final ILicenseServerNotifierFactory licenseServerNotifierFactory) {
    this.timeSupplier = timeSupplier;
    this.licenseManager = licenseManager;
    this.licenseServerNotifierFactory = licenseServerNotifierFactory;
    // A context is built eagerly, so the holder is never empty and getLicenseContext never returns
    // null.
    this.licenseContext =
            new AtomicReference<>(
                    new LicenseContext(timeSupplier, licenseManager, licenseServerNotifierFactory));
  }

  /** @return the current license context */
  LicenseContext getLicenseContext() {
    return licenseContext.get();
  }

  @Override
  public void close() throws Exception {
    licenseContext.get().close();
  }

  /**
   * Check if the used license is valid. Call this before using a module that
   * requires a valid license in order to avoid any problem.
   *
   * @return <b>true</b> if the license is valid.<br>
   * <b>false</b> otherwise.
   */
  public boolean checkLicense() {
    LicenseContext context = getLicenseContext();
    context.logLicenseInfoOnce();
    final boolean isValid = context.verifyLicense();
    if (isValid) {
      LicensingLogger.log(Level.FINE, "License status: Valid");
      // Status is read through getLicense, which may resolve a newer context than the one just
      // verified if a reload happened in between.
      LicensingLogger.log(Level.FINE, "License: " + getLicense().getLicenseStatus());
    } else {
      final String log = "License status: Invalid";
      LicensingLogger.log(Level.SEVERE, log);
      LicensingLogger.log(Level.SEVERE, "License: " + getLicense().getLicenseStatus());
    }
    return isValid;
  }

  /** @return The {@link IxdaRoLicense} of the software */
  public IxdaRoLicense getLicense() {
    return getLicenseContext().getLicense();
  }

  /**
   * Returns a byte array that represents the license file.
   *
   * @return The byte array that corresponds to the license file of the application
   */
  public byte[] getBinaryLicense() {
    return getLicenseContext().getBinaryLicense();
  }

  /**
   * Resets the internal state of the licensing agent.
   */
  public void reset() {
    getLicenseContext().reset();
    // Makes the next checkLicense log the license info again.
    LOGGER.resetAndLogOnceAtNextCall();
  }

  /** Force reload of a license from a given path. */
  public String reload(final String licensePath) {
    try {
      final LicensingLoadingAttempt newLicenseCandidate = loadNewLicenseContext(licensePath);
      // The current context is replaced only when the candidate verified; a failed attempt leaves
      // the old one running.
      if (newLicenseCandidate.getLicenseContext() != null) {
        // Only one thread can perform the reload
        synchronized (this) {
          licenseContext.get().close();
          licenseContext.set(newLicenseCandidate.getLicenseContext());
        }
        LicensingLogger.log(Level.INFO, newLicenseCandidate.getMessage());
        LOGGER.resetAndLogOnceAtNextCall();
      }
      // Log license info
      getLicenseContext().logLicenseInfoOnce();
      return newLicenseCandidate.getMessage();
    } catch (Exception e) {
      throw new LicenseRuntimeException(e);
    }
  }

  private LicensingLoadingAttempt loadNewLicenseContext(final String licensePath) {
    // Case when the license path cannot be overridden
    if (null != System.getenv("ACTIVEPIVOT_LICENSE")) {
      final String msg =
              "The IxdaRo license is defined in the system environment and cannot be dynamically "
                      + "reloaded with the license available at "
                      + licensePath
                      + ".";
      LicensingLogger.log(Level.SEVERE, msg);
      return new LicensingLoadingAttempt(null, msg);
    }

    // Save old license path
    final String oldPath =
            System.getProperties().getProperty(IxdaRoProperty.LICENSE_SYSTEM_PROPERTY.getKey());
    // Set new license path to be load
    System.setProperty(IxdaRoProperty.LICENSE_SYSTEM_PROPERTY.getKey(), licensePath);
    // Load a new context with the new parameters
    final LicenseContext ctx =
            new LicenseContext(timeSupplier, licenseManager, licenseServerNotifierFactory);
    // Case when the new license is not valid, cancel the reload
    if (!ctx.verifyLicense()) {
      final String msg =
              "The IxdaRo license at "
                      + licensePath
                      + " is not valid: "
                      + ctx.getLicense().getLicenseStatus();
      LicensingLogger.log(Level.SEVERE, msg);
      // Reset the property
      if (oldPath == null) {
        System.clearProperty(IxdaRoProperty.LICENSE_SYSTEM_PROPERTY.getKey());
      } else {
        System.setProperty(IxdaRoProperty.LICENSE_SYSTEM_PROPERTY.getKey(), oldPath);
      }
      return new LicensingLoadingAttempt(null, msg);
    }

    // Success, the new context will replace the old context
    return new LicensingLoadingAttempt(ctx, "IxdaRo Licensing Agent reloaded.");
  }


  /**
   * Holder for licensing context and its message
   */
  @Data
  public static class LicensingLoadingAttempt implements AutoCloseable {

    /**
     * Licensing Context
     */
    @Nullable
    private final LicenseContext licenseContext;

    /**
     * Message describing the outcome of the loading attempt
     */
    private final String message;

    @Override
    public void close() throws Exception {
      if (licenseContext != null)
        licenseContext.close();
    }
  }

}
