package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.format.IVariableParser;
import com.syvirel.fwk.types.impl.PluginValue;
import com.syvirel.fwk.util.MessageUtil;

import java.lang.reflect.InvocationTargetException;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Base class of the parsers of java.time values with a {@link DateTimeFormatter} pattern.
 * <p>
 * The key of a parser is the simple name of the parsed type followed by its pattern in brackets, e.g.
 * <code>LocalDate[yyyy-MM-dd]</code>; the key with empty brackets gives the parser of the default pattern.
 *
 * @param <T> the parsed type
 */
public abstract class ATemporalParser<T> extends PluginValue implements IVariableParser<T> {

	/** The pattern of the parsed values */
	protected final String pattern;

	/** The parsed type */
	protected final Class<T> type;

	/** The formatter built from the pattern */
	protected final DateTimeFormatter formatter;

	/**
	 * Constructor.
	 *
	 * @param pattern the pattern of the parsed values
	 * @param type the parsed type
	 */
	protected ATemporalParser(final String pattern, final Class<T> type) {
		this.pattern = pattern;
		this.type = type;
		// Built once per parser with the default locale; an invalid pattern makes ofPattern throw
		// IllegalArgumentException here, not at parse time.
		this.formatter = DateTimeFormatter.ofPattern(pattern);
	}

	/**
	 * Parses a non empty sequence.
	 *
	 * @param sequence the sequence
	 * @return the parsed value
	 */
	public abstract T doParse(CharSequence sequence);

	@Override
	public T parse(final CharSequence sequence) throws IxdaRoRuntimeException {
		// An empty sequence yields null
		if (sequence.length() == 0) {
			return null;
		}
		// Only DateTimeParseException becomes a date-format parsing exception carrying this
		// parser's key; other runtime exceptions from doParse pass through unchanged.
		try {
			return doParse(sequence);
		} catch (DateTimeParseException e) {
			throw new IxdaRoParsingException(
					MessageUtil.formMessage("Parsing of char sequence {0} failed. Pattern was {1}.", sequence, pattern),
					e,
					IxdaRoParsingException.ParsingExceptionType.DATE_FORMAT,
					key());
		}
	}

	@Override
	public Object key() {
		return type.getSimpleName() + "[" + pattern + "]";
	}

	@Override
	public String description() {
		return "Parser of " + type.getName() + " values";
	}

	@Override
	public IVariableParser<T> parseKey(final String key) {
		final String prefix = type.getSimpleName() + "[";
		// The type prefix is matched ignoring case, so "localdate[yyyy]" selects a LocalDate
		// parser, while the pattern keeps its case.
		if (key == null || !key.endsWith("]") || !key.regionMatches(true, 0, prefix, 0, prefix.length())) {
			return null;
		}
		// Strips the prefix and the closing bracket: "LocalDate[dd/MM]" gives "dd/MM", and
		// "LocalDate[]" gives "".
		final String keyPattern = key.substring(prefix.length(), key.length() - 1);
		try {
			// An empty pattern calls the no-argument constructor, any other the String one; a
			// subclass without that constructor makes this return null.
			return keyPattern.isEmpty()
					? getClass().getConstructor().newInstance()
					: getClass().getConstructor(String.class).newInstance(keyPattern);
		} catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
			return null;
		} catch (InvocationTargetException e) {
			// A constructor that throws, e.g. on an invalid pattern, is reported with its own
			// cause.
			throw new IxdaRoRuntimeException(
					"Failing to instantiate " + getClass().getSimpleName() + " from parser key " + key,
					e.getCause());
		}
	}

}
