package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.filtering.IMatchingCondition;

import java.util.Objects;

/**
 * {@link IMatchingCondition} implementation that evaluates to <code>true</code>
 * when the candidate value is equal to a given expected value.
 * 
 *
 */
public class EqualCondition extends MatchingCondition {

    /** Serial VUID */
    private static final long serialVersionUID = -146942399835315546L;

    /**
     * Empty constructor, mainly used for serialization.
     */
    public EqualCondition() {
        super();
    }

    /**
     * Constructor.
     * @param matchingParameter the expected value
     */
    public EqualCondition(Object matchingParameter) {
        super(matchingParameter);
    }

    @Override
    public boolean evaluate(Object input) {
        // Two nulls match. equals is type-sensitive, so Integer 1 does not match Long 1.
        return Objects.equals(input, matchingParameter);
    }

    @Override
    public String getType() {
        return IMatchingCondition.EQUAL;
    }
}
