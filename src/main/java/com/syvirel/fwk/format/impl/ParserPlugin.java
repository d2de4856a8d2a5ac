/*
 * Builds the parser plugin by adding one instance of each scalar, date/time and vector parser when
 * it is constructed. Each parser is added with the key its key() method returns.
 */
package com.syvirel.fwk.format.impl;

import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.types.impl.VariablePlugin;

@SuppressWarnings("javadoc")
public class ParserPlugin extends VariablePlugin<IParser<?>> {

	public ParserPlugin() {
		add(new FastLocalDateParser());

		// Java 8 Local* types
		add(new LocalTimeParser());
		add(new LocalDateParser());
		add(new LocalDateTimeParser());
		add(new ZonedDateTimeParser());

		add(new DateParser());
		add(new DoubleParser());
		add(new FloatParser());
		add(new LongParser());
		add(new IntParser());
		
		// int parser also registered under the "integer" key
		add(new IntParser(){
			@Override
			public Object key() {
				return "integer";
			}
		});

		add(new StringParser());
		add(new ShortParser());
		add(new BooleanParser());

		add(new DoubleVectorParser());
		add(new FloatVectorParser());
		add(new IntegerVectorParser());

		add(new ObjectVectorParser());
		add(new IntVectorParser());

		// int vector parser registered under the "vector[integer]" key
		add(new LegacyIntegerVectorParser());
		add(new BooleanVectorParser());
		add(new LongVectorParser());
		add(new StringVectorParser());
	}
	
	/**
	 * Int vector parser registered under the legacy "vector[integer]" key.
	 */
	public static class LegacyIntegerVectorParser extends AVectorParser<int[]> {

		public LegacyIntegerVectorParser() {
			super("integer", VARIABLE_LENGTH, AVectorParser.getDefaultDelimiter());
		}

		@Override
		protected void fillVector(final int[] vector, final int vectorIndex, final CharSequence sequence) {
			// Unlike IntegerVectorParser, a bad element is not wrapped. The NumberFormatException
			// from parseInt, including the one thrown for an empty element, reaches the caller
			// directly.
			final int value = Integer.parseInt(sequence, 0, sequence.length(), 10);
			vector[vectorIndex] = value;
		}

		@Override
		protected int[] newVector(int vectorSize) {
			return new int[vectorSize];
		}

	}



}
