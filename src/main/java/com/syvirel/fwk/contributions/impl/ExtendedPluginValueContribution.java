package com.syvirel.fwk.contributions.impl;

import com.syvirel.fwk.contributions.IExtendedPluginValueContribution;

/**
 * An implementation of <code>IExtendedPluginValueContribution</code>. 
 *
 */
public class ExtendedPluginValueContribution extends Contribution implements IExtendedPluginValueContribution {

	/** serialVersionUID */
	private static final long serialVersionUID = -6375810622415203488L;
	
	/**
	 * Extended plugin key value contributed.
	 */
	protected String key;

	/**
	 * Constructor for serialization, must be used
	 * with care, as this is not a bean.
	 */
	public ExtendedPluginValueContribution() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param intf Contribution interface type
	 * @param impl Implementation class type
	 * @param description Contribution description
	 * @param key Extended plugin key value contributed
	 */
	public ExtendedPluginValueContribution(Class<?> intf, Class<?> impl, String description, String key) {
		// The key is kept apart from the description and is the only state this class adds to
		// Contribution.
		super(intf, impl, description);
		this.key = key;
	}

	/**
	 * The covariant return type lets callers get this class back without a cast.
	 */
	@Override
	public ExtendedPluginValueContribution clone() {
		return (ExtendedPluginValueContribution) super.clone();
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public void setKey(String k) {
		this.key = k;
	}

	/**
	 * Shows the key and the implementation only; unlike the other contribution classes, the
	 * interface is not printed.
	 */
	@Override
	public String toString() {
		return "EPV Contribution [key=" + key + ", " + impl + "]";
	}
}
