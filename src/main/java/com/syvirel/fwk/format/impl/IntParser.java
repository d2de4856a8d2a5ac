/*
 * Parses base-10 integers directly from a CharSequence. parse returns a boxed Integer and parseInt
 * a primitive int, and any NumberFormatException becomes an IxdaRoParsingException of type FORMAT
 * keyed "int".
 */
package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.format.IIntegerParser;
import com.syvirel.fwk.types.impl.PluginValue;

/**
 * {@link IIntegerParser} implementation for {@link Integer} object.
 *
 */
public class IntParser extends PluginValue implements IIntegerParser {

	@Override
	public Integer parse(CharSequence sequence) throws IxdaRoRuntimeException {
		try {
			// Parsing the whole range with radix 10 avoids building a String; "-42" gives -42,
			// while "4.2" or a value past Integer.MAX_VALUE fails.
			return sequence.length() > 0 ? Integer.parseInt(sequence, 0, sequence.length(), 10) : null;
		} catch(NumberFormatException e) {
			throw new IxdaRoParsingException(e, IxdaRoParsingException.ParsingExceptionType.FORMAT, key());
		}
	}

	@Override
	public int parseInt(CharSequence sequence) throws IxdaRoRuntimeException {
		try {
			// There is no empty check here, so an empty sequence throws instead of returning null
			// as parse does.
			return Integer.parseInt(sequence, 0, sequence.length(), 10);
		} catch(NumberFormatException e) {
			throw new IxdaRoParsingException(e, IxdaRoParsingException.ParsingExceptionType.FORMAT, key());
		}
	}

	@Override
	public String description() {
		return "integer field parser";
	}

	@Override
	public Object key() {
		return "int";
	}

}
