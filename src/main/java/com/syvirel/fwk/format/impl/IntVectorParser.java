/*
 * Parses a delimited text vector into an int array. newVector allocates an array of the requested
 * size, and fillVector converts one element as a base-10 int and stores it at its index.
 */
package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.syvirel.fwk.util.MessageUtil;

/**
 * {@link AVectorParser} implementation for {@link Integer int} vectors.
 *
 */
public class IntVectorParser extends AVectorParser<int[]> {

	public IntVectorParser(Integer length, final char delimiter) {
		super(Integer.TYPE.getSimpleName().toLowerCase(), length, delimiter);
	}

	public IntVectorParser() {
		this(VARIABLE_LENGTH, getDefaultDelimiter());
	}

	@Override
	protected void fillVector(final int[] vector, final int index, final CharSequence sequence) {
		final int value;
		try {
			// Parsing the full range of the sequence avoids a String copy; "12" gives 12, while ""
			// or "1.5" is reported as a VECTOR_FORMAT error with its index and the inherited
			// prefix.
			value = Integer.parseInt(sequence, 0, sequence.length(), 10);
		} catch (NumberFormatException e) {
			throw new IxdaRoParsingException(
				MessageUtil.formMessage(
					"Parsing error: the parsing of sequence \"{0}\" failed for vector index {1}.",
					sequence,
					index
				),
				e,
				IxdaRoParsingException.ParsingExceptionType.VECTOR_FORMAT,
				prefix
			);
		}
		vector[index] = value;
	}

	@Override
	protected int[] newVector(int vectorSize) {
		return new int[vectorSize];
	}

}
