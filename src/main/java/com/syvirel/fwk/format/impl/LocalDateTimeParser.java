package com.syvirel.fwk.format.impl;

import java.time.LocalDateTime;

/**
 * {@link IParser} parser of {@link LocalDateTime}
 *
 */
public class LocalDateTimeParser extends ATemporalParser<LocalDateTime> {

	/** The default date time pattern */
	public static final String DEFAULT_PATTERN = "yyyy-MM-dd[[ ]['T']HH:mm[:ss][.SSS]]";

	/**
	 * Constructor
	 * with default pattern {@link #DEFAULT_PATTERN}.
	 */
	public LocalDateTimeParser() {
		this(DEFAULT_PATTERN);
	}

	/**
	 * Constructor
	 * 
	 * @param pattern the date pattern
	 */
	public LocalDateTimeParser(String pattern) {
		super(pattern, LocalDateTime.class);
	}

	@Override
	public LocalDateTime doParse(final CharSequence sequence) {
		// The default pattern makes the time part optional, so parseBest first tries a full
		// date-time and then a date alone, each through the lenient DateTimeUtils converters; the
		// cast holds because both return LocalDateTime.
		return (LocalDateTime) formatter.parseBest(sequence,
				DateTimeUtils::timeLenientLDTFrom,
				DateTimeUtils::dateLenientLDTFrom);
	}
}
