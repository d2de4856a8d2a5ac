package com.selsaren.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Add this annotation to any method in a JMX bean to register it as a JMX operation.
 * <p>
 * Methods annotated with this annotation must:
 * <ul>
 *     <li>have a void return type</li>
 *     <li>have its parameters (if any) whitelisted by the {@link JmxParam} annotation</li>
 *     <li>defined in a bean annotated with {@link JmxBean}</li>
 * </ul>
 * <p>
 * The name of the operation follows the following rules:
 * <ul>
 *     <li>if the method has the form getXYZ, the name of the operation will be XYZ</li>
 *     <li>in any other case, the method name will be used directly</li>
 * </ul>
 * <p>
 * Javadoc can be added to a method annotated with this annotation creating a description for the
 * operation (will appear in the MBeans dashboard, for example).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface JmxOperation {

    // The empty string is the sentinel for name(); an operation can therefore never be registered
    // under an empty name.
    String USE_JAVA_METHOD_NAME = "";

    /**
     * Name of the named operation. Leave undefined to use the java method name.
     */
    String name() default USE_JAVA_METHOD_NAME;
    /**
     * What does the operation do? Create a valid javadoc for the method to add a more detailed
     * description of the operation.
     */
    String desc();

    // Descriptions of the operation parameters, one entry per parameter; parameters themselves
    // must also carry JmxParam to appear in the metadata.
    String[] params();
}
