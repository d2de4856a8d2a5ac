package com.selsaren.platform.linux;

import com.sun.jna.Library;

/**
 * JNA library to huge page size info
 */
interface HugetlbfsLib extends Library {

	/**
	 * Fills pagesize with up to length entries and returns the count.
	 */
	int getpagesizes(long[] pagesize, int length);
}
