package com.syvirel.fwk.format.impl;

import java.io.Serializable;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The same as a {@link java.text.DecimalFormat} but with explicit handling of the 4 sections of a format string for
 * increased performance.
 * 
 */
public class NumberFormat implements Serializable {

	private static final long serialVersionUID = -7994801589690069056L;

	/** All sections of the pattern */
	protected final ISingleSectionNumberFormat[] sectionNumberFormat = new ISingleSectionNumberFormat[4];

	/**
	 * Constructor for default DecimalFormat values
	 * 
	 * @param locale
	 *            Locale for Decimal format symbols
	 */
	protected NumberFormat(Locale locale) {
		// Without a pattern, all four sections share one locale-default format instance.
		ISingleSectionNumberFormat defaultSectionFormat = new SingleSectionNumberFormat(locale);
		sectionNumberFormat[0] = defaultSectionFormat;
		sectionNumberFormat[1] = defaultSectionFormat;
		sectionNumberFormat[2] = defaultSectionFormat;
		sectionNumberFormat[3] = defaultSectionFormat;
	}

	/**
	 * Constructor
	 * 
	 * @param pattern
	 *            Format pattern
	 * @param locale
	 *            Locale for Decimal format symbols
	 */
	protected NumberFormat(String pattern, Locale locale) {
		DecimalFormatSymbols decFormatSymbols = DecimalFormatSymbols.getInstance(locale);

		// Named formats such as "Percent" are rejected outright rather than read as a custom
		// pattern.
		if (NamedNumericFormats.getNamedNumericFormat(pattern) != null) {
			throw new IllegalArgumentException(
					"Active Pivot does not support the named numerical pattern " + pattern);
		}
		// The separator is a literal char passed to split as a regex, and trailing empty strings
		// are dropped, so "#,##0;" gives one section.
		String[] splitPattern = pattern.split(String.valueOf(decFormatSymbols.getPatternSeparator()));

		// requires at least one section:
		sectionNumberFormat[0] = new SingleSectionNumberFormat(splitPattern[0], locale);

		// if second section, use it for the negative numbers.
		if (splitPattern.length > 1 && !splitPattern[1].equals("")) {
			// This section is built by SingleSectionOppositeNumberFormat rather than the plain
			// number format.
			sectionNumberFormat[1] = new SingleSectionOppositeNumberFormat(splitPattern[1], locale);
		} else {
			// Without a negative section, negatives fall back to the positive format.
			sectionNumberFormat[1] = sectionNumberFormat[0];
		}

		// if third section, use it for 0 numbers, else use the first section
		sectionNumberFormat[2] = createNumberOrConstantFormatter(locale, decFormatSymbols, splitPattern, 2);

		// if fourth section, use it for the null values, else use the first section
		sectionNumberFormat[3] = createNumberOrConstantFormatter(locale, decFormatSymbols, splitPattern, 3);
	}

	protected ISingleSectionNumberFormat createNumberOrConstantFormatter(
			Locale locale,
			DecimalFormatSymbols decFormatSymbols,
			String[] splitPattern,
			int position) {
		// A missing or empty section falls back to section 0.
		if (splitPattern.length > position && !splitPattern[position].equals("")) {
			// A section with no digit, zero, decimal or grouping symbol is constant text; for
			// example "nil" always prints as "nil".
			if (isNumericPattern(splitPattern[position], decFormatSymbols)) {
				return new SingleSectionNumberFormat(splitPattern[position], locale);
			} else {
				return new SingleSectionConstantFormat(splitPattern[position]);
			}
		} else {
			return sectionNumberFormat[0];
		}
	}

	protected boolean isNumericPattern(String pattern, DecimalFormatSymbols decFormatSymbols) {
		return pattern.contains(String.valueOf(decFormatSymbols.getZeroDigit()))
				|| pattern.contains(String.valueOf(decFormatSymbols.getDigit()))
				|| pattern.contains(String.valueOf(decFormatSymbols.getDecimalSeparator()))
				|| pattern.contains(String.valueOf(decFormatSymbols.getGroupingSeparator()));
	}

	/**
	 * Formats the given object
	 * 
	 * @param value the value
	 * @return the value, as supported by the format
	 */
	public String formatValue(final Object value) {
		if (value instanceof Number) {
			final double numberValue = ((Number) value).doubleValue();
			// NaN fails all three comparisons and drops to toString below.
			if (numberValue > 0) {
				return sectionNumberFormat[0].formatValue(numberValue);
			} else if (numberValue < 0) {
				return sectionNumberFormat[1].formatValue(numberValue);
			} else if (numberValue == 0) {
				return sectionNumberFormat[2].formatValue(numberValue);
			} else {
				return value.toString();
			}
		} else if (value == null) {
			// Null takes section 3, formatted with 0.0; a constant section ignores the value
			// anyway.
			return sectionNumberFormat[3].formatValue(0.0);
		} else {
			return value.toString();
		}

	}

}
