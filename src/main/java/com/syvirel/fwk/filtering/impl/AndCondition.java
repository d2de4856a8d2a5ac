package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;

import java.util.Collection;

/**
 * <code>AND</code> condition.
 * <p>
 * The condition is true if all sub-conditions are true.
 *
 */
public class AndCondition extends LogicalCondition {

	/** Serial VUID */
	private static final long serialVersionUID = 8899011504036213748L;

	/**
	 * Empty constructor, mainly used for serialization
	 */
	public AndCondition() {
		super();
	}

	/**
	 * Constructor.
	 * @param conds The composite conditions
	 */
	public AndCondition(ICondition[] conds) {
		super(conds);
	}

	/**
	 * Constructor.
	 * @param conds The collection of composite conditions
	 */
	public AndCondition(Collection<? extends ICondition> conds) {
		super(conds);
	}

	@Override
	public boolean evaluate(Object o) {
		// Evaluation stops at the first false sub-condition, so later ones are not evaluated and
		// cannot throw. An empty array gives true. The no-arg constructor leaves conditions null,
		// so setConditions must run before evaluate.
		for (int i = 0; i < conditions.length; ++i) {
			if (!conditions[i].evaluate(o)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String getType() {
		return ILogicalCondition.AND;
	}


}
