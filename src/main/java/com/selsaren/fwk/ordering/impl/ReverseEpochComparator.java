/*
 * Sorts IEpoch instances in descending order of their id by delegating to the shared
 * EpochComparator with its arguments swapped, under its own TYPE key.
 */
package com.selsaren.fwk.ordering.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Reversed order of {@link EpochComparator}
 */
@QuartetExtendedPluginValue(intf = IComparator.class, key = ReverseEpochComparator.TYPE)
public final class ReverseEpochComparator implements IComparator<IEpoch> {

	private static final long serialVersionUID = 2678751077799623340L;
	public static final String TYPE = "REVERSE_EPOCH";
	public static final IComparator<IEpoch> INSTANCE = new ReverseEpochComparator();

	@Override
	public int compare(IEpoch o1, IEpoch o2) {
		// Swapping o1 and o2 flips the sign: for ids 3 and 5 this returns a positive result, so id
		// 5 sorts first.
		return EpochComparator.INSTANCE.compare(o2, o1);
	}

	@Override
	public String getType() {
		return TYPE;
	}
}
