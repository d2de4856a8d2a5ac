package com.selsaren.util.impl;

/**
 * Helpers on strings.
 */
public class QfsStrings {

	private QfsStrings() {}

	/**
	 * @param value a string
	 * @param name the name of the string, for the error message
	 * @return the string
	 * @throws IllegalArgumentException if the string is <code>null</code> or blank
	 */
	public static String requireNonNullNorBlank(final String value, final String name) {
		// isBlank also rejects the empty string and strings of only whitespace.
		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException(name + " must be neither null nor blank.");
		}
		return value;
	}

}
