package com.syvirel.fwk.format;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * {@link IParser} of {@link Double} values, that also parses into a primitive double.
 */
public interface IDoubleParser extends IParser<Double> {

	/**
	 * Parses a sequence into a primitive.
	 *
	 * @param sequence the sequence to parse
	 * @return the parsed value
	 * @throws IxdaRoRuntimeException if the sequence cannot be parsed
	 */
	double parseDouble(CharSequence sequence) throws IxdaRoRuntimeException;

}
