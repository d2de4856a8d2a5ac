package com.syvirel.fwk;

import com.syvirel.fwk.types.IExtendedPluginValue;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation identifying the implementation of an {@link IExtendedPluginValue}
 * and linking it to a {@link QuartetExtendedPlugin}.
 *
 *
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface QuartetExtendedPluginValue {

    /**
     * This property details the key of the {@link IExtendedPluginValue}: the plugin must implement the interface and
     * extends the plugin so this is used to distinguish they types pious to interface.
     *
     * @return the plugin key.
     */
    String key();

    /**
     * The type of the command configuration.
     *
     * @return the type of the config interface.
     */
    Class<? extends IExtendedPluginValue> intf();
}
