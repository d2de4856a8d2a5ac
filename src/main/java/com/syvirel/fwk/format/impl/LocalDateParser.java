package com.syvirel.fwk.format.impl;

import java.time.LocalDate;

/**
 * {@link IParser} parser of {@link LocalDate}
 *
 */
public class LocalDateParser extends ATemporalParser<LocalDate> {

	/** The default date pattern */
	public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

	/**
	 * Constructor
	 * with default pattern {@link #DEFAULT_PATTERN}.
	 */
	public LocalDateParser() {
		this(DEFAULT_PATTERN);
	}

	/**
	 * Constructor
	 * 
	 * @param localDatePattern
	 *            the date pattern
	 */
	public LocalDateParser(String localDatePattern) {
		super(localDatePattern, LocalDate.class);
	}

	@Override
	public LocalDate doParse(final CharSequence sequence) {
		// Strict parse: the whole sequence must match the pattern, otherwise java.time throws
		// DateTimeParseException.
		return LocalDate.parse(sequence, formatter);
	}
}
