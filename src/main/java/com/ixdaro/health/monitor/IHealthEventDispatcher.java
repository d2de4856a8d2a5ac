package com.ixdaro.health.monitor;

import com.syvirel.fwk.Registry;

import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * Interface for the dispatcher of all the {@link IHealthEvent} implementations produced by the
 * system. Similarly to {@link IHealthCheck}, some of the {@link IHealthEvent} might be produced
 * based on the {@link IHealthEventHandler}'s registered {@link ITagAcceptor}.
 */
public interface IHealthEventDispatcher {
  /**
   * The specialized factory for static global access to the class. It should have the same
   * semantics as {@link IHealthEventDispatcher} singletons
   */
  static final IHealthEventDispatcher INSTANCE =
      Registry.create(IHealthEventDispatcher.class);

  /**
   * Routes an event to all the {@link IHealthEventHandler} of the underlying {@link #INSTANCE}.
   *
   * @param level level of the event about to be dispatched.
   * @param tags tags of the event about to be dispatched.
   * @param eventSupplier creator of the {@link IHealthEvent} to dispatch: is NOT called if there
   *     are no listeners for this event
   */
  public static void onEvent(Level level, Set<String> tags, Supplier<IHealthEvent> eventSupplier) {
    // The dispatcher's filter runs before the supplier, so checks with no interested handler pay
    // nothing for building the event.
    if (INSTANCE.isInterestedIn(level, tags)) {
      IHealthEvent event = eventSupplier.get();
      // With assertions on, the built event must report the same level and tags that were used for
      // filtering, or filtering and dispatch would disagree.
      assert event.getLevel().equals(level) : event.getLevel() + " " + level;
      assert event.getTags().equals(tags) : event.getTags() + " " + tags;
      // dispatch filters again; this is cheap next to building the event.
      onEvent(event);
    }
  }

  /**
   * Routes an event to all the {@link IHealthEventHandler} of the underlying {@link #INSTANCE}. This
   * is supposed to be used only as a last ressort: {@link #onEvent(Level, Set, Supplier)} allows to
   * lazily create the event to avoid overhead if there are no listeners for the event.
   *
   * @param e the event to dispatch.
   */
  static void onEvent(IHealthEvent e) {
    // Unlike the supplier overload, the event is already built here whether or not anyone listens.
    INSTANCE.dispatch(e);
  }

  /**
   * Add a handler to the dispatcher
   *
   * @param handler the handler to add
   */
  static void addHandler(IHealthEventHandler handler) {
    INSTANCE.addEventHandler(handler);
  }

  /**
   * Removes a handler
   *
   * @param handler the handler to remove
   */
  static void removeHandler(IHealthEventHandler handler) {
    INSTANCE.removeEventHandler(handler);
  }

  /** Remove all the event handlers */
  static void clearHandlers() {
    INSTANCE.clearEventHandlers();
  }

  /**
   * Registers a new event handler to this dispatcher
   *
   * @param handler the additional handler
   */
  void addEventHandler(IHealthEventHandler handler);

  /**
   * Unregister the given event handler.
   *
   * @param handler the handler to remove.
   */
  void removeEventHandler(IHealthEventHandler handler);

  /** Removes all the handlers. */
  void clearEventHandlers();

  /**
   * @param level the level of the potential event
   * @param tags the tags of the potential event
   * @return <code>true</code> if the dispatcher has at least one {@link IHealthEventHandler} that
   *     accepts the input. False otherwise.
   */
  boolean isInterestedIn(Level level, Set<String> tags);

  /**
   * Dispatches the given event to the interested handlers.
   *
   * @param e the event to dispatch
   */
  void dispatch(IHealthEvent e);
}
