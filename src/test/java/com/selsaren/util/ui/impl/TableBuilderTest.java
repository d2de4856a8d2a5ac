package com.selsaren.util.ui.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.util.ui.ITableBuilder;

import org.junit.jupiter.api.Test;

/** Text tables and histograms. */
public class TableBuilderTest {

	@Test
	public void testTable() {
		final ITableBuilder tb = new TableBuilder();
		// Two columns, 8 and 4 characters wide.
		tb.startTable(new int[] {8, 4});
		tb.addCells(ITableBuilder.Orientation.LEFT, "Name", "#");
		tb.addLineSeparator();
		tb.addCells(ITableBuilder.Orientation.RIGHT, "alpha", 12);
		final StringBuilder sb = new StringBuilder();
		tb.endTableAndAppend(sb);
		// strip drops the trailing line separator, so split yields no empty last line.
		final String[] lines = sb.toString().strip().split("\\R");
		// Every line of the table has the same width
		for (final String line : lines) {
			assertEquals(lines[0].length(), line.length(), sb.toString());
		}
		assertTrue(sb.toString().contains("alpha"), sb.toString());
		assertTrue(sb.toString().contains("12"), sb.toString());

		// A content too long for its column is cut over several rows
		tb.startTable(new int[] {6});
		tb.addCells(ITableBuilder.Orientation.LEFT, "abcdefgh");
		final StringBuilder cut = new StringBuilder();
		tb.endTableAndAppend(cut);
		assertTrue(cut.toString().contains("| abc- |" + System.lineSeparator() + "| def- |" + System.lineSeparator() + "| gh   |"), cut.toString());
	}

	@Test
	public void testHistogram() {
		final String histogram = HistogramBuilder.getStringHistogram(new int[] {1, 4, 2}, "bucket", "count", i -> "b" + i);
		final String[] lines = histogram.split("\\R");
		// The largest value fills the 40 characters of the bar, the others are scaled to it
		assertTrue(lines[4].contains("=".repeat(40) + " 4"), histogram);
		assertTrue(lines[3].contains("=".repeat(10) + " ".repeat(30) + " 1"), histogram);
		assertTrue(lines[5].contains("=".repeat(20) + " ".repeat(20) + " 2"), histogram);
	}
}
