/*
 * Compares strings for the comparator plugin under key STRING, putting null before any non-null
 * string and otherwise using String.compareTo.
 */
package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Orders strings in their natural (lexicographic) order, <code>null</code> first.
 */
@QuartetExtendedPluginValue(intf = IComparator.class, key = StringComparator.TYPE)
public class StringComparator implements IComparator<String> {

	private static final long serialVersionUID = -6171203588458231504L;

	/** Plugin type */
	public static final String TYPE = "STRING";

	@Override
	public int compare(final String o1, final String o2) {
		// Two nulls compare equal, so the order stays consistent; for example, (null, "a") gives
		// -1 and ("a", null) gives 1.
		if (o1 == null) {
			return o2 == null ? 0 : -1;
		} else if (o2 == null) {
			return 1;
		}
		return o1.compareTo(o2);
	}

	@Override
	public String getType() {
		return TYPE;
	}

}
