package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.filtering.ConditionEvaluationException;
import com.syvirel.fwk.filtering.IMatchingCondition;

/**
 * {@link IMatchingCondition} implementation that evaluates to <code>true</code>
 * when the candidate value is greater than a given expected value.
 * 
 *
 */
public class GreaterCondition
extends ComparisonMatchingCondition {

	/** Serial VUID  */
	private static final long serialVersionUID = -593444357418348264L;

	/**
	 * Constructor.
	 * @param matchingParameter the expected value
	 */
	public GreaterCondition(Object matchingParameter) {
		super(matchingParameter);
	}

	/**
	 * Constructor.
	 * @param matchingParameter the expected value
	 * @param ignoreNull whether null values should be ignored
	 */
	public GreaterCondition(Object matchingParameter, boolean ignoreNull) {
		super(matchingParameter, ignoreNull);
	}

	@Override
	public boolean evaluate(Object input) {
		if(ignoreNull && null == input) {
			return false;
		}
		try {
			// The parameter is the receiver, so the sign is reversed: parameter 5 and input 7 give
			// 5.compareTo(7) < 0, which is true. A null input with ignoreNull false, or an
			// incompatible type, is wrapped below.
			return comparableMatchingParameter.compareTo(input) < 0;
		} catch (Exception e) {
			throw new ConditionEvaluationException(e, "Failed comparison of input {0} in condition {1}.", input, this);
		}
	}

	@Override
	public String getType() {
		return IMatchingCondition.GREATER;
	}

}
