package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.format.IVariableParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Object array parser.
 * <p>
 * Parse corresponds to an Object array <code>Object[].class</code>.
 *
 */
public class ObjectVectorParser extends AVectorParser<Object[]> {

	/** vector element type */
	protected final IParser<?> type;

	/**
	 * Build the parser key for both the length of the Vector and delimiter of element.
	 * 
	 * @param type
	 *            the type of Vector (registered in {@link IParser} plugin)
	 * @param length
	 *            the length of the Vector
	 * @param delimiter
	 *            the character delimiting elements of the Vector
	 * @return
	 * 		the key of the Object vector.
	 */
	protected String buildKey(IParser<?> type, Integer length, Character delimiter) {
		if (type == null) {
			return buildKey(length, delimiter);
		} else {
			if (length == null) {
				// Null and ';' both leave the delimiter out of the key, e.g. "vector[double,3]".
				if (delimiter == null || delimiter.equals(';')) {
					return "vector[" + type.key().toString() + "]";
				} else {
					// An empty length slot keeps the delimiter in third position, e.g.
					// "vector[double,,|]".
					return "vector[" + type.key().toString() + ",," + delimiter.toString() + "]";
				}
			} else {
				if (delimiter == null || delimiter.equals(';')) {
					return "vector[" + type.key().toString() + "," + length.toString() + "]";
				} else {
					return "vector[" + type.key().toString() + "," + length.toString() + "," + delimiter.toString()
							+ "]";
				}
			}
		}

	}

	/**
	 * Constructor for parsing arrays of any size with given separator
	 * 
	 * @param type type of the array
	 * @param length size of the array
	 * @param delimiter separator
	 */
	public ObjectVectorParser(IParser<?> type, Integer length, char delimiter) {
		// The "vector" prefix only matters when type is null; key() builds from the type.
		super("vector", length, delimiter);
		this.type = type;
	}

	/**
	 * Constructor for parsing arrays of any size and ; separator
	 */
	public ObjectVectorParser() {
		this(DEFAULT_PARSER, VARIABLE_LENGTH, ';');
	}

	@Override
	protected void fillVector(Object[] vector, int index, final CharSequence sequence) {
		Object value;
		try {
			// Any exception from the element parser, not only parsing ones, becomes a
			// VECTOR_FORMAT error.
			value = type.parse(sequence);
		} catch (Exception e) {
			throw new IxdaRoParsingException(
					"Failure while parsing " + sequence + " to " + prefix,
					e,
					IxdaRoParsingException.ParsingExceptionType.VECTOR_FORMAT,
					prefix);
		}
		vector[index] = value;
	}

	@Override
	public String description() {
		return "vector field parser";
	}

	@Override
	public Object key() {
		return buildKey(type, vectorSize, delimiter);
	}

	public IVariableParser<Object[]> newInstance(IParser<?> type, Integer length, char separator) {
		return new ObjectVectorParser(type, length, separator);
	}

	@Override
	public IVariableParser<Object[]> parseKey(String description) {
		if (description == null) {
			return null;
		} else {
			String type = null;
			String vectorLength = null;
			String delimiter = null;

			// Only a whole-string, case-insensitive "vector[...]" matches; anything else returns
			// null.
			Pattern p = Pattern.compile("vector\\[(.*)?\\]", Pattern.CASE_INSENSITIVE);
			Matcher match = p.matcher(description);
			if (match.matches()) {
				String inside = match.group(1);
				// A type key that itself contains brackets is cut at the last ']', and the rest
				// holds ",length,delimiter".
				if (inside.contains("]")) {
					type = inside.substring(0, inside.lastIndexOf("]") + 1);
					// The text after the last ']' starts with a comma, so split puts an empty
					// first entry at index 0, and length and delimiter sit at 1 and 2.
					String[] lengthAndDelimiter = (inside.substring(inside.lastIndexOf("]") + 1, inside.length()))
							.split(",");
					switch (lengthAndDelimiter.length) {
					case 1:
						break;
					case 2:
						vectorLength = lengthAndDelimiter[1];
						break;
					case 3:
						vectorLength = lengthAndDelimiter[1];
						delimiter = lengthAndDelimiter[2];
						break;
					default:
						throw new IxdaRoRuntimeException("Too many arguments");
					}
				} else {
					// With no nested brackets the fields are type, length and delimiter in that
					// order; a fourth field fails.
					String[] array = inside.split(",");
					switch (array.length) {
					case 1:
						type = array[0];
						break;
					case 2:
						type = array[0];
						vectorLength = array[1];
						break;
					case 3:
						type = array[0];
						vectorLength = array[1];
						delimiter = array[2];
						break;
					default:
						throw new IxdaRoRuntimeException("Too many arguments");
					}
				}

				IParser<?> parserType;
				if (type == null || type.isEmpty()) {
					// An empty or missing type falls back to the "string" parser.
					parserType = (IParser<?>) Registry.getPluginValue(IParser.class, "string");
				} else {
					parserType = (IParser<?>) Registry.getPluginValue(IParser.class, type);
				}
				// A non-numeric length throws NumberFormatException; only the first char of the
				// delimiter is used and ';' is the default.
				return newInstance(parserType,
						(vectorLength == null || vectorLength.isEmpty())
								? null : Integer.parseInt(vectorLength),
						delimiter == null ? ';' : delimiter.charAt(0));
			}
		}
		return null;
	}

	@Override
	protected Object[] newVector(int vectorSize) {
		return new Object[vectorSize];
	}



}
