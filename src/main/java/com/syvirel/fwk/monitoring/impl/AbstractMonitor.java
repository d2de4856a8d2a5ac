package com.syvirel.fwk.monitoring.impl;

import com.syvirel.fwk.monitoring.IMonitor;

import java.util.Map;

/**
 * {@link AbstractMonitor} is a simple partial :
 * <ul>
 * <li>
 * Provides a monitor name and an accessor.
 * </li>
 * <li>
 * Provides a default implementation to convert a map into a String array.
 * </li>
 * </ul>
 * 
 */
public abstract class AbstractMonitor implements IMonitor {

	final String name;

	/**
	 * Creates a monitor with the specified name.
	 */
	protected AbstractMonitor(String name) {
		// The name is also the key under which AbstractStatistics groups this monitor, so two
		// monitors with the same name share one entry there.
		this.name = name;
	}


	@Override
	public String getName() {
		return name;
	}

	/**
	 * Transforms a map into an Array of String.
	 * Each entry in the map is transformed into a readable String.
	 * 
	 * @param map
	 * @return the array of String.
	 */
	protected static String[] convertResults(Map<?, ?> map) {
		// The array is sized before iterating, so the map must not grow during the loop; with a
		// concurrent map that grows meanwhile, the next write past the end throws.
		String[] results = new String[map.size()];
		int i = 0;
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			// Each entry becomes "key = value", e.g. a counter "rows" at 42 gives "rows = 42".
			results[i++] = entry.getKey() + " = " + entry.getValue();
		}
		return results;
	}

}
