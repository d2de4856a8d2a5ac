package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.format.IVariableParser;
import com.syvirel.fwk.types.impl.PluginValue;
import com.syvirel.fwk.util.MessageUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * {@link IVariableParser} implementation for {@link java.util.Date Date} object.
 *
 */
public class DateParser extends PluginValue implements IVariableParser<Date> {

	/**
	 * Used by the no-argument constructor and by parseKey for the key "DATE[]".
	 */
	public static final String DEFAULT_PATTERN = "yyyyMMdd";

	/** The date's format as a string. */
	protected String datePattern;

	/** The per-thread non lenient {@link SimpleDateFormat} used to parse dates. */

	protected final ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {

		// Each thread gets its own formatter built from datePattern, because SimpleDateFormat
		// keeps mutable state and must not be shared across threads.
		@Override
		public DateFormat initialValue() {
			final SimpleDateFormat format = new SimpleDateFormat(datePattern);
			// Non lenient, so out-of-range fields such as month 13 fail instead of rolling over
			// into the next year.
			format.setLenient(false);
			return format;
		}

	};

	/**
	 * Constructor with default date format.
	 */
	public DateParser() {
		this(DEFAULT_PATTERN);
	}

	/**
	 * Constructor.
	 *
	 * @param datePattern the pattern used for date parsing
	 */
	public DateParser(final String datePattern) {
		this.datePattern = datePattern;
	}

	protected String buildKey(final String datePattern) {
		// A null pattern gives "DATE[]", the same key that parseKey maps back to the default
		// pattern.
		return datePattern == null ? "DATE[]" : "DATE[" + datePattern + "]";
	}

	@Override
	public Date parse(CharSequence sequence) throws IxdaRoRuntimeException {
		// An empty sequence and the literal text "null" both stand for a missing date and give
		// null rather than an exception.
		if (sequence.length() == 0 || sequence.toString().equals("null")) {
			return null;
		} else {
			try {
				// Parsing stops once the pattern is satisfied, so trailing characters after a
				// valid date are not rejected.
				Date javaDate = dateFormat.get().parse(sequence.toString());
				return javaDate;
			} catch (ParseException e) {
				throw new IxdaRoParsingException(
					MessageUtil.formMessage(
						"Date parsing of char sequence {0} failed. Date pattern was {1}.",
						sequence,
						datePattern
					),
					e,
					IxdaRoParsingException.ParsingExceptionType.DATE_FORMAT,
					key()
				);
			} catch (RuntimeException e) {
				// Any other failure is wrapped with the original exception as its cause
				throw new IxdaRoParsingException(
					MessageUtil.formMessage(
						"Date parsing of char sequence {0} failed. Date pattern was {1}.",
						sequence,
						datePattern
					),
					e,
					IxdaRoParsingException.ParsingExceptionType.UNDEFINED
				);
			}
		}
	}

	@Override
	public String description() {
		return "Parser of java.util.Date dates";
	}

	@Override
	public Object key() {
		return buildKey(datePattern);
	}

	@Override
	public IVariableParser<Date> parseKey(String description) {
		if (description == null) {
			return null;
		} else if (description.matches("[dD][aA][tT][eE]\\[.+\\]")) {
			// Custom pattern (not empty)
			String datePattern = description.substring(1 + description.indexOf("["), description.indexOf("]"));
			// Make sure we have something new
			if (datePattern.length() > 0) {
				return new DateParser(datePattern);
			}
		}
		// Reached both for "DATE[]" and when no earlier branch returned; matching is
		// case-insensitive, e.g. "date[]" also gives the default parser.
		if (description.matches("[dD][aA][tT][eE]\\[\\]")) {
			// Default pattern
			return new DateParser();
		}
		// Any key that does not start with DATE in brackets is not handled by this parser.
		return null;
	}

}
