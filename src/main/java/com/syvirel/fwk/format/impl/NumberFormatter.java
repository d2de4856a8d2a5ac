package com.syvirel.fwk.format.impl;

import com.selsaren.logging.MessagesComposer;
import com.syvirel.fwk.util.MessageUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Formatter for numeric values, using a pattern of up to four sections (positive, negative, zero and null values).
 * </p>
 * 
 */

public class NumberFormatter extends APatternFormatter {
	private static final long serialVersionUID = 12879561321654L;

	/** Type name */
	public static final String TYPE = "NUMBER";

	/** Logger */
	protected static final Logger logger = MessagesComposer.getLogger(NumberFormatter.class);

	/** The actual format object : made efficient by specializing on the section number from the mask */
	protected transient ThreadLocalNumberFormat numberFormat;

	/** The measure name, used in error messages */
	protected String measureName;

	/**
	 * Constructor
	 * 
	 * @param locale the locale
	 */
	public NumberFormatter(Locale locale) {
		this(locale, null);
	}

	/**
	 * Constructor
	 * 
	 * @param locale the locale
	 * @param pattern Format pattern
	 */
	public NumberFormatter(Locale locale, String pattern) {
		super(locale, pattern);

		// Each thread gets its own NumberFormat, because the section formats share a mutable
		// buffer and DecimalFormat, which is not thread-safe.
		numberFormat = new ThreadLocalNumberFormat(locale, pattern);
	}

	/**
	 * Creates a Number formatter without any parsing capabilities.
	 * 
	 * @param locale the locale of the value to format
	 * @param pattern the pattern to use for the formatting of the values
	 * @param measureName the name of the measure(s) formatter by this instance
	 */
	public NumberFormatter(Locale locale, String pattern, String measureName) {
		super(locale, pattern);
		this.measureName = measureName;

		numberFormat = new ThreadLocalNumberFormat(locale, pattern);
	}

	@Override
	public String format(final Object value) {
		if (value == null) {
			// Null is handled by formatNull here and never reaches section 3 of the NumberFormat.
			return formatNull();
		} else if (value instanceof String) {
			// Strings are passed through unchanged instead of being formatted as numbers.
			return value.toString();
		}

		try {
			return numberFormat.get().formatValue(value);
		} catch (RuntimeException e) { // NOSONAR
			logger.log(
					Level.FINEST,
					MessageUtil.formMessage("Error formatting {0} with {1} on measure {2}", value, this, measureName),
					e);

			return String.valueOf(value);
		}
	}

	@Override
	public String toString() {
		return "Number Formatter";
	}

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * Number format per thread to use thread safe operations
	 * 
	 *
	 */
	protected static final class ThreadLocalNumberFormat extends ThreadLocal<NumberFormat> {
		private final String pattern;

		private final Locale locale;

		public ThreadLocalNumberFormat(Locale locale, String pattern) {
			this.locale = locale;
			this.pattern = pattern;
		}

		@Override
		public NumberFormat initialValue() {
			if (pattern == null) {
				return new NumberFormat(locale);
			}
			return new NumberFormat(pattern, locale);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The field is transient, so it is rebuilt after deserialization from the serialized
		// locale and pattern; the default field reading is not called here.
		numberFormat = new ThreadLocalNumberFormat(locale, pattern);
	}

}
