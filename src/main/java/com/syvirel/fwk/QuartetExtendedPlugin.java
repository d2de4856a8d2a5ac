package com.syvirel.fwk;

import com.syvirel.fwk.types.IExtendedPluginValue;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation identifying the configuration interface of an {@link IExtendedPlugin}.
 *
 * An {@link IExtendedPlugin} define a set of extended plugins values whose
 * values are factories.
 *
 * To declare a new extended plugin, create a sub interface of {@link IExtendedPluginValue}
 * and annotate it with {@link QuartetExtendedPlugin}.
 *
 *
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface QuartetExtendedPlugin {

	/**
	 * Returns the description of what the plugin does.
	 * 
	 * @return The description of what the plugin does.
	 */
	String description();

	/**
	 * Return the interface of the plugin, this interface must extend {@link IExtendedPluginValue}
	 */
	Class<? extends IExtendedPluginValue> intf();
}
