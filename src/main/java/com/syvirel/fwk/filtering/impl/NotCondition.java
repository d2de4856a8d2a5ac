package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;

/**
 * <code>NOT</code> condition.
 * <p>
 * The condition is true if its single sub-condition is false.
 *
 */
public class NotCondition extends LogicalCondition {

	/** Serial VUID */
	private static final long serialVersionUID = 4893316585096254310L;

	/**
	 * Empty constructor, mainly used for serialization
	 */
	public NotCondition() {
		super();
	}

	/**
	 * Constructor.
	 * @param condition The negated condition
	 */
	public NotCondition(ICondition condition) {
		// Wraps the single condition in a one-element array.
		super(new ICondition[] {condition});
	}

	/**
	 * Constructor.
	 * @param conds The composite conditions: only one, the negated condition
	 */
	public NotCondition(ICondition[] conds) {
		super(conds);
	}

	@Override
	public boolean evaluate(Object o) {
		// Only conditions[0] is evaluated. Any further sub-conditions have no effect on the
		// result.
		return !conditions[0].evaluate(o);
	}

	@Override
	public String getType() {
		return ILogicalCondition.NOT;
	}

}
