package com.syvirel.fwk;

import com.syvirel.fwk.types.IPluginValue;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation identifying the configuration interface of an {@link IPlugin}.
 *
 * An {@link IPlugin} define a set of extended plugins values whose values are not factories.
 *
 * To declare a new plugin, create a sub interface of {@link IPluginValue} and
 * annotate it with {@link QuartetPlugin}.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface QuartetPlugin {

	/**
	 * Returns the description of what the plugin does.
	 *
	 * @return the description
	 */
	String description();

	/**
	 * The type of the plugin, this interface must extend {@link IPluginValue}.
	 *
	 * @return The type of the plugin
	 */
	Class<? extends IPluginValue> intf();
}
