package com.ixdaro.health.monitor;

import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The core interface to implement new health checks in IxdaRo's products.
 */
public interface IHealthCheck extends Runnable {

  /** JUL logger of this class */
  public static final Logger LOGGER = Logger.getLogger(IHealthCheck.class.getName());

  /**
   * Gets the intensity for this health check: depending on the intensity indicated here, the health
   * monitor might decide to schedule the computation more or less often, or alone with massively
   * parallelized recomputation.
   *
   * @return the estimates intensity of the computation
   */
  ComputationIntensity getIntensity();

  /**
   * Gets the level for this health check output. This might be leveraged to filter the output of
   * the health check or not.
   *
   * @return the level of the check
   */
  Level getLevel();

  /**
   * Gets the tags for this health check. Those tags can be use to pinpoint a health check or family
   * of health check - and also potentially exclude certain tags from health check, if a user asks
   * for it.
   *
   * @return the tags for this health check
   */
  Set<String> getTags();

  /**
   * Create the event ! The health monitor will handle those appropriately:
   *
   * <ul>
   *   <li>The implementation of this method should be relatively low-overhead.
   *   <li>It should be at least cancellable by thread interruption. If feasible, accepting a cancel
   *       flag should be explored.
   * </ul>
   *
   * @return the health metric to submit.
   */
  IHealthEvent createEvent();

  /**
   * Runs the health check. This implementation fits most use cases, but can be overriden in some
   * cases, should one want to a bit more control then just {@link
   * IHealthCheck#createEvent} computing the {@link IHealthEvent} and its {@link
   * IHealthEventHandler} handling it.
   */
  @Override
  default void run() {
    // Cancellation is checked before any work, and it throws instead of returning so the scheduler
    // sees the run did not happen.
    if (this.isCancelled()) {
      throw new IxdaRoRuntimeException("The health check " + this + " has been cancelled.");
    }
    // Only failures after the cancellation check are swallowed; a cancelled run still propagates
    // its exception.
    try {
      // createEvent is passed as a supplier, so the event is only built when some handler accepts
      // this level and these tags.
      IHealthEventDispatcher.onEvent(getLevel(), getTags(), this::createEvent);
    } catch (Throwable t) {
      // NB: to avoid disturbing other health checks, we capture any exception and only log it.
      LOGGER.log(
          Level.WARNING,
          "An exception occurred during the health check " + this.getClass().getName() + ".",
          t);
    }
  }

  /**
   * Whether this health check was cancelled.
   *
   * <p>The implementation should check that the current thread was not interrupted, and potentially
   * check other sources if they are provided, as well.
   *
   * @return <code>true</code> if this health check has been cancelled
   */
  default boolean isCancelled() {
    // By default a check is never cancelled, and thread interruption is not looked at here.
    return false;
  }
}
