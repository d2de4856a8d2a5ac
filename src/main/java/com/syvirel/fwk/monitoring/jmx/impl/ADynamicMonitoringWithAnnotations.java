package com.syvirel.fwk.monitoring.jmx.impl;

import com.syvirel.fwk.format.IFormatter;

import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanException;
import javax.management.ReflectionException;

/**
 * Extension of the Dynamic MBean that merges manually-overriden operations with annotations-managed
 * operations
 *
 *
 * @param <T> the type of the underlying monitored object
 */
public abstract class ADynamicMonitoringWithAnnotations<T> extends ADynamicMonitoring<T> {

  // ---------------------------------------- FIELDS

  /** Annotation MBean used to process annotations for attributes/operations */
  protected final AnnotationMBean annotations;

  /**
   * Construct a dynamic MBean wrapper for the given monitored object with an empty type. This
   * constructor should be called exclusively by orphan MBeans.
   *
   * @param name The name of the MBean
   * @param underlying The underlying monitored object
   */
  protected ADynamicMonitoringWithAnnotations(String name, T underlying) {
    this(name, underlying, null);
  }

  /**
   * Construct a dynamic MBean wrapper for the given monitored object with an empty type. This
   * constructor should be called exclusively by orphan MBeans.
   *
   * @param name The name of the MBean
   * @param underlying The underlying monitored object
   */
  protected ADynamicMonitoringWithAnnotations(
      String name, T underlying, Map<Class<?>, IFormatter> typeFormatters) {
    this(name, "", null, underlying, typeFormatters);
  }

  /**
   * Construct a dynamic MBean wrapper for the given monitored object.
   *
   * @param name The name of the MBean
   * @param type The type of the MBean
   * @param parent The parent of the MBean
   * @param underlying The underlying monitored object
   */
  protected ADynamicMonitoringWithAnnotations(
      String name,
      String type,
      ADynamicMonitoring<?> parent,
      T underlying,
      Map<Class<?>, IFormatter> typeFormatters) {
    // The base constructor runs first and publishes statistics, properties and declared
    // operations. The annotation entries merged afterwards replace any of those with the same
    // name.
    super(name, type, parent, underlying, typeFormatters);

    // The helper MBean has no parent and is never registered. It only introspects the underlying
    // object's annotations and serves calls on them.
    annotations = new AnnotationMBean(name, null, underlying);

    // Add the annotations
    attributes.putAll(annotations.attributes);
    operations.putAll(annotations.operations);
  }

  /** {@inheritDoc} */
  @Override
  protected Object doGetAttribute(String attribute)
      throws AttributeNotFoundException, MBeanException, ReflectionException {
    // Annotated attributes are checked before the subclass hook. This branch is reached only after
    // ADynamicMonitoring has already tried properties and statistics.
    if (annotations.attributes.containsKey(attribute)) {
      return annotations.getAttribute(attribute);
    } else {
      return internalGetAttribute(attribute);
    }
  }

  /**
   * Get the value of a specific attribute of the Dynamic MBean that is not managed through
   * annotations.
   *
   * @param attribute The string name of the attribute to be retrieved
   * @throws AttributeNotFoundException If the attribute name is not found
   * @throws MBeanException In case of problem retrieving the attribute.
   * @throws ReflectionException In case of problem retrieving the attribute.
   * @return The value of the attribute
   */
  protected abstract Object internalGetAttribute(String attribute)
      throws AttributeNotFoundException, MBeanException, ReflectionException;

  /** {@inheritDoc} */
  @Override
  protected Object doInvoke(String actionName, Object[] params, String[] signature)
      throws MBeanException, ReflectionException {
    // Annotated operations shadow the subclass operations of the same name. If an annotated
    // operation is removed from the table, that name falls through to internalInvoke.
    if (annotations.operations.containsKey(actionName)) {
      return annotations.invoke(actionName, params, signature);
    } else {
      return internalInvoke(actionName, params, signature);
    }
  }

  /**
   * Invokes a specific operation on the Dynamic MBean that is not managed through annotations.
   *
   * @param actionName The name of the action to be invoked
   * @param params An array containing the parameters to be set to the operation
   * @param signature An array containing the signature of the operation
   * @throws MBeanException In case of problem retrieving the attribute.
   * @throws ReflectionException In case of problem retrieving the attribute.
   * @return The object returned by the operation, which represents the result of invoking the
   *         operation on the MBean specified
   */
  protected abstract Object internalInvoke(String actionName, Object[] params, String[] signature)
      throws MBeanException, ReflectionException;
}
