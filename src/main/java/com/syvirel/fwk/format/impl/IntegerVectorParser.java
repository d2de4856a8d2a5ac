package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.syvirel.fwk.util.MessageUtil;

/**
 * Integer vector parser.
 * <p>
 * Parse corresponds to an int array <code>int[].class</code>.
 *
 */
public class IntegerVectorParser extends AVectorParser<int[]> {

	/**
	 * Constructor. Initializes the key as <code>vector[int,length,delimiter]</code>.
	 *
	 * @param length
	 *            vector size (number of elements)
	 * @param delimiter
	 *            delimiter character between vector elements
	 */
	public IntegerVectorParser(Integer length, Character delimiter) {
		super("int", length, delimiter);
	}

	/**
	 * Constructor. The default delimiter is used.
	 *
	 * @param length
	 *            vector size (number of elements)
	 */
	public IntegerVectorParser(Integer length) {
		this(length, AVectorParser.getDefaultDelimiter());
	}

	/**
	 * Constructor. The default delimiter and variable length vectors are used.
	 */
	public IntegerVectorParser() {
		this(VARIABLE_LENGTH, AVectorParser.getDefaultDelimiter());
	}

	/**
	 * Constructor. Initializes the key as <code>vector[int,variable,delimiter]</code>. The variable length vectors
	 * are used.
	 * 
	 * @param delimiter
	 * 		delimiter character between vector elements
	 */
	public IntegerVectorParser(char delimiter) {
		this(VARIABLE_LENGTH, delimiter);
	}

	@Override
	protected void fillVector(int[] vector, int index, final CharSequence sequence) {
		int value;
		try {
			// Parses the given range in radix 10 straight from the CharSequence, with no String
			// copy; a leading sign is accepted and values beyond the int range fail.
			value = Integer.parseInt(sequence, 0, sequence.length(), 10);
		} catch (NumberFormatException e) {
			// An element that does not parse is reported with its text and vector index, tagged
			// VECTOR_FORMAT and keyed by this parser's prefix.
			throw new IxdaRoParsingException(
					MessageUtil.formMessage("Parsing error: the parsing of sequence \"{0}\" failed for vector index {1}.",
							sequence,
							index),
					e,
					IxdaRoParsingException.ParsingExceptionType.VECTOR_FORMAT,
					prefix);
		}
		// Only written after a successful parse, so a failing element leaves that slot of the
		// vector untouched.
		vector[index] = value;

	}

	@Override
	protected int[] newVector(int vectorSize) {
		return new int[vectorSize];
	}

}
