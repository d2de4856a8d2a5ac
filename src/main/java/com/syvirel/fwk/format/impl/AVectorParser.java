package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.format.IVariableParser;
import com.syvirel.fwk.types.impl.PluginValue;
import com.syvirel.fwk.util.MessageUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class of the vector parsers: a sequence of elements separated by a delimiter is parsed into an array.
 * <p>
 * The key of a parser is <code>vector[prefix,length,delimiter]</code>, where the length is left out for
 * variable length vectors and the delimiter is left out when it is the default one, e.g. <code>vector[double]</code>
 * or <code>vector[int,,|]</code>.
 *
 * @param <T> the type of the parsed arrays
 */
public abstract class AVectorParser<T> extends PluginValue implements IVariableParser<T> {

	/** The length of variable length vectors */
	public static final Integer VARIABLE_LENGTH = null;

	/** The parser of the elements of the object vectors when none is given */
	protected static final IParser<?> DEFAULT_PARSER = new StringParser();

	/** The default delimiter of the elements */
	private static final char DEFAULT_DELIMITER = ';';

	/** The pattern of the vector parser keys */
	private static final Pattern KEY_PATTERN = Pattern.compile("vector\\[([^,\\]]+)(?:,([0-9]*)(?:,(.))?)?\\]", Pattern.CASE_INSENSITIVE);

	/** The name of the element type */
	protected final String prefix;

	/** The length of the vectors, {@link #VARIABLE_LENGTH} for any length */
	protected final Integer vectorSize;

	/** The delimiter of the elements */
	protected final char delimiter;

	/**
	 * Constructor.
	 *
	 * @param prefix the name of the element type
	 * @param length the length of the vectors, {@link #VARIABLE_LENGTH} for any length
	 * @param delimiter the delimiter of the elements, <code>null</code> for the default one
	 */
	protected AVectorParser(final String prefix, final Integer length, final Character delimiter) {
		this.prefix = prefix;
		this.vectorSize = length;
		// A null delimiter means ';'.
		this.delimiter = delimiter == null ? DEFAULT_DELIMITER : delimiter;
	}

	/**
	 * @return the default delimiter of the vector elements
	 */
	public static char getDefaultDelimiter() {
		return DEFAULT_DELIMITER;
	}

	/**
	 * Parses an element into the vector.
	 *
	 * @param vector the vector
	 * @param index the index of the element
	 * @param sequence the element
	 */
	protected abstract void fillVector(T vector, int index, CharSequence sequence);

	/**
	 * @param vectorSize a length
	 * @return a new vector of that length
	 */
	protected abstract T newVector(int vectorSize);

	/**
	 * Builds the key of a parser of this type.
	 *
	 * @param length the length of the vectors
	 * @param delimiter the delimiter of the elements
	 * @return the key
	 */
	protected String buildKey(final Integer length, final Character delimiter) {
		final StringBuilder key = new StringBuilder("vector[").append(prefix);
		final boolean defaultDelimiter = delimiter == null || delimiter == DEFAULT_DELIMITER;
		// Examples with prefix "int": no length and ';' give "vector[int]", length 3 and '|' give
		// "vector[int,3,|]", no length and '|' give "vector[int,,|]".
		if (length != null || !defaultDelimiter) {
			key.append(',');
			if (length != null) {
				key.append(length);
			}
			if (!defaultDelimiter) {
				key.append(',').append(delimiter);
			}
		}
		return key.append(']').toString();
	}

	@Override
	public T parse(final CharSequence sequence) throws IxdaRoRuntimeException {
		// An empty sequence yields null
		if (sequence.length() == 0) {
			return null;
		}
		// Elements are delimiters plus one, so "a;b;;c" has 4 elements and "a;" has 2, the last
		// one empty.
		int count = 1;
		for (int i = 0; i < sequence.length(); ++i) {
			if (sequence.charAt(i) == delimiter) {
				++count;
			}
		}
		// Checked before the vector is allocated, so a wrong count never reaches fillVector.
		if (vectorSize != null && count != vectorSize) {
			throw new IxdaRoParsingException(
					MessageUtil.formMessage("Parsing error: {0} elements found in \"{1}\", {2} expected.", count, sequence, vectorSize),
					IxdaRoParsingException.ParsingExceptionType.VECTOR_SIZE,
					prefix);
		}
		final T vector = newVector(count);
		// One SubSequence is moved along for every element, so anything fillVector keeps from it
		// must be copied, or it sees later bounds.
		final SubSequence element = new SubSequence(sequence);
		int index = 0;
		// The loop runs up to length inclusive so the element after the last delimiter is filled;
		// from = i + 1 skips the delimiter itself.
		for (int i = 0; i <= sequence.length(); ++i) {
			if (i == sequence.length() || sequence.charAt(i) == delimiter) {
				element.to = i;
				fillVector(vector, index++, element);
				element.from = i + 1;
			}
		}
		return vector;
	}

	@Override
	public Object key() {
		return buildKey(vectorSize, delimiter);
	}

	@Override
	public String description() {
		return prefix + " vector field parser";
	}

	@Override
	public IVariableParser<T> parseKey(final String description) {
		if (description == null) {
			return null;
		}
		final Matcher match = KEY_PATTERN.matcher(description);
		// The element type name is matched ignoring case.
		if (!match.matches() || !prefix.equalsIgnoreCase(match.group(1))) {
			return null;
		}
		// An absent or empty length means variable length; the regex allows only digits, but a
		// value beyond int range makes Integer.valueOf throw NumberFormatException.
		final Integer length = match.group(2) == null || match.group(2).isEmpty() ? VARIABLE_LENGTH : Integer.valueOf(match.group(2));
		// Group 3 is exactly one character; without it the default delimiter is used.
		final char keyDelimiter = match.group(3) == null ? DEFAULT_DELIMITER : match.group(3).charAt(0);
		try {
			try {
				// Subclasses may take the delimiter as char or Character, so the char constructor
				// is tried first and the Character one next.
				return getClass().getConstructor(Integer.class, char.class).newInstance(length, keyDelimiter);
			} catch (NoSuchMethodException e) {
				return getClass().getConstructor(Integer.class, Character.class).newInstance(length, keyDelimiter);
			}
		} catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
			// This parser cannot be built with other parameters
			return null;
		} catch (InvocationTargetException e) {
			throw new IxdaRoRuntimeException(
					"Failing to instantiate " + getClass().getSimpleName() + " from parser key " + description,
					e.getCause());
		}
	}

}
