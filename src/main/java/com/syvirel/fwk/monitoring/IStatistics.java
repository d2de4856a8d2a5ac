package com.syvirel.fwk.monitoring;

import java.util.Set;

/**
 * <p>
 * An {@link IStatistics} is a top level enclosing construct for a collection of {@link IMonitor}.<br/>
 * These {@link IMonitor} often share a common functional purpose or goal, and have a common lifecycle.
 * Likewise the indicators exposed by this collection will be accessible using a key structure similar to the
 * {@link IStatistics#getAvailableMonitors()} method and the indicator lookup method {@link #retrieveStatistic(String)}.
 * </p>
 * 
 */
public interface IStatistics {

	/**
	 * Get the set of unique identifiers of available monitors in this bean.
	 * @return the set of identifiers
	 */
	Set<String> getAvailableMonitors();
	
	/**
	 * Retrieve the set of available statistics keys.
	 * @return the set of available statistics keys
	 */
	Set<String> getAvailableStatistics();
	
	/**
	 * Retrieve the value Class associated with a given statistic key.
	 *
	 * <p><u>Note:</u>
	 * Not all associated types may be serializable. Therefore this class should not be relied
	 * on to arrange the classes in the serialization hierarchy.
	 * <u> Rather, nominal Object serialization should be used.</u>
	 * </p>
	 * 
	 * @param statisticName
	 * @return the statistic value Class
	 */
	Class<?> getStatisticType(String statisticName);
	
	/**
	 * Retrieve the latest statistic value for associated with a given statistic key.
	 * 
	 * <p><u>Note:</u>
	 * Not all associated types may be serializable. Therefore this class should not be relied
	 * on to arrange the classes in the serialization hierarchy.
	 * <u> Rather, nominal Object serialization should be used.</u>
	 * </p>
	 * 
	 * @param statisticName
	 * @return the statistic value
	 */
	Object retrieveStatistic(String statisticName);
	
	/**
	 * Enable all statistics.
	 */
	void enableAll();
	
	/**
	 * Disable all statistics.
	 */
	void disableAll();
	
	/**
	 * Enable a specific statistic.
	 * @param identifier the name of the statistic to enable
	 */
	void enable(String identifier);
	
	/**
	 * Disable a specific statistic.
	 * @param identifier the name of the statistic to disable
	 */
	void disable(String identifier);
	
	/**
	 * Check if the overall statistics component is enabled.
	 * @return true if enabled, else return false
	 */
	boolean isEnabled();
}
