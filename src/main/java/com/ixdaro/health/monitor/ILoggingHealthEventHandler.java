package com.ixdaro.health.monitor;

import com.ixdaro.health.monitor.impl.AAuthenticatedHealthEvent;
import com.selsaren.util.impl.QfsClass;

import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A specific {@link IHealthEventHandler} that simply log them in a JUL logger (configurable as a
 * regular logger, using a `properties` or `conf` file. It will get managed by the com.selsaren.logging
 * etc).
 */
public interface ILoggingHealthEventHandler extends IHealthEventHandler {
  /** JUL logger where this dispatcher logs. */
  public static final Logger LOGGER = Logger.getLogger(ILoggingHealthEventHandler.class.getName());

  /**
   * Gets the log level to use for the given event.
   *
   * @param e Event whose log level we need
   * @return The log level
   */
  default Level getLogLevel(IHealthEvent e) {
    // This starts from the event's own level, which is used directly whenever the logger would
    // emit it.
    Level logLevel = e.getLevel();
    // If that level would be filtered out, the handler moves up to the nearest explicitly set
    // level in the logger chain, so the message is still logged at a level the configuration lets
    // through.
    if (!LOGGER.isLoggable(logLevel)) {
      for (Logger toCheck = LOGGER; toCheck != null; toCheck = toCheck.getParent()) {
        // Loggers that inherit their level return null, so the walk goes on to the parent until it
        // finds an explicit level.
        if ((logLevel = toCheck.getLevel()) != null) {
          break;
        }
      }
    }
    // If no logger in the chain sets a level, INFO is used.
    return logLevel == null ? Level.INFO : logLevel;
  }

  /**
   * Creates the common part of a log message for the given health event.
   *
   * @param e Event to log
   * @return A message start with the main params if this event
   */
  default StringBuilder getGenericLog(IHealthEvent e) {
    // 64 is only an initial capacity; the builder grows as needed.
    final StringBuilder msg = new StringBuilder(64);
    msg.append(e.getTags())
        .append(" ")
        .append(e.getLevel())
        .append(" ")
        .append(Instant.ofEpochMilli(e.getTimeStamp()))
        .append(" uptime=")
        .append(e.getUpTime())
        .append("ms ")
        .append(e.getClazz())
        .append(".")
        .append(e.getMethod())
        .append(":")
        .append(e.getLineNumber())
        .append(" thread=")
        .append(e.getThreadName())
        .append(" thread_id=")
        .append(e.getThreadId())
        .append(" event_type=")
        .append(e.getClass().getSimpleName());
    // User and roles are appended only for events captured in an authenticated context.
    if (e instanceof AAuthenticatedHealthEvent) {
      final AAuthenticatedHealthEvent eventWithUser = QfsClass.cast(e);
      msg.append(" user=")
          .append(eventWithUser.getUserName())
          .append(" roles=")
          .append(eventWithUser.getRoles());
    }
    return msg;
  }
}
