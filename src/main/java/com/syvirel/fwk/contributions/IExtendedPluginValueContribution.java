/*
 * Value contribution for an extended plugin, carrying a string key besides.
 */
package com.syvirel.fwk.contributions;

public interface IExtendedPluginValueContribution extends IContribution {

	public String getKey() ;
	
	public void setKey(String key) ;
	
}
