package com.syvirel.fwk.format.impl;

import java.util.Locale;

/**
 * 
 * {@link IFormatter} implementation for Double.
 *
 */
public class DoubleFormatter extends NumberFormatter {

	/** serialUID */
	protected static final long serialVersionUID = 879561321654L;

	/** Constant for formatter type */
	public static final String TYPE = "DOUBLE";

	/**
	 * Constructor.
	 * @param locale The {@link Locale} used to format the numbers.
	 */
	public DoubleFormatter(final Locale locale) {
		// Keeps the number formatting of the parent; only the type name and toString differ.
		super(locale);
	}

	/**
	 * Constructor.
	 * @param locale The {@link Locale} used to format the numbers.
	 * @param formatString The {@link String} used to format the numbers.
	 */
	public DoubleFormatter(final Locale locale, final String formatString) {
		super(locale, formatString);
	}

	@Override
	public String toString() {
		return "Double Formatter";
	}

	@Override
	public String getType() {
		// Matches the key under which FormatterExtendedPlugin registers this formatter.
		return TYPE;
	}

}
