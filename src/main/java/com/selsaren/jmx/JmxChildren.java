package com.selsaren.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Add this annotation to a method in a JMX bean to register it as a list of children beans.
 * <p>
 * Methods annotated with this annotation must:
 * <ul>
 *     <li>have an array or {@link java.util.Collection} return type</li>
 *     <li>return a list of object all annotated with the {@link JmxBean} annotation</li>
 *     <li>defined in a bean annotated with {@link JmxBean}</li>
 * </ul>
 * <p>
 * The name of the operation follows the following rules:
 * <ul>
 *     <li>if the method has the form isXYZ or getXYZ, the name of the operation will be XYZ</li>
 *     <li>in any other case, the method name will be used directly</li>
 * </ul>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface JmxChildren {

}
