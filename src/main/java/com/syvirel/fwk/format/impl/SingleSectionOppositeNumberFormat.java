package com.syvirel.fwk.format.impl;

import java.util.Locale;

/**
 * Single section number format that formats the opposite of the value.
 *
 */
public class SingleSectionOppositeNumberFormat extends SingleSectionNumberFormat {

    /**
     * @param pattern
     *            Unified formatting pattern
     * @param locale
     *            Locale
     */
    public SingleSectionOppositeNumberFormat(String pattern, Locale locale) {
        super(pattern, locale);
    }

    @Override
    public String formatValue(Number value) {
        // Negates through doubleValue, so 12.5 is formatted as -12.5 and the result is always a
        // double. Long values above 2^53 lose precision, and a null value throws
        // NullPointerException.
        return super.formatValue(-value.doubleValue());
    }

}
