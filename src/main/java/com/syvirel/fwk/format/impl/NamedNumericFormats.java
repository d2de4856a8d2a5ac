/*
 * Lists the named numeric formats with their display strings and finds one by its exact text.
 * NumberFormat uses this lookup to reject such names when they are given as patterns.
 */
package com.syvirel.fwk.format.impl;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum NamedNumericFormats {
	GeneralNumber("General Number"),
	Currency("Currency"),
	Fixed("Fixed"),
	Standard("Standard"),
	Percent("Percent"),
	Scientific("Scientific"),
	YesNo("Yes/No"),
	TrueFalse("True/False"),
	OnOff("On/Off");

	final String formatString;

	/**
	 * Matching is exact and case-sensitive, so "percent" or a null name finds nothing. Since the
	 * display strings are distinct, the list holds zero or one entry, and anything but one returns
	 * null.
	 */
	public static NamedNumericFormats getNamedNumericFormat(String name) {
		final List<NamedNumericFormats> matchingFormats = Stream.of(values())
				.filter(format -> format.getFormatString().equals(name))
				.collect(Collectors.toList());
		if (matchingFormats.size() == 1) {
			return matchingFormats.get(0);
		}

		return null;
	}

	NamedNumericFormats(String formatString) {
		this.formatString = formatString;
	}

	public String getFormatString() {
		return formatString;
	}
}
