/*
 * Stores the sub-condition array shared by logical conditions and bases equality, hashing and text
 * on that array plus the subclass's getType key. Subclasses supply evaluate and getType, and the
 * array is kept as given, without a copy.
 */
package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;

import java.util.Arrays;
import java.util.Collection;

/**
 * Logical condition stub.
 *
 */
public abstract class LogicalCondition
	extends ACondition
	implements ILogicalCondition {

	/** Serial VUID */
	private static final long serialVersionUID = -5646540103568929355L;

	/** The sub-conditions */
	protected ICondition[] conditions;

	/**
	 * Empty constructor, mainly used for serialization.
	 */
	protected LogicalCondition() {
		super();
	}

	/**
	 * Constructor.
	 * @param conds the sub-conditions
	 */
	protected LogicalCondition(ICondition[] conds) {
		super();
		setConditions(conds);
	}

	/**
	 * Constructor.
	 * @param conds the sub-conditions
	 */
	protected LogicalCondition(Collection<? extends ICondition> conds) {
		// The collection is copied into a new array in iteration order, and a null collection
		// throws here.
		this(conds.toArray(new ICondition[conds.size()]));
	}

	/**
	 * @param conditions the conditions to set
	 */
	public void setConditions(ICondition[] conditions) {
		this.conditions = conditions;
	}

	@Override
	public ICondition[] getConditions() {
		return conditions;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(conditions);
		result = prime * result + getType().hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Equal only when type keys match and the arrays match element by element in order, so
		// AND[a,b] and AND[b,a] are not equal.
		if (obj instanceof LogicalCondition other) {
			if (!getType().equals(other.getType())) {
				return false;
			}
			if (!Arrays.equals(conditions, other.conditions))
				return false;
			return true;
        } else {
			return false;
		}
	}

	@Override
	public String toString() {
		return getType() + " - " + Arrays.toString(conditions);
	}
}
