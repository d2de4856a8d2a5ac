package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.filtering.IMatchingCondition;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link IMatchingCondition} implementation that evaluates to {@code true}
 * when the candidate value is contained into the set of expected values.
 * 
 */
public class InCondition extends MatchingCondition {

    /** Serial VUID */
    private static final long serialVersionUID = -6859412878493185358L;

    /** The unique domain of inclusion */
    protected Set<Object> domain;

    /**
     * Constructor.
     * @param values the inclusion domain values
     */
    public InCondition(Object... values) {
        // The cast makes this call the single-Object constructor instead of recursing into this
        // varargs one.
        this((Object) values);
    }

    /**
     * Constructor.
     * @param value the inclusion domain value, array or collection of values
     */
    public InCondition(Object value) {
        setMatchingParameter(value);
    }

    @Override
    public void setMatchingParameter(Object matchingParameter) {
        // Arrays and collections are copied into a HashSet, dropping duplicates. Any other value,
        // null included, becomes an immutable one-element set.
        if(matchingParameter instanceof Object[]) {
            Object[] values = (Object[]) matchingParameter;
            this.domain = new HashSet<Object>(values.length);
            for(int i = 0; i < values.length; ++i) {
                domain.add(values[i]);
            }
        } else if (matchingParameter instanceof Collection) {
            this.domain = new HashSet<Object>((Collection<?>)matchingParameter);
        } else {
            this.domain = Collections.singleton(matchingParameter);
        }
        // The stored matching parameter is the built set, not the value passed in.
        super.setMatchingParameter(domain);
    }

    @Override
    public boolean evaluate(Object input) {
        // Membership uses equals and hashCode, so Integer 1 is not found in a set holding Long 1.
        return domain.contains(input);
    }

    @Override
    public String getType() {
        return IMatchingCondition.IN;
    }
}
