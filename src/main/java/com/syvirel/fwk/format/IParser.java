package com.syvirel.fwk.format;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.types.IPluginValue;

/**
 * Parses a character sequence into a value, registered in the parser plugin under its key.
 *
 * @param <T> the type of the parsed values
 */
public interface IParser<T> extends IPluginValue {

	/**
	 * Parses a sequence.
	 *
	 * @param sequence the sequence to parse
	 * @return the parsed value
	 * @throws IxdaRoRuntimeException if the sequence cannot be parsed
	 */
	T parse(CharSequence sequence) throws IxdaRoRuntimeException;

}
