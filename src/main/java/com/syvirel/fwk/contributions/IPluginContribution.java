/*
 * Marker for plugins; one kept per interface, the latest replacing earlier.
 */
package com.syvirel.fwk.contributions;

public interface IPluginContribution extends IContribution {
	
}
