package com.selsaren.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Add this annotation to any method in a JMX bean to register it as a read-only JMX attribute.
 * <p>
 * Methods annotated with this annotation must:
 * <ul>
 *     <li>have a non-void return type</li>
 *     <li>return a primitive type, String or null</li>
 *     <li>defined in a bean annotated with {@link JmxBean}</li>
 * </ul>
 *
 * The name of the attribute follows the following rules:
 * <ul>
 *     <li>if the method has the form isX or getX, the name of the attribute will be X</li>
 *     <li>in any other case, the method name will be used directly</li>
 * </ul>
 *
 * Javadoc can be added to a method annotated with this annotation creating a description for the
 * attribute (will appear in the MBeans dashboard, for example).
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface JmxAttribute {
    /**
     * What does the attribute do? Create a valid javadoc for the method to add a more detailed
     * description of the attribute (for example, listing the possible values it can take).
     */
    String desc() default "";
}
