package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IComposerHealthEventHandler;
import com.ixdaro.health.monitor.IHealthEvent;
import com.ixdaro.health.monitor.ILoggingHealthEventHandler;

/**
 * Logs all the Composer/Studio health events created by the {@link JvmHealthCheck}.
 */
public class LoggingComposerHealthEventHandler implements ILoggingHealthEventHandler,
    IComposerHealthEventHandler {

  /**
   * Stats of the previous report. Useful to compute the delta between two reports.
   */
  protected volatile JvmHealthCheck.JvmMemoryReport previousReport;

  /** {@inheritDoc} */
  @Override
  public void onJvmMemoryReport(final JvmHealthCheck.JvmMemoryReport report) {
    // Deltas are taken against the last report this handler received; since the field is not
    // updated atomically, concurrent calls could compare against the same previous report.
    LOGGER.log(getLogLevel(report),
        getGenericLog(report).append(" JVM Memory Usage report: ").append(
            report.toString(previousReport)).toString());
    // Stored after logging, so the next report is compared with this one.
    this.previousReport = report;
  }

  /** {@inheritDoc} */
  @Override
  public void onUnknownEvent(IHealthEvent e) {
    // This handler can only handle Composer events, so anything else throws; the dispatcher
    // catches the exception and logs it as a dispatch failure.
    throw new IllegalStateException("This handler only accepts composer events.");
  }
}
