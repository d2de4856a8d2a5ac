package com.syvirel.fwk.format.impl;

import java.time.LocalTime;

/**
 * {@link IParser} parser of {@link LocalTime}
 *
 */
public class LocalTimeParser extends ATemporalParser<LocalTime> {

	/** The default time pattern */
	public static final String DEFAULT_PATTERN = "HH:mm[:ss][.SSS]";

	/**
	 * Constructor
	 * with default pattern {@link #DEFAULT_PATTERN}.
	 */
	public LocalTimeParser() {
		this(DEFAULT_PATTERN);
	}

	/**
	 * Constructor
	 * 
	 * @param pattern the time pattern
	 */
	public LocalTimeParser(String pattern) {
		super(pattern, LocalTime.class);
	}

	@Override
	public LocalTime doParse(final CharSequence sequence) {
		// Seconds and millis are optional in the default pattern, so "09:30" and "09:30:15.250"
		// both parse.
		return LocalTime.parse(sequence, formatter);
	}
}
