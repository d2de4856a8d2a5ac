package com.syvirel.fwk.format.impl;

import java.time.ZonedDateTime;

/**
 * <p>
 * A ZonedDateTime parser. See {@link #DEFAULT_PATTERN} for default accepted pattern.
 * </p>
 */
public class ZonedDateTimeParser extends ATemporalParser<ZonedDateTime> {

    /** Default pattern. */
    public static final String DEFAULT_PATTERN = "yyyy-MM-dd['T'][[ ]HH:mm[:ss][.SSS]][XXX]['['VV']']";


    /**
     * Default pattern constructor.
     */
    public ZonedDateTimeParser() {
        // The default pattern requires the yyyy-MM-dd part; the sections in brackets are optional.
        this(DEFAULT_PATTERN);
    }

    /**
     * Constructor using a specific pattern
     *
     * @param pattern the pattern to use
     */
    public ZonedDateTimeParser(String pattern) {
        super(pattern, ZonedDateTime.class);
    }

    @Override
    public ZonedDateTime doParse(CharSequence s) {
        // Parsing uses the DateTimeUtils.lenientZDTFrom query instead of ZonedDateTime::from to
        // build the result from what was parsed.
        return formatter.parse(s, DateTimeUtils::lenientZDTFrom);
    }
}
