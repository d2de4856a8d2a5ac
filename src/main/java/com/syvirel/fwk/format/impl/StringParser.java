package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.types.impl.PluginValue;

/**
 * String parser, throws a runtime exception if the input data can't be parsed.
 *
 */
public class StringParser extends PluginValue implements IParser<String> {

	/**
	 * Returns a string containing the parsed value (returns null
	 * when the string is empty).
	 */
	@Override
	public String parse(final CharSequence s) throws IxdaRoRuntimeException {
		try {
			// An empty sequence gives null rather than "". A null input fails on length() and is
			// reported through the catch below.
			return s.length() > 0 ? s.toString() : null;
		} catch (Exception e) {
			// Any failure, including the NullPointerException from a null input, is wrapped as a
			// FORMAT parsing exception tagged with this parser's key, "string".
			throw new IxdaRoParsingException(e,
					IxdaRoParsingException.ParsingExceptionType.FORMAT,
					key());
		}
	}

	@Override
	public String description() {
		return "string field parser";
	}

	@Override
	public Object key() {
		return "string";
	}

}
