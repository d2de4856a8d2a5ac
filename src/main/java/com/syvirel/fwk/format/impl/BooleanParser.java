/*
 * Parses text into Boolean values with javolution's TypeFormat, giving null for empty text and
 * turning any IllegalArgumentException raised while parsing into a parsing exception tagged with
 * this parser's key.
 */
package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.types.impl.PluginValue;
import javolution.text.TypeFormat;

/**
 * {@link IParser} implementation for {@link Boolean} values.
 *
 */
public class BooleanParser extends PluginValue implements IParser<Boolean> {

	@Override
	public Boolean parse(final CharSequence sequence) throws IxdaRoRuntimeException {
		try {
			// An empty sequence yields null
			return sequence.length() > 0 ? Boolean.valueOf(TypeFormat.parseBoolean(sequence)) : null;
		} catch (IllegalArgumentException e) {
			// The original exception is kept as the cause, and the failure is marked FORMAT with
			// the key "boolean", so the caller can tell which parser rejected the text.
			throw new IxdaRoParsingException(e, IxdaRoParsingException.ParsingExceptionType.FORMAT, key());
		}
	}

	@Override
	public String description() {
		return "boolean field parser";
	}

	@Override
	public Object key() {
		return "boolean";
	}

}
