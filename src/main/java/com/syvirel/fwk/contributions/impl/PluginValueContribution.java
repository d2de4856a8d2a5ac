package com.syvirel.fwk.contributions.impl;

import com.syvirel.fwk.contributions.IPluginValueContribution;

/**
 * An implementation of <code>IPluginValueContribution</code>. 
 *
 */
public class PluginValueContribution extends Contribution implements IPluginValueContribution {

	/** serialVersionUID */
	private static final long serialVersionUID = 5236873521143108547L;

	/**
	 * Constructor for serialization, must be used
	 * with care, as this is not a bean.
	 */
	public PluginValueContribution() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param intf Contribution interface type
	 * @param impl Implementation class type
	 */
	public PluginValueContribution(Class<?> intf, Class<?> impl) {
		// Every plugin value contribution gets the same fixed description, so the description
		// cannot tell two of them apart.
		super(intf, impl, "Plugin value contribution");
	}

	/**
	 * The covariant return type lets callers get this class back without a cast.
	 */
	@Override
	public PluginValueContribution clone() {
		return (PluginValueContribution) super.clone();
	}

	@Override
	public String toString() {
		return "PV Contrib [" + intf + ", " + impl + "]";
	}
}
