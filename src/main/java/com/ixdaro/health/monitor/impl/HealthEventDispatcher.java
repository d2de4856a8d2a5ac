package com.ixdaro.health.monitor.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.health.monitor.IHealthEvent;
import com.ixdaro.health.monitor.IHealthEventDispatcher;
import com.ixdaro.health.monitor.IHealthEventHandler;
import com.ixdaro.health.monitor.ILoggingHealthEventHandler;
import com.syvirel.fwk.Registry;

import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Standard implementation of {@link IHealthEventDispatcher}. Events are queued and dispatched
 * asynchronously to all the interested {@link IHealthEventHandler}s, on a single dedicated thread.
 */
public class HealthEventDispatcher implements IHealthEventDispatcher {

  /** Default JUL for this class, used to report failures of the handlers. */
  private static final Logger LOGGER =
      Logger.getLogger(HealthEventDispatcher.class.getName());

  /**
   * The single daemon thread executor used to handle all the {@link IHealthEvent} asynchronously
   * from the caller thread.
   */
  protected final ExecutorService executor =
      Executors.newSingleThreadExecutor(
          r -> {
            // The fixed name lets this dispatcher thread be spotted in thread dumps.
            final Thread t =
                new Thread(null, r, "activepivot-health-event-dispatcher");
            // Daemon, so pending health events never keep the JVM from exiting.
            t.setDaemon(true);
            return t;
          });

  /**
   * Cached {@link Level} that is the minimum of all
   * {@link IHealthEventHandler#getTagAcceptor()}".{@link
   * com.ixdaro.health.monitor.ITagAcceptor#getMinimumLevel()}.
   * <br>This is critical for the perfomances' of this dispatcher. Indeed, if this test fails,
   * no {@link IHealthEvent} creation task whatsoever should be created.
   */
  protected volatile Level minimumLevel = Level.OFF;

  /** List of all the handlers that are "subscribed" to this event. */
  protected final Set<IHealthEventHandler> handlers =
      Collections.newSetFromMap(new ConcurrentHashMap<>());

  /** Lock object to synchronize the registration and de-registration of handlers. */
  protected final Object eventHandlerLock = new Object();

  /**
   * List of all the events that the dispatcher has to dispatch that have not yet been dispatched
   * synchronously.
   */
  protected final Queue<IHealthEvent> eventsQueue = new ConcurrentLinkedQueue<>();

  /** Whether a task is running. */
  protected final AtomicBoolean hasTask = new AtomicBoolean(false);

  /**
   * Creates a new {@link HealthEventDispatcher} with the default handler (see {@link
   * #createDefaultEventHandler()}) automatically registered to this dispatcher.
   */
  public HealthEventDispatcher() {
    // The default handler is registered at once, so the minimum level is already below OFF after
    // construction.
    addEventHandler(createDefaultEventHandler());
  }

  /**
   * Creates a default implementation of {@link IHealthEventHandler}, in the following manner:
   * <ul>
   *   <li>Looks for a {@link IHealthEventHandler} implementation registered at runtime
   *   using {@link Registry#create(Class)}</li>
   *   <li>If not found, creates a {@link ILoggingHealthEventHandler} that simply log the events
   *   to the given {@link ILoggingHealthEventHandler#LOGGER} JUL logger at {@link Level#FINE}</li>
   * </ul>
   */
  protected static IHealthEventHandler createDefaultEventHandler() {
    try {
      return Registry.create(IHealthEventHandler.class);
    } catch (final IxdaRoRuntimeException ex) {
      // This only checks the message when assertions are enabled; any other registry failure still
      // falls back to the logging handler without them.
      assert ex.getMessage().contains(
          "Missing Type contribution for interface " + IHealthEventHandler.class.getName());
      ILoggingHealthEventHandler.LOGGER.info(
          "No implementation of " + IHealthEventHandler.class.getName() + " were found. The system "
              +
              "will use a default handler logging everything on JUL logger `" +
              ILoggingHealthEventHandler.LOGGER.getName() + "` with level FINE");

      // This handler logs at FINE whatever the event level, while its acceptor decides which
      // events it receives.
      return new ILoggingHealthEventHandler() {
        @Override
        public void onUnknownEvent(IHealthEvent e) {
          ILoggingHealthEventHandler.LOGGER.log(Level.FINE,
              getGenericLog(e).append(" ").append(e).toString());
        }
      };
    }
  }

  /** {@inheritDoc} */
  @Override
  public void addEventHandler(IHealthEventHandler handler) {
    // The lock keeps the handler set and minimumLevel consistent with each other; readers of both
    // do not take it.
    synchronized (this.eventHandlerLock) {
      this.handlers.add(handler);
      final Level handlerMinLvl = handler.getTagAcceptor().getMinimumLevel();
      // Adding a handler can only lower the cached minimum. For example, OFF followed by FINE
      // gives FINE (500).
      this.minimumLevel =
          handlerMinLvl.intValue() < this.minimumLevel.intValue()
              ? handlerMinLvl
              : this.minimumLevel;
    }
  }

  /** {@inheritDoc} */
  @Override
  public void removeEventHandler(final IHealthEventHandler handler) {
    synchronized (this.eventHandlerLock) {
      // Removing an unknown handler throws, and the cached level is left unchanged.
      if (!this.handlers.remove(handler)) {
        throw new IxdaRoRuntimeException(
            "The handler " + handler + " is not registered in the list of handlers: " + handlers);
      }
      // A removal may raise the minimum, so it is recomputed from the remaining handlers; with
      // none left it is OFF.
      this.minimumLevel =
          this.handlers
              .stream()
              .map(h -> h.getTagAcceptor().getMinimumLevel())
              .min(Comparator.comparingInt(Level::intValue))
              .orElse(Level.OFF);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void clearEventHandlers() {
    synchronized (this.eventHandlerLock) {
      this.handlers.clear();
      // OFF makes isInterestedIn reject every level, because nothing is above OFF's intValue.
      this.minimumLevel = Level.OFF;
    }
  }

  /** {@inheritDoc} */
  @Override
  public void dispatch(IHealthEvent e) {
    // A null event fails here on the caller's thread, before it could reach the worker.
    Objects.requireNonNull(e, "Cannot dispatch a null event.");

    if (!isInterestedIn(e.getLevel(), e.getTags())) {
      return;
    }

    // The event is queued before the task is scheduled, so a running worker, or the re-check in
    // its finally block, always sees it.
    this.eventsQueue.offer(e);
    createDispatchTaskIfNeeded();
  }

  protected void createDispatchTaskIfNeeded() {
    // This early return also ends the re-scheduling after a worker empties the queue.
    if (eventsQueue.isEmpty()) {
      return;
    }
    // NB we try to control strictly the number of "active" event handler tasks.
    // This is to prevent "health events tasks" being so many we run out of memory
    if (hasTask.compareAndSet(false, true)) {
      // The hasTask flag allows at most one drain task at a time, so callers cannot pile up tasks
      // in the executor.
      executor.submit(
          () -> {
            try {
              IHealthEvent event;
              while ((event = eventsQueue.poll()) != null) {
                syncDispatch(event);
              }
            } finally {
              // The flag is cleared before the queue is checked again; an event offered between
              // the last poll and this line is then picked up by a new task and not lost.
              hasTask.set(false);
              createDispatchTaskIfNeeded();
            }
          });
    }
    // should the latter fail, we expect to have a "in progress" task
    // that will then see and process our event properly
  }

  /** {@inheritDoc} */
  @Override
  public boolean isInterestedIn(Level level, Set<String> tags) {
    // 1st shortcut: our global minimum level check
    if (level.intValue() < minimumLevel.intValue()) {
      // Comparing against the cached level avoids going through the handlers for events below
      // every handler's minimum.
      return false;
    }

    // 2nd shortcut: a single handler is interested in the
    // event
    for (final IHealthEventHandler handler : handlers) {
      if (handler.getTagAcceptor().isInterestedIn(level, tags)) {
        return true;
      }
    }
    // 3rd shortcut: no one is interested
    return false;
  }

  /** Internal synchronous event dispatcher. */
  protected void syncDispatch(IHealthEvent e) {
    // Handlers are read without the lock, so a handler added or removed meanwhile may or may not
    // get this event.
    for (final IHealthEventHandler handler : handlers) {
      try {
        // Each handler filters again, because the caller only knew that at least one handler was
        // interested.
        if (handler.getTagAcceptor().isInterestedIn(e.getLevel(), e.getTags())) {
          e.accept(handler);
        }
      } catch (final Throwable t) {
        // A failing handler is caught so that the handlers after it still get the event.
        onDispatchFailure(e, handler, t);
      }
    }
  }

  /**
   * Method called when the dispatch of the event to the given handled failed for some reason. The
   * default implementation logs the exception to the {@link #LOGGER}.
   *
   * @param e Event that caused the exception
   * @param handler Event handler that failed
   * @param t Exception that happened
   */
  protected void onDispatchFailure(IHealthEvent e, IHealthEventHandler handler, Throwable t) {
    String eventText = null;
    try {
      // toString on the event may throw itself; that error is attached to the original rather than
      // replacing it.
      eventText = Objects.toString(e);
    } catch (final Throwable toStrExc) {
      // addSuppressed throws on self-suppression, hence the identity check.
      if (t != toStrExc) {
        t.addSuppressed(toStrExc);
      }
    }
    LOGGER.log(
        Level.WARNING,
        "An error occurred during the dispatch of event "
            + e.getClass().getSimpleName()
            + ", for handler "
            + handler
            + "."
            + (eventText != null ? " Event was " + eventText : ""),
        t);
  }
}
