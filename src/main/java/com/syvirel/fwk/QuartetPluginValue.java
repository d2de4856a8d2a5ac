package com.syvirel.fwk;

import com.syvirel.fwk.types.IPluginValue;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation identifying the implementation of an {@link IPluginValue}.
 *
 * An {@link IPluginValue} must be linked to a {@link QuartetPlugin}, this is done thanks to {@link #intf()}
 * which define the type of the {@link QuartetPlugin}.
 *
 *
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface QuartetPluginValue {

	/**
	 * The type of the command configuration.
	 *
	 * @return the type of the configuration.
	 */
	Class<? extends IPluginValue> intf();

}
