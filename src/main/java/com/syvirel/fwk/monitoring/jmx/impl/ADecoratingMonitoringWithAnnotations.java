/*
 * Exposes annotations declared on the monitoring subclass itself alongside those of the underlying
 * object: a second AnnotationMBean is built over this instance, its attributes and operations are
 * merged into the advertised maps, and any attribute or operation that the underlying object's
 * annotations do not handle is routed to it.
 */
package com.syvirel.fwk.monitoring.jmx.impl;

import com.syvirel.fwk.format.IFormatter;

import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanException;
import javax.management.ReflectionException;

public abstract class ADecoratingMonitoringWithAnnotations<T>
    extends ADynamicMonitoringWithAnnotations<T> {

  protected final AnnotationMBean additionalAnnotations;

  protected ADecoratingMonitoringWithAnnotations(
      String name,
      String type,
      ADynamicMonitoring<?> parent,
      T underlying,
      Map<Class<?>, IFormatter> typeFormatters) {
    super(name, type, parent, underlying, typeFormatters);
    additionalAnnotations = new AnnotationMBean(name, null, this);
    // Merging after the superclass constructor lets same-named entries from this class replace
    // those of the underlying object.
    attributes.putAll(additionalAnnotations.attributes);
    operations.putAll(additionalAnnotations.operations);
  }

  protected ADecoratingMonitoringWithAnnotations(
      String name,
      ADynamicMonitoring<?> parent,
      T underlying,
      Map<Class<?>, IFormatter> typeFormatters) {
    this(name, "", parent, underlying, typeFormatters);
  }

  protected void removeOriginalOperation(String operationName) {
    // Removing from both maps hides the operation from MBeanInfo and sends doInvoke past the
    // underlying annotations to internalInvoke.
    annotations.getOperations().remove(operationName);
    operations.remove(operationName);
  }

  @Override
  protected Object internalGetAttribute(String attribute)
      throws AttributeNotFoundException, MBeanException, ReflectionException {
    return additionalAnnotations.getAttribute(attribute);
  }

  @Override
  protected Object internalInvoke(String actionName, Object[] params, String[] signature)
      throws MBeanException, ReflectionException {
    return additionalAnnotations.invoke(actionName, params, signature);
  }
}
