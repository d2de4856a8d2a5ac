/*
 * Parses a delimited text vector into a boolean array. newVector allocates an array of the
 * requested size, and fillVector converts one text element with TypeFormat.parseBoolean and stores
 * it at its index.
 */
package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.syvirel.fwk.util.MessageUtil;

import javolution.text.TypeFormat;

/**
 * {@link AVectorParser} implementation for {@link Boolean boolean} vectors.
 *
 */
public class BooleanVectorParser extends AVectorParser<boolean[]> {

	public BooleanVectorParser(Integer length, final char delimiter) {
		// The type name passed up is "boolean", the lowercased simple name of the primitive class.
		super(Boolean.TYPE.getSimpleName().toLowerCase(), length, delimiter);
	}

	public BooleanVectorParser() {
		this(VARIABLE_LENGTH, getDefaultDelimiter());
	}

	@Override
	protected void fillVector(final boolean[] vector, final int index, final CharSequence sequence) {
		final boolean value;
		try {
			value = TypeFormat.parseBoolean(sequence);
		} catch (IllegalArgumentException e) {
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
		// The slot is assigned only after parsing succeeds, so a failing element leaves it
		// untouched.
		vector[index] = value;
	}

	@Override
	protected boolean[] newVector(int vectorSize) {
		return new boolean[vectorSize];
	}

}
