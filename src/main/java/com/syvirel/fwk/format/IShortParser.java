package com.syvirel.fwk.format;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * {@link IParser} of {@link Short} values, that also parses into a primitive short.
 */
public interface IShortParser extends IParser<Short> {

	/**
	 * Parses a sequence into a primitive.
	 *
	 * @param sequence the sequence to parse
	 * @return the parsed value
	 * @throws IxdaRoRuntimeException if the sequence cannot be parsed
	 */
	short parseShort(CharSequence sequence) throws IxdaRoRuntimeException;

}
