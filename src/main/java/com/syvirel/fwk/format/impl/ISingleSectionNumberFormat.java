package com.syvirel.fwk.format.impl;

/**
 * Number format producing a single section display of a number.
 *
 */
public interface ISingleSectionNumberFormat {

	/**
	 * Single section format for a {@link Number}.
	 */
	public String formatValue(Number n);

}
