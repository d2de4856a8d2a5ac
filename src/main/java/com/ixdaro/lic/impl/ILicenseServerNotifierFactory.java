package com.ixdaro.lic.impl;

import java.security.spec.InvalidKeySpecException;
import java.util.function.Supplier;

/**
 * Handles creation of an {@link ILicenseServerNotifier} depending on the license and the
 * environment.
 *
 */
interface ILicenseServerNotifierFactory {

  /**
   * @return The notifier used to communicate with the license server or null if it is not needed.
   * @throws InvalidKeySpecException if the public key of the license is invalid
   */
  ILicenseServerNotifier createLicenseServerNotifier(
      final IxdaRoLicense license,
      final int cpuCount,
      final String sessionId,
      final String cloudProvider,
      final String cloudId)
      throws InvalidKeySpecException;

  /**
   * A Supplier is returned rather than a handler, so the handler is only obtained when get() is
   * called.
   */
  Supplier<IHttpRequestHandler> getHttpRequestHandlerSupplier();
}
