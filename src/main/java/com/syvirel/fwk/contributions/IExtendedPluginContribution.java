/*
 * Marker for extended plugins; the provider files them apart from plugins.
 */
package com.syvirel.fwk.contributions;

public interface IExtendedPluginContribution extends IPluginContribution {
	
}
