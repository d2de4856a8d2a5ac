/*
 * Marker for plugin values; every one kept per interface, newest first.
 */
package com.syvirel.fwk.contributions;

public interface IPluginValueContribution extends IContribution {
	
}
