package com.syvirel.fwk.monitoring.jmx;

import java.util.List;

import javax.management.DynamicMBean;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 *
 * This interface adds monitoring related methods on top of {@link DynamicMBean}.
 *
 * It allows a better integration with JMX agents and hierarchical references...
 *
 *
 * @param <TypeT> the type of the underlying monitored object.
 */
public interface IDynamicMonitoring<TypeT> extends DynamicMBean {

  // ---------------------------------------------------------------------------
  // -- Methods
  // ---------------------------------------------------------------------------

  /**
   * Returns the monitored component wrapped by this MBean.
   *
   * @return the wrapped object
   */
  public TypeT getUnderlying();

  /**
   * Accessor for the child monitoring MBeans.
   *
   * @return the list of children
   */
  public List<? extends IDynamicMonitoring<?>> getChildren();

  /**
   * Accessor for the name of this MBean.
   *
   * @return the name
   */
  public String getName();

  /**
   * Returns the JMX name under which this MBean is or will be registered. After a name clash
   * during registration it carries the "(n)" suffix that was actually used.
   */
  public ObjectName getObjectName();

  /**
   * Accessor for the depth of this MBean in the monitoring tree.
   *
   * @return the depth
   */
  public int getDepth();

  /**
   * Register a new JMX MBean.
   *
   * @param server the server in which to register the new MBean
   */
  public void register(MBeanServer server);

  /**
   * Unregister a JMX MBean.
   */
  public void unregister();
}
