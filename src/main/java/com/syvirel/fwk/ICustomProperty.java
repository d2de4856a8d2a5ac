package com.syvirel.fwk;

import com.syvirel.fwk.types.IExtendedPluginValue;

import java.io.Serializable;

/**
 * Marker Interface for custom property
 * 
 * @see IProperty
 * 
 *
 */
public interface ICustomProperty extends IProperty, IExtendedPluginValue, Serializable {

}
