package com.ixdaro.health.monitor;

import com.ixdaro.health.monitor.impl.TagAcceptor;

/**
 * Interface for any class that wants to be notified of health events. The event handler is free to
 * react to health events: it may push it somewhere else (HTTP request, Kafka, etc), or log it to
 * different logger.
 */
@FunctionalInterface
public interface IHealthEventHandler {

  /**
   * Set of all tags this event handler "is interested" in. The implementation of {@link
   * #onUnknownEvent(IHealthEvent)} may only be given certain {@link IHealthEvent}s and also
   * implement more specific "handler" methods from specific handler extending this interface
   * ({@link ILoggingHealthEventHandler} for instance).
   *
   * @return the list of tags that this handler is interested in.
   */
  default ITagAcceptor getTagAcceptor() {
    // Unless overridden, every handler shares one acceptor, configured from system properties.
    return TagAcceptor.SYSTEM_PROP_TAG_ACCEPTOR;
  }

  /**
   * Implementations should override the handling method of this class. It is ok to drop any
   * unhandled event, although implementations able to handle this should at least warn the caller
   * somehow (log for instance).
   *
   * @param event the {@link IHealthEvent} that the {@link IHealthEventHandler} must handle.
   */
  void onUnknownEvent(final IHealthEvent event);
}
