package com.ixdaro.health.monitor;

import com.ixdaro.health.monitor.impl.JvmHealthCheck;

/**
 * Specialized extension of {@link IHealthEventHandler} to handle the health events produced by the
 * Composer.
 */
public interface IComposerHealthEventHandler extends IHealthEventHandler {

  /**
   * Called when the JVM memory usage is tracked by the {@link JvmHealthCheck}.
   *
   * @param report Report of a JVM memory usage.
   */
  default void onJvmMemoryReport(JvmHealthCheck.JvmMemoryReport report) {
    // Handlers that do not override this fall back to the generic path, so a JVM report reaches
    // them as an unknown event.
    onUnknownEvent(report);
  }

  /**
   * Special type of marker interface for Composer / Studio specific events.<br>
   * Instead of relying on the {@link Object#getClass()} to delegate to the correct
   * {@link IHealthEventHandler} method or on the {@code instanceof} operator, it
   * adds a {@link #accept(IComposerHealthEventHandler)} method that must be overriden.
   * This removes the need for a sequence of {@code if...else if...else} very similar in all
   * handlers, and replace by a single method call requiring no tests.<br>
   * The removal of the type dereferencing also removes the possible {@link ClassCastException}
   * that can occur if multiple {@link IComposerHealthEventHandler} delegate the handling to
   * a the same generic handler.
   */
  public interface IComposerHealthEvent extends IHealthEvent {

    @Override
    default void accept(IHealthEventHandler handler) {
      // Handlers that are not Composer handlers cannot see the typed callbacks, so they get the
      // event through onUnknownEvent rather than failing on a cast.
      if (handler instanceof IComposerHealthEventHandler) {
        // Selects the typed overload at compile time; each event's own override then calls the
        // matching onXxx method with no type tests.
        accept((IComposerHealthEventHandler) handler);
      } else {
        handler.onUnknownEvent(this);
      }
    }

    /**
     * Make the given health event handler accept this event. Most implementations should just call
     * the "onEventType" method of the provideds {@link IComposerHealthEventHandler}, passing
     * {@code this} as parameter, and not much more.
     *
     * @param handler Health event handler to accept this event.
     */
    void accept(IComposerHealthEventHandler handler);
  }
}
