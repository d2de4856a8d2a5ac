package com.syvirel.fwk.monitoring;

import com.syvirel.fwk.IProperty;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * A special case of {@link IMonitoredComponent} designed to facilitate the integration of
 * the monitoring framework with java annotations.
 * </p>
 * 
 */
public interface IAnnotatedMonitoredComponent extends IMonitoredComponent {

	/**
	 * These defaults throw so that an annotated component is never read through the plain
	 * attribute API; its monitoring data has to be obtained another way.
	 */
	@Override
	default List<IProperty> getAvailableAttributes() {
		throw new IllegalStateException();
	}


	@Override
	default List<IOperationInfo> getAvailableOperations() {
		throw new IllegalStateException();
	}


	@Override
	default IStatistics getStatistics() {
		throw new IllegalStateException();
	}


	@Override
	default Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		throw new IllegalStateException();
	}

	

}
