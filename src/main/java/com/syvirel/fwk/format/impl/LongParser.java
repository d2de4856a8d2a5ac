/*
 * Parses decimal text into a long in two forms. The boxed form maps empty input to null, and the
 * primitive form cannot. Both wrap any NumberFormatException in a FORMAT parsing exception tagged
 * with this parser's key "long".
 */
package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.format.ILongParser;
import com.syvirel.fwk.types.impl.PluginValue;

/**
 * Long parser.
 * <p>
 * Parse corresponds to a {@link Long}.
 *
 */
public class LongParser extends PluginValue implements ILongParser {
	
	@Override
	public Long parse(final CharSequence sequence) throws IxdaRoRuntimeException {
		try {
			// Only a zero-length sequence gives null. Text such as "12x" or "9223372036854775808",
			// which is one past Long.MAX_VALUE, throws NumberFormatException and is rewrapped
			// below.
			return sequence.length() > 0
					? Long.valueOf(Long.parseLong(sequence, 0, sequence.length(), 10))
					: null;
		} catch (NumberFormatException e) {
			throw new IxdaRoParsingException(e, IxdaRoParsingException.ParsingExceptionType.FORMAT, this.key());
		}
	}

	@Override
	public long parseLong(final CharSequence sequence) throws IxdaRoRuntimeException {
		try {
			// There is no empty check here because a primitive has no null form, so "" fails
			// inside parseLong and becomes a FORMAT error.
			return Long.parseLong(sequence, 0, sequence.length(), 10);
		} catch (NumberFormatException e) {
			throw new IxdaRoParsingException(e, IxdaRoParsingException.ParsingExceptionType.FORMAT, this.key());
		}
	}

	@Override
	public String description() {
		return "long field parser";
	}

	@Override
	public Object key() {
		return "long";
	}
	
}
