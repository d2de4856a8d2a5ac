package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.filtering.ConditionEvaluationException;
import com.syvirel.fwk.filtering.IMatchingCondition;

/**
 * {@link IMatchingCondition} implementation that evaluates to true
 * when the candidate value is greater or equal to a target value.
 * 
 *
 */
public class GreaterEqualCondition
extends ComparisonMatchingCondition {

	/** Serial VUID */
	private static final long serialVersionUID = -648207048153996064L;

	/**
	 * Constructor.
	 * @param matchingParameter the expected value
	 */
	public GreaterEqualCondition(Object matchingParameter) {
		super(matchingParameter);
	}

	/**
	 * Constructor.
	 * @param matchingParameter the expected value
	 * @param ignoreNull whether null values should be ignored
	 */
	public GreaterEqualCondition(Object matchingParameter, boolean ignoreNull) {
		super(matchingParameter, ignoreNull);
	}

	@Override
	public boolean evaluate(Object input) throws ConditionEvaluationException {
		if(ignoreNull && null == input) {
			return false;
		}
		try {
			// Parameter 5 and input 5 give compareTo 0, which is true; input 4 gives a positive
			// result, which is false. Integer 5 against Long 5 throws ClassCastException, which is
			// wrapped below.
			return comparableMatchingParameter.compareTo(input) <= 0;
		} catch (Exception e) {
			throw new ConditionEvaluationException(e, "Failed comparison of input {0} in condition {1}.", input, this);
		}
	}

	@Override
	public String getType() {
		return IMatchingCondition.GREATEREQUAL;
	}
}
