/*
 * Parses a delimited text vector into a float array. newVector allocates an array of the requested
 * size, and fillVector converts one element with TypeFormat.parseFloat and stores it at its index.
 */
package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.syvirel.fwk.util.MessageUtil;

import javolution.text.TypeFormat;

/**
 * {@link AVectorParser} implementation for {@link Float float} vectors.
 *
 */
public class FloatVectorParser  extends AVectorParser<float[]> {

	public FloatVectorParser(Integer length, final char delimiter) {
		super(Float.TYPE.getSimpleName().toLowerCase(), length, delimiter);
	}

	/**
	 * The shorter constructors fill an omitted length with VARIABLE_LENGTH and an omitted
	 * delimiter with getDefaultDelimiter(), and all of them end in the two-argument constructor.
	 */
	public FloatVectorParser(Integer length) {
		this(length, getDefaultDelimiter());
	}

	public FloatVectorParser() {
		this(VARIABLE_LENGTH, getDefaultDelimiter());
	}

	public FloatVectorParser(final char delimiter) {
		this(VARIABLE_LENGTH, delimiter);
	}

	@Override
	protected void fillVector(final float[] vector, final int index, final CharSequence sequence) {
		final float value;
		try {
			value = TypeFormat.parseFloat(sequence);
		} catch (NumberFormatException e) {
			// The failure carries the offending sequence and its index, for example "abc" at index
			// 2, together with the inherited prefix.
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
	protected float[] newVector(int vectorSize) {
		return new float[vectorSize];
	}

}
