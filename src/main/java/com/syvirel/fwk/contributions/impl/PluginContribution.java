package com.syvirel.fwk.contributions.impl;

import com.syvirel.fwk.contributions.IPluginContribution;

/**
 * An implementation of <code>IPluginContribution</code>.
 *
 */
public class PluginContribution extends Contribution implements IPluginContribution {

	/** serialVersionUID */
	private static final long serialVersionUID = -7593430264218976990L;

	/**
	 * Constructor for serialization, must be used
	 * with care, as this is not a bean.
	 */
	public PluginContribution() {
		super();
	}

	/**
	 * Constructor
	 *
	 * @param intf Contribution interface type
	 * @param impl Implementation class type
	 * @param description Contribution description
	 */
	public PluginContribution(Class<?> intf, Class<?> impl, String description) {
		super(intf, impl, description);
	}

	/**
	 * The covariant override lets callers get a PluginContribution without casting.
	 * ExtendedPluginContribution narrows it again.
	 */
	@Override
	public PluginContribution clone() {
		return (PluginContribution) super.clone();
	}

	@Override
	public String toString() {
		return "Plugin Contribution [" + intf + ", " + impl + "]";
	}
}
