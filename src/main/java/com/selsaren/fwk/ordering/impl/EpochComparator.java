/*
 * Sorts IEpoch instances in ascending order of their id; the annotation ties the class to the
 * IComparator interface under the key TYPE, and INSTANCE is a shared instance other code can
 * reuse.
 */
package com.selsaren.fwk.ordering.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Orders epochs by their id.
 */
@QuartetExtendedPluginValue(intf = IComparator.class, key = EpochComparator.TYPE)
public final class EpochComparator implements IComparator<IEpoch> {
	
	private static final long serialVersionUID = 2678751077799623340L;
	public static final String TYPE = "EPOCH";
	public static final IComparator<IEpoch> INSTANCE = new EpochComparator();

	/**
	 * Compare the epochs id
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(IEpoch o1, IEpoch o2) {
		// Long.compare avoids the overflow that subtracting two long ids could cause, such as
		// Long.MIN_VALUE minus 1.
		return Long.compare(o1.getId(), o2.getId());
	}
	
	@Override
	public String getType() {
		return TYPE;
	}

}
