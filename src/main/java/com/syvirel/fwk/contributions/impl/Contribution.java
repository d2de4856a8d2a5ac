/*
 * Base class holding the interface, implementation class and description shared by every
 * contribution kind. Subclasses fix the kind. Only interface and implementation have setters.
 * Cloning copies the field references, so a clone shares the same Class and String objects.
 */
package com.syvirel.fwk.contributions.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.contributions.IContribution;

public abstract class Contribution implements IContribution {

	private static final long serialVersionUID = 628638902482193152L;

	protected Class<?> intf;

	protected Class<?> impl;
	
	protected String description;
	
	/**
	 * Leaves all three fields null; the description can then only be set by a subclass.
	 */
	protected Contribution() {}
	
	protected Contribution(Class<?> intf, Class<?> impl, String description) {
		this.intf = intf;
		this.impl = impl;
		this.description = description;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Contribution clone() {
		try {
			Contribution clone = (Contribution) super.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			// The checked exception is rethrown unchecked, so callers of clone need no try block.
			throw new IxdaRoRuntimeException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<?> getImplementationClass() {
		return impl;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<?> getInterface() {
		return intf;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setImplementationClass(Class<?> impl) {
		this.impl = impl;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setInterface(Class<?> intf) {
		this.intf = intf;
	}

	@Override
	public String getDescription() {
		return description;
	}
	
}
