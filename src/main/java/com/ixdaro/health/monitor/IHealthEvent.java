package com.ixdaro.health.monitor;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * The interface of a health event: any producer of an {@link IHealthEvent} should somehow provide a
 * means for the health monitor, or other listeners to. Health events should use Java types whose
 * serialization is well known (a number, a date, a string, a collection etc) so that most health
 * event handlers can handle any kind of {@link IHealthEvent} fairly easarly.
 *
 * <p>All implementations should inherit {@link com.ixdaro.health.monitor.impl.AHealthEvent},
 * which already handles the thread, call site and timestamp information.
 */
public interface IHealthEvent {

  /**
   * Gets all tags that correspond to this event. Tag are mostly supposed to be owned/defined by the
   * event producer, uniquely. Tag usages are:
   *
   * <ul>
   *   <li>They can help filtering events, either for display or even logging (see {@link
   *       com.ixdaro.health.monitor.IHealthEventHandler#getTagAcceptor()}).
   *   <li>They can help aggregate metrics: for instance Influx or SignalFX can add "by tag" in
   *       their metrics UI.
   * </ul>
   *
   * <p>Example of tags:
   *
   * <ul>
   *   <li><code>health</code> would probably be present on any and all health event (so that one
   *       could only listen to everything health generated)
   *   <li><code>health-ap-store-size</code> could be a tag to filter out the stores size variating
   *       by orders of magnitude
   * </ul>
   *
   * @return the set of all the tags that a consumer might see.
   */
  Set<String> getTags();

  /**
   * Gets the level of this event. This can be used not only to filter health event (see {@link
   * com.ixdaro.health.monitor.IHealthEventHandler#getTagAcceptor()}) but also to
   * prioritize/classify them.
   *
   * @return the level of this event.
   */
  Level getLevel();

  /**
   * Gets the id of the thread that's been creating this health event. Please notice that it is
   * expected that most health events are created in managed thread.
   *
   * @return the id of the thread that has been creating this health event.
   */
  long getThreadId();

  /**
   * Gets the name of the thread that's been creating this health event.
   *
   * @return the name of the thread this event was created in.
   */
  String getThreadName();

  /**
   * Gets the line in the class file corresponding to the call stack "head". Everyone is supposed to
   * use the same algorithm to find the head (see {@link
   * com.ixdaro.health.monitor.impl.AHealthEvent}'s constructor). As such, this line should be
   * approximatively the place the user created this particular event.
   *
   * @return the line in its class file where this event has been created.
   */
  int getLineNumber();

  /**
   * Gets the name of the method of the call stack head. This method is in the {@link #getClazz()}
   * class, at {@link #getLineNumber()}.
   *
   * @return the method where this event has been creted.
   */
  String getMethod();

  /**
   * Gets the name of the class of the call stack head. This class implements the {@link
   * #getMethod()} method, at the line {@link #getLineNumber()}.
   *
   * @return the class in which this event has been created.
   */
  String getClazz();

  /**
   * Gets the re-natlative JVM uptime when this event has been triggered.
   *
   * @return the number of ms this event's JVM has been up until this event was created.
   */
  long getUpTime();

  /**
   * Gets the timestamp of the creation of this event.
   *
   * @return the epoch ms timestamp for this event.
   */
  long getTimeStamp();

  /**
   * Custom event properties. Event from which this {@link IHealthEvent} has been created may set
   * some "extra properties". The same warning for {@link #getTags()}' usages apply here - please
   * notice that this map MUST be highly mutable as the event generated could change its
   * implementation.
   *
   * @return all properties for this event.
   */
  Map<String, Object> getEventProperties();

  /**
   * Method to call when a {@link com.ixdaro.health.monitor.IHealthEventHandler} "accepts" this
   * event: the handler will call the appropriate methods of the handler to "handle" this event.
   *
   * @param handler the handler that wishes to handle this event.
   */
  void accept(IHealthEventHandler handler);
}
