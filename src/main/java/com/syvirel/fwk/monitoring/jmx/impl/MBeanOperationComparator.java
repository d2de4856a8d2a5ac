package com.syvirel.fwk.monitoring.jmx.impl;

import java.util.Comparator;

import javax.management.MBeanOperationInfo;

/**
 * Orders the operations of an MBean by name, then by number of parameters.
 */
public class MBeanOperationComparator implements Comparator<MBeanOperationInfo> {

	@Override
	public int compare(final MBeanOperationInfo o1, final MBeanOperationInfo o2) {
		final int byName = o1.getName().compareTo(o2.getName());
		// Overloads sort by parameter count; two operations with the same name and count compare
		// equal, so a sorted set keeps only one of them.
		return byName != 0 ? byName : Integer.compare(o1.getSignature().length, o2.getSignature().length);
	}

}
