package com.ixdaro.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Completes {@link Deprecated} on a deprecated element of the API with the version in which it will be
 * removed and the reason of the deprecation.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD, ElementType.PACKAGE})
public @interface DeprecatedApi {

	/**
	 * The version in which the deprecated element will be removed.
	 */
	String forRemoval();

	/**
	 * Why the element is deprecated, and what to use instead.
	 */
	String rationale() default "";
}
