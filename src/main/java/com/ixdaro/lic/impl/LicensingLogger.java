package com.ixdaro.lic.impl;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the licensing. An instance also logs the license information once, until it is reset.
 */
public final class LicensingLogger {

  /** The logger of the licensing messages */
  private static final Logger LOGGER = Logger.getLogger(LicensingLogger.class.getName());

  /** Whether the license information was logged since the last reset */
  private final AtomicBoolean licenseInfoLogged = new AtomicBoolean();

  /**
   * Logs a message.
   *
   * @param level the level of the message
   * @param message the message
   */
  public static void log(final Level level, final String message) {
    LOGGER.log(level, message);
  }

  /**
   * Logs a message with the exception it is about.
   *
   * @param level the level of the message
   * @param message the message
   * @param thrown the exception
   */
  public static void log(final Level level, final String message, final Throwable thrown) {
    LOGGER.log(level, message, thrown);
  }

  /**
   * Logs a message with parameters, written {0}, {1}... in the message.
   *
   * @param level the level of the message
   * @param message the message
   * @param params the parameters
   */
  public static void logp(final Level level, final String message, final Object[] params) {
    // java.util.logging replaces {0} with params[0], {1} with params[1], and so on. Placeholders
    // with no matching parameter are left as they are.
    LOGGER.log(level, message, params);
  }

  /**
   * Runs the action logging the license information, unless it already ran since the last
   * {@link #resetAndLogOnceAtNextCall() reset}.
   *
   * @param logAction the action logging the license information
   */
  public void logLicenseInfoOnce(final Runnable logAction) {
    // Marked before running, so that the action can itself reach this method without logging twice.
    if (this.licenseInfoLogged.compareAndSet(false, true)) {
      // Only the caller that wins the compareAndSet runs the action. Callers running at the same
      // time return at once without waiting for it. If the action throws, the flag stays set, so
      // the information is not logged again until a reset.
      logAction.run();
    }
  }

  /**
   * Makes the next call to {@link #logLicenseInfoOnce(Runnable)} log the license information again.
   */
  public void resetAndLogOnceAtNextCall() {
    // A reset while an action is still running lets the next call log again, even before that
    // first action has ended.
    this.licenseInfoLogged.set(false);
  }
}
