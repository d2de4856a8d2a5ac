package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.filtering.ConditionEvaluationException;
import com.syvirel.fwk.filtering.IMatchingCondition;

/**
 * {@link IMatchingCondition} implementation that evaluates to {@code true}
 * when the candidate value is lower or equal to a given expected value.
 * 
 *
 */
public class LowerEqualCondition extends ComparisonMatchingCondition {
	
	/** Serial VUID */
	private static final long serialVersionUID = 2018648626120335145L;

	/**
	 * Constructor.
	 * @param matchingParameter the expected value
	 */
	public LowerEqualCondition(Object matchingParameter) {
		super(matchingParameter);
	}
	
	/**
	 * Constructor.
	 * @param matchingParameter the expected value
	 * @param ignoreNull whether null values should be ignored
	 */
	public LowerEqualCondition(Object matchingParameter, boolean ignoreNull) {
		super(matchingParameter, ignoreNull);
	}
	
	@Override
	public boolean evaluate(Object input) {
		if(ignoreNull && null == input) {
			return false;
		}
		try {
			// Parameter 5 accepts inputs of 5 and below, since 5.compareTo(5) is 0. Any exception
			// from compareTo, such as a type mismatch, becomes a ConditionEvaluationException
			// naming this condition.
			return comparableMatchingParameter.compareTo(input) >= 0;
		} catch (Exception e) {
			throw new ConditionEvaluationException(e, "Failed comparison of input {0} in condition {1}.", input, this);
		}
	}

	@Override
	public String getType() {
		return IMatchingCondition.LOWEREQUAL;
	}
}
