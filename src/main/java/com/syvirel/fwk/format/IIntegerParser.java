package com.syvirel.fwk.format;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * {@link IParser} of {@link Integer} values, that also parses into a primitive int.
 */
public interface IIntegerParser extends IParser<Integer> {

	/**
	 * Parses a sequence into a primitive.
	 *
	 * @param sequence the sequence to parse
	 * @return the parsed value
	 * @throws IxdaRoRuntimeException if the sequence cannot be parsed
	 */
	int parseInt(CharSequence sequence) throws IxdaRoRuntimeException;

}
