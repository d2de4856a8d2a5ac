package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;

import java.util.Collection;

/**
 * <code>OR</code> condition.
 * <p>
 * The condition is true if at least one sub-condition is true.
 *
 */
public class OrCondition extends LogicalCondition {

	/** Serial VUID */
	private static final long serialVersionUID = -3215768254690120937L;

	/**
	 * Empty constructor, mainly used for serialization
	 */
	public OrCondition() {
		super();
	}

	/**
	 * Constructor.
	 * @param conds The composite conditions
	 */
	public OrCondition(ICondition[] conds) {
		super(conds);
	}

	/**
	 * Constructor.
	 * @param conds The collection of composite conditions
	 */
	public OrCondition(Collection<? extends ICondition> conds) {
		super(conds);
	}

	@Override
	public boolean evaluate(Object o) {
		// Stops at the first true sub-condition, so later ones are not evaluated. With no
		// sub-conditions the result is false.
		for (int i = 0; i < conditions.length; ++i) {
			if (conditions[i].evaluate(o)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getType() {
		return ILogicalCondition.OR;
	}

}
