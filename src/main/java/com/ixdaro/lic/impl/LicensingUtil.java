package com.ixdaro.lic.impl;

import com.ixdaro.activation.impl.Platform;

import java.io.IOException;

/**
 * Describes the host for the licensing messages and the license server. A value that cannot be
 * read is described as such instead of failing.
 */
public final class LicensingUtil {

  /** The line separator of the licensing messages */
  public static final String NEW_LINE = System.lineSeparator();

  /**
   * Only static helpers, so the class is never instantiated.
   */
  private LicensingUtil() {}

  /** @return the name of the local host */
  public static String getHostname() {
    try {
      return Platform.getLocalHostName();
    } catch (IOException e) {
      return unknown(e);
    }
  }

  /** @return the IP address of the local host */
  public static String getIp() {
    try {
      return Platform.getLocalHostAddress();
    } catch (IOException e) {
      return unknown(e);
    }
  }

  /** @return the MAC address of the local host */
  public static String getMac() {
    try {
      return Platform.getLocalHostMacAddress();
    } catch (IOException e) {
      return unknown(e);
    }
  }

  /**
   * The exception's text is kept in the returned description, so the cause shows in the message.
   * Only IOException is turned into this text; other exceptions propagate.
   */
  private static String unknown(final IOException e) {
    return "unknown (" + e + ")";
  }
}
