package com.syvirel.fwk.monitoring;

import java.util.Set;

/**
 * 
 * 
 * An {@link IMonitor} is the main component of the monitoring API.<br/>
 * <p>
 * An {@link IMonitor} is simultaneously an indicator probe and a recording device.
 * The role of an {@link IMonitor} is to help record various occurrences during the run of a given process.
 * Recordings of these occurrences result in indicators which are made available via the {@link IMonitor} implementation.
 * </p>
 * <p>
 * An {@link IMonitor} can be multi indicator compliant or provide only one indicator (according to the complexity of the recording).<br/>
 * Therefor each indicator should be identified by a String (serving as a key for instance).<br/>
 * The actual indicators should be accessible by number of convenience methods which may vary from one implementation to another.
 * </p>
 * <p>
 * To facilitate the management of recorders and indicators, an {@link IMonitor} may declared its recording and indicator calls as "synchronized".<br/>
 * This behavior, may be optimal according to the notion of real time indicator.<br/>
 * This also will provide a basic form of thread safety on the {@link IMonitor} methods.
 * </p>
 *
 * @see IStatistics
 */
public interface IMonitor {

	/**
	 * Returns the unique name of this monitor.
	 * @return the name of this monitor
	 */
	String getName();
	
	/**
	 * Retrieves one or more identifiers which allow to locate indicator(s) in this {@link IMonitor}.
	 * If only one such "key" is defined by this {@link IMonitor}, then it may be accessed using an optional key value.
	 * However, if the {@link IMonitor} contains multiple indicators, the key should be supplied for this API can
	 * perform an indicator lookup before returning the requested indicator,
	 * @return A set of keys which are internally associated with the indicators available in this {@link IMonitor}
	 */
	Set<String> getSupportedKeys();
	
	/**
	 * Retrieves the name of the Class associated with the indicator found at a given key.
	 * @param key an identifier for the indicator we want to query.
	 * @return the Class associated with the indicator found at the given key.
	 */
	Class<?> getIndicatorClass(String key);
	
	/**
	 * Accesses the indicator found at a given key in this {@link IMonitor}.
	 * @param key an identifier for the indicator we want to access
	 * @return the indicator found at the provided key.
	 */
	Object getIndicator(String key);
	
	
	/**
	 * Reset all indicators in this {@link IMonitor}
	 */
	void reset();
	
}
