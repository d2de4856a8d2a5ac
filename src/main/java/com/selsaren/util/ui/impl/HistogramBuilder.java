/*
 * Renders an int histogram as text: a dashed frame, a header row with the two axis titles, then
 * one row per entry with its legend, a bar of '=' scaled to at most 40 characters, and the raw
 * count. Each row's legend comes from the ILegendBuilder, called once per index in order. The
 * private constructor leaves only the static method callable.
 */
package com.selsaren.util.ui.impl;

import com.selsaren.util.impl.QfsArrays;

public class HistogramBuilder {

	private HistogramBuilder() {

	}

	/**
	 * Build the string histogram given histogram data, legend and x/y axis.
	 * Automatically adapt width depending on the x axis length size.
	 * @param hist
	 * @param xaxis
	 * @param yaxis
	 * @param xlegend
	 */
	public static String getStringHistogram(final int[] hist, final String xaxis, final String yaxis, final ILegendBuilder xlegend) {
		final int cnt = hist.length;
		final StringBuilder printedHist = new StringBuilder();
		final int max = QfsArrays.max(hist);
		final int histSize = 40;

		// Legend columns are at least 10 wide and grow to fit the axis titles; the format strings
		// right-align text within that width.
		final int xLegendSize = Math.max(10, xaxis.length());
		final int yLegendSize = Math.max(10, yaxis.length());
		final String xLegendFormat = "%" + xLegendSize + "s";
		final String yLegendFormat = "%" + yLegendSize + "s";

		// Frame width is the 40 bar columns, the legend column and 12 more; an x axis named "size"
		// keeps the 10-character minimum, giving 40 + 10 + 12 = 62.
		final int graphSize = histSize + xLegendSize + 4 + 8;
		appendHorizontalLine(printedHist, graphSize);
		printedHist.append(System.lineSeparator());
		printedHist.append(String.format("| " + xLegendFormat + " | " + yLegendFormat + " ", xaxis, yaxis));
		printedHist.append(System.lineSeparator());
		printedHist.append("-".repeat(Math.max(0, graphSize)));
		printedHist.append(System.lineSeparator());
		for (int i = 0; i < cnt; i++) {
			// Bar length is relative to the value QfsArrays.max returns: with that value 10, an
			// entry of 5 gives round(40 * 5 / 10) = 20 '=' characters.
			final int nbrChars = (int) Math.round((histSize * 1.0d * hist[i]) / max);
			printedHist.append(String.format("| " + xLegendFormat + " |", xlegend.legendFor(i)));
			// The rest of the 40 columns is filled with spaces, so each count starts at the same
			// column.
			for (int c = 0 ; c < histSize ; c++) {
				if (c < nbrChars)
					printedHist.append('=');
				else
					printedHist.append(' ');
			}
			printedHist.append(' ').append(hist[i]).append(System.lineSeparator());
		}
		appendHorizontalLine(printedHist, graphSize);

		printedHist.append(System.lineSeparator());
		return printedHist.toString();
	}

	private static void appendHorizontalLine(final StringBuilder printedHist, final int graphSize) {
		for (int i = 0 ; i < graphSize ; i++)
			printedHist.append('-');
	}

	/**
	 * Legend builder methods for the histogram building.
	 */
	public interface ILegendBuilder {

		/**
		 * Returns the text shown at the start of the row for the entry at index.
		 */
		String legendFor(int index);

	}
}
