/*
 * Describes one contribution: an interface paired with the class implementing it, plus a read-only
 * description.
 */
package com.syvirel.fwk.contributions;

import com.syvirel.fwk.IClone;

import java.io.Serializable;

public interface IContribution extends IClone<IContribution>, Serializable {

	public Class<?> getInterface();
	
	public void setInterface(Class<?> intf);
	
	public Class<?> getImplementationClass();
	
	public void setImplementationClass(Class<?> clazz);
	
	public String getDescription();
}
