package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.filtering.IMatchingCondition;

import java.util.Objects;

/**
 * Matching condition stub: a condition on a candidate value with respect to a matching parameter.
 *
 */
public abstract class MatchingCondition
	extends ACondition
	implements IMatchingCondition {

	/** Serial VUID */
	private static final long serialVersionUID = -2316925764421556807L;

	/** The matching parameter */
	protected Object matchingParameter;

	/**
	 * Empty constructor, mainly used for serialization.
	 */
	protected MatchingCondition() {
		super();
	}

	/**
	 * Constructor.
	 * @param matchingParameter the matching parameter
	 */
	protected MatchingCondition(Object matchingParameter) {
		super();
		setMatchingParameter(matchingParameter);
	}

	/**
	 * @param matchingParameter the matching parameter to set
	 */
	public void setMatchingParameter(Object matchingParameter) {
		// The field is mutable and feeds hashCode. Changing it while the condition is a key in a
		// hash map or set breaks lookups.
		this.matchingParameter = matchingParameter;
	}

	@Override
	public Object getMatchingParameter() {
		return matchingParameter;
	}

	@Override
	public int hashCode() {
		// Matches equals: both use only the type and the parameter. A null parameter hashes to 0.
		return 31 * getType().hashCode() + Objects.hashCode(matchingParameter);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Any MatchingCondition can equal an instance of another subclass when the type and
		// parameter match.
		if (obj instanceof MatchingCondition other) {
			return getType().equals(other.getType()) && Objects.equals(matchingParameter, other.matchingParameter);
		}
		return false;
	}

	@Override
	public String toString() {
		return getType() + " " + matchingParameter;
	}
}
