package com.selsaren.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Add this annotation to any parameter of a JMX operation (see
 * {@link JmxOperation}) to whitelist and describe it.
 * <p>
 * In particular, Any parameter of a JMX operation not annotated with this annotation will be
 * considered as disabled and won't appear in the JMX operation metadata.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface JmxParam {

    /**
     * What does the parameter do? Add a javadoc to the method with the corresponding
     * {@code @param} to add a more detailed description of the parameter (for example, listing its
     * possible values).
     */
    String desc();

}
