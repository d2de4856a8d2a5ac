package com.syvirel.fwk.monitoring;

import com.syvirel.fwk.IProperty;

import java.util.List;
import java.util.Map;

/**
 * <p>A {@link IMonitoredComponent} is designed to encapsulate an expandable
 * element in the monitoring hierarchy.</p>
 * 
 * <p>A {@link IMonitoredComponent} will provide access to the available attributes
 * of this component, as well as a list of the available exportable operations
 * the component fact objects can call.</p>
 * 
 * <p>A few convenience methods are provided to access the list of children monitored
 * components and statistics}.</p>
 * 
 *
 */
public interface IMonitoredComponent  {

	/**
	 * Retrieve this monitored facts list of availabe attributes.
	 * @return the list of available attributes
	 */
	List<IProperty> getAvailableAttributes();

	/**
	 * Retrieve this monitored facts list of available exportable operations.
	 * @return the list of available operations
	 */
	List<IOperationInfo> getAvailableOperations();
	
	/**
	 * Retrieves this monitored facts  {@link IStatistics} object for management.
	 * @return the {@link IStatistics} instance for this monitored component.
	 */
	IStatistics getStatistics();
	
	/**
	 * Retrieves the map of monitored children.
	 * @return the map of monitored children for this monitored component.
	 */
	Map<String,? extends IMonitoredComponent> getMonitoredChildren();
	
}
