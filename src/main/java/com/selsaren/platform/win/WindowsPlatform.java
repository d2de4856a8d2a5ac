package com.selsaren.platform.win;

import com.selsaren.platform.IPlatform;
import com.selsaren.platform.share.SharePlatform;

/**
 * Windows implementation of the {@link IPlatform} interface. It has no native binding: it
 * behaves as the portable {@link SharePlatform}, as a single NUMA node.
 */
public class WindowsPlatform extends SharePlatform {

	/** Set once under the class lock in getInstance. */
	protected static WindowsPlatform INSTANCE;

	protected WindowsPlatform() {
	}

	/**
	 * Gets or creates the {@link WindowsPlatform} instance.
	 *
	 * @return the {@link WindowsPlatform} instance
	 */
	public static synchronized WindowsPlatform getInstance() {
		// This INSTANCE hides SharePlatform.INSTANCE, so SharePlatform.getInstance() and this
		// method return two distinct objects.
		if (INSTANCE == null) {
			INSTANCE = new WindowsPlatform();
		}
		return INSTANCE;
	}
}
