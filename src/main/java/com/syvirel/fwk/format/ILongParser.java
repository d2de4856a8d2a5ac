package com.syvirel.fwk.format;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * {@link IParser} of {@link Long} values, that also parses into a primitive long.
 */
public interface ILongParser extends IParser<Long> {

	/**
	 * Parses a sequence into a primitive.
	 *
	 * @param sequence the sequence to parse
	 * @return the parsed value
	 * @throws IxdaRoRuntimeException if the sequence cannot be parsed
	 */
	long parseLong(CharSequence sequence) throws IxdaRoRuntimeException;

}
