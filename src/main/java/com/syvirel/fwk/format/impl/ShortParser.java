/*
 * Parses text into a short through javolution's TypeFormat, either boxed with empty input mapped
 * to null or as a primitive. Parse failures become FORMAT parsing exceptions tagged with the key
 * "short".
 */
package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.format.IShortParser;
import com.syvirel.fwk.types.impl.PluginValue;

import javolution.text.TypeFormat;

/**
 * Short parser.
 * <p>
 * Parse corresponds to a {@link Short}.
 * 
 */
public class ShortParser extends PluginValue implements IShortParser {

	@Override
	public Short parse(final CharSequence sequence) throws IxdaRoRuntimeException {
		try {
			// Catching IllegalArgumentException also catches NumberFormatException, which is its
			// subclass, so malformed input such as "1a" is rewrapped as a FORMAT error.
			return sequence.length() > 0
					? Short.valueOf(TypeFormat.parseShort(sequence))
					: null;
		} catch (java.lang.IllegalArgumentException e) {
			throw new IxdaRoParsingException(e, IxdaRoParsingException.ParsingExceptionType.FORMAT, this.key());
		}
	}

	@Override
	public short parseShort(final CharSequence sequence) throws IxdaRoRuntimeException {
		try {
			// There is no empty check because the primitive result has no null form, so an empty
			// sequence goes straight to TypeFormat.
			return TypeFormat.parseShort(sequence);
		} catch (java.lang.IllegalArgumentException e) {
			throw new IxdaRoParsingException(e, IxdaRoParsingException.ParsingExceptionType.FORMAT, this.key());
		}
	}

	@Override
	public String description() {
		return "short field parser";
	}

	@Override
	public Object key() {
		return "short";
	}

}
