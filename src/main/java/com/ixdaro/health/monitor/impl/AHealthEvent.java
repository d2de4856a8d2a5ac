package com.ixdaro.health.monitor.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.health.monitor.IHealthEvent;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract implementation of {@link IHealthEvent}. This implementation takes care of the thread on
 * which the user code created the event, using the call stack.
 *
 * <p>Subclasses constructors should try to minimize the work but at the very least announce the
 * event type with the tag list.
 */
public abstract class AHealthEvent implements IHealthEvent {
  /** Name of the thread in which this event was created. */
  protected final String threadName;
  /** Id of the thread in which this event was created. */
  protected final long threadId;
  /** Name of the class that created this event. */
  protected final String clazz;
  /** Name of the method in {@link #clazz} that crated this event. */
  protected final String method;
  /** Line of the source code that created this event. */
  protected final int lineNumber;
  /** Timestamp (epoch, ms) of this event's creation. */
  protected final long timestamp;

  /** Custom event properties. */
  protected final Map<String, Object> eventProperties = new HashMap<>();

  /**
   * Creates the event, capturing the current thread, the creation time and the first call stack
   * frame that is not a health event constructor.
   */
  protected AHealthEvent() {
    // Thread details are taken in the constructor, so they describe the thread that created the
    // event and not the dispatcher thread that handles it later.
    this.threadId = Thread.currentThread().getId();
    this.threadName = Thread.currentThread().getName();
    this.timestamp = System.currentTimeMillis();
    int lineNumber = -1;
    String method = "";
    String clazz = "";

    // The walk skips the getStackTrace frame and every constructor of an IHealthEvent class, so
    // the constructor chain of subclasses is left out and the first remaining frame is the code
    // that created the event.
    for (StackTraceElement trace : Thread.currentThread().getStackTrace()) {
      if (!trace.getMethodName().equals("getStackTrace")) {
        if (trace.getMethodName().equals("<init>")) {
          try {
            // This loads classes by name through the default class loader; a class it cannot
            // resolve makes the constructor throw.
            if (IHealthEvent.class.isAssignableFrom(Class.forName(trace.getClassName()))) {
              continue;
            }
          } catch (final ClassNotFoundException e) {
            throw new IxdaRoRuntimeException(e);
          }
        }

        clazz = trace.getClassName();
        method = trace.getMethodName();
        lineNumber = trace.getLineNumber();
        break;
      }
    }
    // If no frame qualifies, the defaults remain: line -1 and empty class and method names.
    this.lineNumber = lineNumber;
    this.method = method;
    this.clazz = clazz;
  }

  /** {@inheritDoc} */
  @Override
  public long getThreadId() {
    return this.threadId;
  }

  /** {@inheritDoc} */
  @Override
  public int getLineNumber() {
    return this.lineNumber;
  }

  /** {@inheritDoc} */
  @Override
  public String getMethod() {
    return this.method;
  }

  /** {@inheritDoc} */
  @Override
  public String getClazz() {
    return this.clazz;
  }

  /** {@inheritDoc} */
  @Override
  public String getThreadName() {
    return this.threadName;
  }

  /**
   * Computes the uptime of the JVM at the creation of this event, relative to the JVM start time.
   */
  @Override
  public long getUpTime() {
    // This is derived from the event's creation timestamp, so the value stays fixed however late
    // it is read.
    return this.timestamp - ManagementFactory.getRuntimeMXBean().getStartTime();
  }

  /** Gets this event's creation timestamp, in ms. */
  @Override
  public long getTimeStamp() {
    return this.timestamp;
  }

  /**
   * @return the event's properties: most of the time, the "core business information" are stored in
   *     this map.
   */
  @Override
  public Map<String, Object> getEventProperties() {
    return this.eventProperties;
  }
}
