package com.syvirel.fwk.format.impl;

import java.util.Locale;

/**
 * 
 * {@link IFormatter} implementation for Int.
 *
 */
public class IntFormatter extends NumberFormatter {

	/** serialUID */
	private static final long serialVersionUID = 65421332846231L;

	/** Constant for formatter type */
	public static final String TYPE = "INT";

	/**
	 * Constructor.
	 * @param locale The {@link Locale} used to format the numbers.
	 */
	public IntFormatter(final Locale locale) {
		// Keeps the number formatting of the parent; only the type name and toString differ.
		super(locale);
	}

	/**
	 * Constructor.
	 * @param locale The {@link Locale} used to format the numbers.
	 * @param formatString The {@link String} used to format the numbers.
	 */
	public IntFormatter(final Locale locale, final String formatString) {
		super(locale, formatString);
	}

	@Override
	public String toString() {
		return "Int Formatter";
	}

	@Override
	public String getType() {
		// Matches the key under which FormatterExtendedPlugin registers this formatter.
		return TYPE;
	}

}
