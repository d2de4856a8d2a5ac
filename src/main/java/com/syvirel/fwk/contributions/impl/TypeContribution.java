package com.syvirel.fwk.contributions.impl;

import com.syvirel.fwk.contributions.ITypeContribution;

/**
 * An implementation of {@link ITypeContribution}.
 *
 */
public class TypeContribution extends Contribution implements ITypeContribution {

	/**  Serial VUID  */
	private static final long serialVersionUID = -1397399057409973057L;

	/**
	 * Constructor for serialization, must be used
	 * with care, as this is not a bean.
	 */
	public TypeContribution() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param intf Quartet type interface
	 * @param impl Implementation class type
	 * @param description Contribution description
	 */
	public TypeContribution(Class<?> intf, Class<?> impl, String description) {
		super(intf, impl, description);
	}

	/**
	 * The covariant return type lets callers get a TypeContribution without a cast.
	 */
	@Override
	public TypeContribution clone() {
		return (TypeContribution) super.clone();
	}

	/**
	 * The arrow shows the mapping from interface to implementation.
	 */
	@Override
	public String toString() {
		return "Type Contribution [" + intf + " -> " + impl + "]";
	}
}
