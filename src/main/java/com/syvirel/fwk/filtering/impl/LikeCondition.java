package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.filtering.IMatchingCondition;

import java.util.regex.Pattern;

/**
 * {@link IMatchingCondition} implementation that evaluates to {@code true}
 * when the candidate value matches a regular expression.
 * 
 */
public class LikeCondition extends MatchingCondition {

    /** Serial VUID  */
    private static final long serialVersionUID = 56L;

    /** The compiled regular expression of the matching parameter */
    protected Pattern pattern;

    /**
     * Constructor.
     * @param matchingParameter the expected value
     */
    public LikeCondition(Object matchingParameter) {
        setMatchingParameter(matchingParameter);
    }

    @Override
    public void setMatchingParameter(Object matchingParameter) {
        final String matchingAsStr = String.valueOf(matchingParameter);
        // The pattern is compiled before the parameter is stored, so an invalid regex throws and
        // leaves the old parameter in place. A null parameter becomes the pattern "null".
        pattern = Pattern.compile(matchingAsStr);
        super.setMatchingParameter(matchingParameter);
    }

    @Override
    public boolean evaluate(Object input) {
        // find matches anywhere, so pattern ab accepts xaby. A null input is tested as the text
        // "null".
        return pattern.matcher(String.valueOf(input)).find();
    }

    @Override
    public String getType() {
        return IMatchingCondition.LIKE;
    }
}
