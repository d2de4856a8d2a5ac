/*
 * Parses text with the parsers of a parser plugin and through the registry, and formats values
 * with a number formatter and a date formatter. Keys carry parameters in brackets, such as a date
 * pattern or the element type, size and separator of a vector. Failures are told apart by the type
 * of the parsing exception.
 */
package com.syvirel.fwk.format.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.fwk.IxdaRoParsingException.ParsingExceptionType;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.types.IPlugin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Values parsed by the parsers of the parser plugin and formatted by the formatters. */
public class ParsersAndFormattersTest {

	/**
	 * One plugin instance is shared by the tests.
	 */
	private static final ParserPlugin PARSERS = new ParserPlugin();

	@Test
	public void testParse() {
		assertEquals(12, PARSERS.valueOf("int").parse("12"));
		// Empty text parses to null instead of failing.
		assertNull(PARSERS.valueOf("int").parse(""));
		assertEquals(Boolean.TRUE, PARSERS.valueOf("boolean").parse("true"));
		assertEquals(LocalDate.of(2020, 12, 31), PARSERS.valueOf("LocalDate[dd.MM.yyyy]").parse("31.12.2020"));
		// Empty brackets select a default pattern, which here accepts a date and time separated by
		// a space.
		assertEquals(LocalDateTime.of(2020, 1, 2, 10, 15), PARSERS.valueOf("LocalDateTime[]").parse("2020-01-02 10:15"));
		assertEquals(ZonedDateTime.of(2020, 1, 2, 10, 15, 0, 0, ZoneOffset.UTC), PARSERS.valueOf("ZonedDateTime[]").parse("2020-01-02 10:15Z"));
		// The empty second parameter leaves the size open, and the third sets the separator to a
		// vertical bar.
		assertArrayEquals(new int[] {1, 2, 3}, (int[]) PARSERS.valueOf("vector[int,,|]").parse("1|2|3"));
		// Elements parsed by another parser, found through the registry
		assertArrayEquals(new Object[] {LocalDate.of(2020, 1, 2), null},
				new ObjectVectorParser().parseKey("vector[LocalDate[yyyy-MM-dd],2]").parse("2020-01-02;"));
	}

	@Test
	public void testObjectVectorFromRegistry() {
		final IPlugin<IParser<?>> parsers = Registry.getPlugin(IParser.class);
		assertArrayEquals(new Object[] {LocalTime.of(6, 15), LocalTime.of(18, 45)},
				(Object[]) parsers.valueOf("vector[LocalTime[HH:mm],2]").parse("06:15;18:45"));
		// A vector of strings is served by a dedicated parser.
		assertInstanceOf(StringVectorParser.class, parsers.valueOf("vector[string]"));
	}

	@Test
	public void testParsingErrors() {
		assertType(ParsingExceptionType.FORMAT, PARSERS.valueOf("int"), "1x");
		assertType(ParsingExceptionType.DATE_FORMAT, PARSERS.valueOf("LocalDate[]"), "2020/01/02");
		// A size of 3 is required but only 2 values are given.
		assertType(ParsingExceptionType.VECTOR_SIZE, PARSERS.valueOf("vector[double,3]"), "1;2");
		// b is not a long, which counts as a vector format failure.
		assertType(ParsingExceptionType.VECTOR_FORMAT, PARSERS.valueOf("vector[long]"), "1;b");
	}

	private static void assertType(final ParsingExceptionType type, final IParser<?> parser, final String text) {
		assertEquals(type, assertThrows(IxdaRoParsingException.class, () -> parser.parse(text)).getType());
	}

	@Test
	public void testFormat() {
		final NumberFormatter number = new NumberFormatter(Locale.US, "#,##0.00;(#,##0.00);zero");
		// The pattern has positive, negative and zero sections; with US grouping, 1234.5 gives
		// 1,234.50.
		assertEquals("1,234.50", number.format(1234.5));
		assertEquals("(2.00)", number.format(-2));
		assertEquals("zero", number.format(0));
		// Null formats as an empty string, like the date formatter below.
		assertEquals("", number.format(null));

		// The formatter is made by the registry from a locale and a pattern.
		final IFormatter date = Registry.createExtendedPluginValue(IFormatter.class, "DATE", Locale.US, "yyyy/MM/dd");
		assertEquals("2020/01/02", date.format(LocalDate.of(2020, 1, 2)));
		assertEquals("", date.format(null));
	}
}
