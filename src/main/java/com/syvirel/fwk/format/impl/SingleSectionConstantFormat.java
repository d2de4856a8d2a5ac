package com.syvirel.fwk.format.impl;

/**
 * Format that always displays the constant text of one section.
 * 
 *
 */
public class SingleSectionConstantFormat implements ISingleSectionNumberFormat {

	/** The constant string to be displayed */
	protected final String constantValue;

	/**
	 * Constructor
	 * 
	 * @param constantValue the constantValue
	 */
	public SingleSectionConstantFormat(String constantValue) {
		this.constantValue = cleanString(constantValue);
	}

	/**
	 * Clean the string by removing the '\' escape characters
	 * 
	 * @param constantValue the constantValue
	 * 
	 * @return the constantValue cleaned of '\' characters
	 */
	protected String cleanString(String constantValue) {
		// The regex "\\\\" matches a single backslash, so every backslash is dropped; for example
		// "n\/a" becomes "n/a".
		return constantValue.replaceAll("\\\\", "");
	}

	@Override
	public String formatValue(final Number value) {
		// The value is ignored, so null is fine here.
		return constantValue;
	}
}
