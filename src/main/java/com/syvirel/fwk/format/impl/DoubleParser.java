package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.format.IDoubleParser;
import com.syvirel.fwk.types.impl.PluginValue;

import javolution.text.TypeFormat;

/**
 * {@link IDoubleParser} implementation for {@link Double} object.
 *
 */
public class DoubleParser extends PluginValue implements IDoubleParser {
	
	/**
	 * The max number of digits a positive long can contain.
	 */
	private static final int MAX_NUMBER_DIGITS_OF_LONG = Long.toString(Long.MAX_VALUE).length();

	@Override
	public Double parse(CharSequence sequence) throws IxdaRoRuntimeException {
		try {
			// An empty sequence gives null, while parseDouble on the same input throws.
			return sequence.length() > 0 ? getParsedDouble(sequence) : null;
		} catch(IllegalArgumentException e) {
			throw new IxdaRoParsingException(
					e,
					IxdaRoParsingException.ParsingExceptionType.FORMAT,
					key()
				);
		}
	}

	@Override
	public double parseDouble(CharSequence sequence) throws NumberFormatException {
		try {
			return getParsedDouble(sequence);
		} catch(IllegalArgumentException e) {
			// The declared NumberFormatException is not what is thrown; failures come out as
			// IxdaRoParsingException.
			throw new IxdaRoParsingException(
					e,
					IxdaRoParsingException.ParsingExceptionType.FORMAT,
					key()
				);
		}
	}

	@Override
	public String description() {
		return "double field parser";
	}

	@Override
	public Object key() {
		return "double";
	}
	
	/**
	 * Parse a {@link CharSequence} into a double. 
	 * Use {@link TypeFormat#parseDouble(CharSequence)} for sequences shorter than the number of digits of
	 * {@link Long#MAX_VALUE} and {@link Double#parseDouble(String)} otherwise.
	 * 
	 * @param sequence the {@link CharSequence} to parse
	 * @return the parsed double
	 */
	public static double getParsedDouble(final CharSequence sequence) {
		// Example: Long.MAX_VALUE has 19 digits, so sequences of up to 18 characters use the
		// faster parser and longer ones, which may not fit in a long, use Double.parseDouble.
		return sequence.length() < MAX_NUMBER_DIGITS_OF_LONG 
				? TypeFormat.parseDouble(sequence) 
			    : Double.parseDouble(sequence.toString());
	}
	
	
}
