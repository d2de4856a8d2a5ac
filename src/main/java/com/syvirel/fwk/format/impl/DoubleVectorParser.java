/*
 * Parses a delimited text vector into a double array. newVector allocates an array of the
 * requested size, and fillVector parses one element with DoubleParser.getParsedDouble and stores
 * it at its index.
 */
package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.syvirel.fwk.util.MessageUtil;

/**
 * {@link AVectorParser} implementation for {@link Double double} vectors.
 *
 */
public class DoubleVectorParser extends AVectorParser<double[]> {

	public DoubleVectorParser(Integer length, final char delimiter) {
		super(Double.TYPE.getSimpleName().toLowerCase(), length, delimiter);
	}

	public DoubleVectorParser() {
		this(VARIABLE_LENGTH, getDefaultDelimiter());
	}

	@Override
	protected void fillVector(final double[] vector, final int index, final CharSequence sequence) {
		final double value;
		try {
			// Sequences shorter than 19 characters, the digit count of Long.MAX_VALUE, go through
			// TypeFormat and longer ones through Double.parseDouble; for example "2.5" takes the
			// first path.
			value = DoubleParser.getParsedDouble(sequence);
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
	protected double[] newVector(int vectorSize) {
		return new double[vectorSize];
	}

}
