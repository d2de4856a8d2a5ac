package com.syvirel.fwk.format.impl;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.util.Locale;

/**
 * Format for numbers, using the pattern of one section.
 * 
 *
 */
public class SingleSectionNumberFormat implements ISingleSectionNumberFormat {

	/** Position of the field to format */
	protected static final FieldPosition field = new FieldPosition(0);

	/** Buffer reused for each formatting */
	protected final StringBuffer buffer = new StringBuffer();

	/** The DecimalFormat used to delegate the formatting of values (no need to do it differently) */
	protected final java.text.NumberFormat delegate;

	/** The divisor used for rescaling the input numbers. */
	protected long rescalingFactor = -1L;

	/**
	 * Constructor for a section without format pattern
	 * 
	 * @param locale the locale
	 */
	protected SingleSectionNumberFormat(Locale locale) {
		delegate = java.text.NumberFormat.getInstance(locale);
	}

	/**
	 * Constructor for a section with format pattern
	 * 
	 * @param pattern Format pattern
	 * @param locale the locale
	 */
	protected SingleSectionNumberFormat(String pattern, Locale locale) {
		// get the locale info
		DecimalFormatSymbols decFormatSymbols = DecimalFormatSymbols.getInstance(locale);

		// compute the number of times we need to divide
		final int lastGroupingSepIndex = pattern.lastIndexOf(decFormatSymbols.getGroupingSeparator());
		// Trailing grouping separators each mean a division by 1000; for example "#,##0,," has
		// order 2, factor 1,000,000, and 5,000,000 prints as "5".
		int rescalingOrder = getRescalingOrder(lastGroupingSepIndex, pattern, decFormatSymbols);
		// With order 0 the factor is 1, and getRescaledValue then skips the division.
		rescalingFactor = (long) Math.pow(1000, rescalingOrder);

		// build the a clean pattern
		final String cleanedPattern = cleanPattern(rescalingOrder, pattern, lastGroupingSepIndex);

		// keep the DecimalFormat as a delegate
		delegate = new DecimalFormat(cleanedPattern, decFormatSymbols);

	}

	/**
	 * Find how many times we must apply a factor 1000 (== power to offset, implemented with division).
	 * 
	 * @param lastGroupingSepIndex the index of the last grouping separator char
	 * @param pattern the its entire pattern
	 * @param decFormatSymbols the symbols for the currant locale
	 * 
	 * @return the number of times we must divide by 1000
	 */
	protected int getRescalingOrder(int lastGroupingSepIndex, String pattern, DecimalFormatSymbols decFormatSymbols) {
		int rescalingOrder = 0;

		// Only a separator at the very end, or one followed by something other than a digit or
		// zero symbol, counts as a scaling one.
		if (lastGroupingSepIndex > -1 && needAtLeastOneRescale(lastGroupingSepIndex, pattern, decFormatSymbols)) {
			// we need at least on rescaling.
			rescalingOrder = 1;

			// following the trail of grouping separators in reverse order.
			for (int idx = lastGroupingSepIndex - 1; idx >= 0
					&& pattern.charAt(idx) == decFormatSymbols.getGroupingSeparator(); --idx) {
				rescalingOrder++;
			}
		}
		return rescalingOrder;
	}

	// return true if :
	//
	// Last is the last char
	// Last + 1 is the decimal separator
	// last + 1 is not a digit or a zero-digit
	//
	protected static boolean needAtLeastOneRescale(
			int lastGroupingSepIndex,
			String pattern,
			DecimalFormatSymbols decFormatSymbols) {
		if (lastGroupingSepIndex == pattern.length() - 1) {
			return true;
		} else {
			final char nextChar = pattern.charAt(lastGroupingSepIndex + 1);
			// For example "#,##0,.00": the ',' before '.' scales, while the ',' in "#,##0" is
			// followed by '#' and stays a grouping mark.
			return (nextChar == decFormatSymbols.getDecimalSeparator()
					|| (nextChar != decFormatSymbols.getDigit() && nextChar != decFormatSymbols.getZeroDigit()));
		}
	}

	/**
	 * Clean the pattern so that : The ESCAPE_CHAR are removed and the rescaling group separators are removed
	 * 
	 * @param rescalingOrder the number of times we need to apply a rescaling of 1000
	 * @param pattern the pattern to be cleaned
	 * @param lastGroupingIndex the index of the last grouping separator
	 * 
	 * @return the cleaned Pattern
	 */
	protected String cleanPattern(int rescalingOrder, String pattern, int lastGroupingIndex) {
		final StringBuilder patternBuilder = new StringBuilder(pattern.length());

		if (rescalingOrder > 0) {

			// copy the pattern before the rescaling group separators
			// (other group separators are kept)
			removeEscapingChar(0, lastGroupingIndex - rescalingOrder, pattern, patternBuilder);

			// pattern after the last rescaling group separator
			removeEscapingChar(lastGroupingIndex + 1, pattern.length() - 1, pattern, patternBuilder);
		} else {
			// we only have to remove the escaping chars
			removeEscapingChar(0, pattern.length() - 1, pattern, patternBuilder);
		}
		return patternBuilder.toString();
	}

	/**
	 * Remove the ESCAPE_CHARS from a specific part of the pattern and add it the a StringBuilder
	 * 
	 * @param fromIdx the initial index of the substring
	 * @param toIdx the final index of the substring
	 * @param pattern the initial pattern
	 * @param decFormatPatternBuilder the StringBuilder to append to
	 */
	protected void removeEscapingChar(int fromIdx, int toIdx, String pattern, StringBuilder decFormatPatternBuilder) {
		// toIdx is inclusive; when it is below fromIdx, as for a separator in last position,
		// substring returns "".
		String cleaned = pattern.substring(fromIdx, toIdx + 1).replace("\\", "");
		decFormatPatternBuilder.append(cleaned);
	}

	@Override
	public String formatValue(final Number value) {
		// transform the number before formatting it
		final Number rescaledValue = getRescaledValue(value);

		// The shared buffer is cleared before each use.
		buffer.setLength(0);
		return delegate.format(rescaledValue, buffer, field).toString();
	}

	/**
	 * Divides the number by the rescaling factor
	 */
	protected Number getRescaledValue(final Number value) {
		if (rescalingFactor > 1 && value != null) {
			// Dividing turns the value into a double, so large longs can lose precision.
			return value.doubleValue() / rescalingFactor;
		}
		return value;
	}

}
