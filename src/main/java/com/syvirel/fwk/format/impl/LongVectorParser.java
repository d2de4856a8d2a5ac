package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.syvirel.fwk.util.MessageUtil;

/**
 * Long vector parser.
 * <p>
 * Parse corresponds to a long array <code>long[].class</code>.
 *
 */
public class LongVectorParser extends AVectorParser<long[]> {

	/**
	 * Constructor. Initializes the key as <code>vector[long,length,delimiter]</code>.
	 *
	 * @param length
	 *            vector size (number of elements)
	 * @param delimiter
	 *            delimiter character between vector elements
	 */
	public LongVectorParser(Integer length, Character delimiter) {
		super("long", length, delimiter);
	}

	/**
	 * Constructor. The default delimiter is used.
	 *
	 * @param length
	 *            vector size (number of elements)
	 */
	public LongVectorParser(Integer length) {
		this(length, AVectorParser.getDefaultDelimiter());
	}

	/**
	 * Constructor. The default delimiter and variable length vectors are used.
	 */
	public LongVectorParser() {
		this(VARIABLE_LENGTH, AVectorParser.getDefaultDelimiter());
	}

	/**
	 * Constructor. Initializes the key as <code>vector[long,variable,delimiter]</code>. The variable length vectors
	 * are used.
	 * 
	 * @param delimiter
	 * 		delimiter character between vector elements
	 */
	public LongVectorParser(char delimiter) {
		this(VARIABLE_LENGTH, delimiter);
	}

	@Override
	protected void fillVector(long[] vector, int index, final CharSequence sequence) {
		long value;
		try {
			// Radix-10 parse of the whole sequence without a String copy; values outside the long
			// range fail.
			value = Long.parseLong(sequence, 0, sequence.length(), 10);
		} catch (NumberFormatException e) {
			throw new IxdaRoParsingException(
					MessageUtil.formMessage("Parsing error: the parsing of sequence \"{0}\" failed for vector index {1}.",
							sequence,
							index),
					e,
					IxdaRoParsingException.ParsingExceptionType.VECTOR_FORMAT,
					prefix);
		}
		// Only reached when the parse succeeded.
		vector[index] = value;

	}

	@Override
	protected long[] newVector(int vectorSize) {
		return new long[vectorSize];
	}


}
