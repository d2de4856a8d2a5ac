package com.syvirel.fwk.monitoring.jmx.impl;

import java.util.Comparator;

import javax.management.MBeanAttributeInfo;

/**
 * Orders the attributes of an MBean by name.
 */
public class MBeanAttributeComparator implements Comparator<MBeanAttributeInfo> {

	@Override
	public int compare(final MBeanAttributeInfo o1, final MBeanAttributeInfo o2) {
		// Case-sensitive String order; a null name throws NullPointerException.
		return o1.getName().compareTo(o2.getName());
	}

}
