package com.syvirel.fwk;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is supposed to be used on the default implementations for
 * various types that are registered to the Quartet plugin registry.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface IxdaRoDefaultType {

	/**
	 * @return The {@link Class} of the interface of the concerned type.
	 */
    Class<?> intf();
}
