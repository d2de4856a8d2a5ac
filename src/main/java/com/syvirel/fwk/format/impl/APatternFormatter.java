package com.syvirel.fwk.format.impl;

import com.syvirel.fwk.format.IFormatter;

import java.util.Locale;

/**
 * Base class of the {@link IFormatter formatters} defined by a locale and a pattern.
 */
public abstract class APatternFormatter implements IFormatter {

	private static final long serialVersionUID = 5720183375846257701L;

	/** The locale of the formatted values */
	protected final Locale locale;

	/** The format pattern, <code>null</code> for the locale's default format */
	protected final String pattern;

	/**
	 * Constructor.
	 *
	 * @param locale the locale
	 * @param pattern the format pattern
	 */
	protected APatternFormatter(final Locale locale, final String pattern) {
		// A null locale is kept as given; subclasses decide what it means.
		this.locale = locale;
		// Stored unchanged; DateFormatter replaces a null pattern with its default before calling
		// this.
		this.pattern = pattern;
	}

	/**
	 * @return the locale of the formatted values
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * @return the format pattern
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * @return the text of a <code>null</code> value: empty
	 */
	protected String formatNull() {
		// Subclasses return this for a null value; override it to render null as some other text.
		return "";
	}

}
