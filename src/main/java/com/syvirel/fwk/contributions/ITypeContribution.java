/*
 * Marker for types; one kept per interface, the latest replacing earlier.
 */
package com.syvirel.fwk.contributions;

public interface ITypeContribution extends IContribution {
	
}
