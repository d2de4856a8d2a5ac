package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.util.MessageUtil;

/**
 * {@link com.syvirel.fwk.filtering.IMatchingCondition} comparing a value to a parameter
 * through the {@link Comparable} API (<,<=,>=,>).
 *
 */
public abstract class ComparisonMatchingCondition
	extends MatchingCondition {

	/** Serial VUID  */
	private static final long serialVersionUID = 3441356894679053272L;

	/** The comparable expected value */
	protected Comparable<Object> comparableMatchingParameter;

	/** Whether null values should be ignored */
	protected boolean ignoreNull;

	/**
	 * Empty constructor, mainly used for serialization.
	 */
	protected ComparisonMatchingCondition() {
		super();
		// Nulls are ignored by default: a null candidate evaluates to false instead of reaching
		// compareTo.
		ignoreNull = true;
	}

	/**
	 * Constructor.
	 * @param matchingParameter the expected value
	 */
	protected ComparisonMatchingCondition(Object matchingParameter) {
		super(matchingParameter);
		ignoreNull = true;
	}

	/**
	 * Constructor.
	 * @param matchingParameter the expected value
	 * @param ignoreNull whether null values should be ignored
	 */
	protected ComparisonMatchingCondition(Object matchingParameter, boolean ignoreNull) {
		super(matchingParameter);
		this.ignoreNull = ignoreNull;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setMatchingParameter(Object matchingParameter) {
		// null also fails this check, so a comparison condition always needs a non-null Comparable
		// parameter.
		if (!(matchingParameter instanceof Comparable)) {
			String msg = MessageUtil.formMessage("Cannot use comparison condition {0} with non comparable input object {1}.", getType(), matchingParameter);
			throw new IllegalArgumentException(msg);
		}
		this.matchingParameter = matchingParameter;
		// This is the same object as matchingParameter, already cast, so subclasses call compareTo
		// without casting on every evaluate.
		comparableMatchingParameter = (Comparable<Object>) matchingParameter;
	}
}
