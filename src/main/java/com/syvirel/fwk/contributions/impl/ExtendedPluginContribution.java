package com.syvirel.fwk.contributions.impl;

import com.syvirel.fwk.contributions.IExtendedPluginContribution;

/**
 * An implementation of <code>IExtendedPluginContribution</code>.
 *
 */
public class ExtendedPluginContribution extends PluginContribution implements IExtendedPluginContribution {

	/** serialVersionUID */
	private static final long serialVersionUID = -759826755990L;

	/**
	 * The name that will be exposed to the outside world
	 */
	protected String pluginName;

	/**
	 * Constructor for serialization, must be used
	 * with care, as this is not a bean.
	 */
	public ExtendedPluginContribution() {
		super();
	}

	/**
	 * Constructor
	 *
	 * @param intf Contribution interface type
	 * @param impl Implementation class type
	 * @param description Contribution description
	 */
	public ExtendedPluginContribution(Class<?> intf, Class<?> impl, String description) {
		super(intf, impl, description);
	}

	/**
	 * The covariant return type lets callers get an ExtendedPluginContribution without a cast. The
	 * copying itself is done by the superclass.
	 */
	@Override
	public ExtendedPluginContribution clone() {
		return (ExtendedPluginContribution) super.clone();
	}

	/**
	 * Only interface and implementation are printed; the description is left out.
	 */
	@Override
	public String toString() {
		return "Ext. Plugin Contribution [" + intf + ", " + impl + "]";
	}
}
