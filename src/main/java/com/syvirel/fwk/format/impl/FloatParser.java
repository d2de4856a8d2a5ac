/*
 * Parses text into floats with TypeFormat.parseFloat. parse gives a boxed result and parseFloat a
 * primitive one, and both rethrow a NumberFormatException as an IxdaRoParsingException of type
 * FORMAT tagged with the key "float".
 */
package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.format.IFloatParser;
import com.syvirel.fwk.types.impl.PluginValue;

import javolution.text.TypeFormat;

/**
 * {@link IFloatParser} implementation for {@link Float} object.
 *
 */
public class FloatParser extends PluginValue implements IFloatParser {

	@Override
	public Float parse(CharSequence sequence) throws IxdaRoRuntimeException {
		try {
			// An empty sequence yields null instead of an error, so callers of parse must handle a
			// null Float.
			return sequence.length() > 0 ? TypeFormat.parseFloat(sequence) : null;
		} catch(NumberFormatException e) {
			throw new IxdaRoParsingException(e, IxdaRoParsingException.ParsingExceptionType.FORMAT, key());
		}
	}

	/**
	 * Unlike parse, this makes no empty check, so an empty sequence is handed to TypeFormat like
	 * any other input.
	 */
	@Override
	public float parseFloat(CharSequence sequence) throws NumberFormatException {
		try {
			// The declared NumberFormatException is not what is thrown; failures come out as
			// IxdaRoParsingException.
			return TypeFormat.parseFloat(sequence);
		} catch(NumberFormatException e) {
			throw new IxdaRoParsingException(e, IxdaRoParsingException.ParsingExceptionType.FORMAT, key());
		}
	}

	@Override
	public String description() {
		return "float field parser";
	}

	@Override
	public Object key() {
		return "float";
	}

}
