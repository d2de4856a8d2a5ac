package com.syvirel.fwk;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Source-only marker for the default implementations of plugins.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface IxdaRoDefaultPlugin {
    /**
     * Retention is SOURCE, so this value is not available through reflection at runtime.
     */
    Class<?> intf();
}
