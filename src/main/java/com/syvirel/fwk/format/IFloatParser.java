package com.syvirel.fwk.format;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * {@link IParser} of {@link Float} values, that also parses into a primitive float.
 */
public interface IFloatParser extends IParser<Float> {

	/**
	 * Parses a sequence into a primitive.
	 *
	 * @param sequence the sequence to parse
	 * @return the parsed value
	 * @throws IxdaRoRuntimeException if the sequence cannot be parsed
	 */
	float parseFloat(CharSequence sequence) throws IxdaRoRuntimeException;

}
