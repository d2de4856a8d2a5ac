package com.ixdaro.lic.impl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Optional;

/** Handles communication with the license server. */
interface ILicenseServerNotifier {

  /**
   * Notifies the license server of the current usage.
   *
   * @return optional new license content possibly requested by the server.
   * @throws IOException An error occurred during the data sending.
   * @throws RecoverableLicensingException license server is not accessible
   * @throws GeneralSecurityException the usage data could not be encrypted
   */
  Optional<String> notifyUsage()
      throws IOException, RecoverableLicensingException, GeneralSecurityException;

  /**
   * Generates a new session id.
   */
  void refreshSessionId();
}
