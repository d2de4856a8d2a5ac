package com.syvirel.fwk;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation identifying a Quartet type, typically a implementation of a factory.
 *
 * A Quartet type is sent to the type registry and linked to it type interface.
 * To put a type into the registry, annotate its implementation with {@link QuartetType}
 * an specify the type interface of the implementation ({@link #intf()}).
 *
 *
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface QuartetType {

	/**
	 * Returns the description of what the type is dedicated to.
	 *
	 * @return the description for the type
	 */
	String description();

	/**
	 * The type of the config interface.
	 *
	 * @return the type of the config interface.
	 */
	Class<?> intf();
}
