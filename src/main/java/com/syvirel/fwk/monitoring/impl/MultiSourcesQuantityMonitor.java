package com.syvirel.fwk.monitoring.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * {@link MultiSourcesQuantityMonitor} is like the {@link QuantityMonitor} a convenience
 * monitor for management of single element values associated with a given keys.<br/>
 * In many projects, this "key" can be timestamp value or a size attribute for a certain structure.
 */
public class MultiSourcesQuantityMonitor extends AbstractMonitor {

	/**
	 * Reuses QuantityMonitor keys: each key selects that indicator from every source.
	 */
	static final Set<String> KEYS = QuantityMonitor.KEYS;
	
	protected final ConcurrentMap<String,QuantityMonitor> monitors;
	
	/**
	 * Creates a {@link MultiSourcesQuantityMonitor}
	 * @param name the monitor name
	 */
	public MultiSourcesQuantityMonitor(String name) {
		super(name);
		monitors = new ConcurrentHashMap<String,QuantityMonitor>();
	}
	
	/**
	 * Records a new value in the monitor.
	 * @param key the monitor key
	 * @param quantity the value to add
	 */
	public void record(String key, long quantity) {
		QuantityMonitor monitor = monitors.get(key);
		if (monitor == null) {
			// Each source gets its own QuantityMonitor named after this monitor plus the source
			// key, e.g. "load_fileA".
			monitor = new QuantityMonitor(getName()+"_"+key);
			// If another thread created the source first, its monitor is used and the new one is
			// discarded.
			QuantityMonitor oldMonitor = monitors.putIfAbsent(key, monitor);
			if (oldMonitor != null) {
				monitor = oldMonitor;
			}
		}
		monitor.record(quantity);
	}
	
	
	/**
	 * Removes a source, i.e. the corresponding monitor and its current state.
	 * @param key the monitor key
	 */
	public void removeSource(String key) {
		monitors.remove(key);
	}
	
	@Override
	public Set<String> getSupportedKeys() {
		return KEYS;
	}
	
	@Override
	public Class<?> getIndicatorClass(String key) {
		// Every key, even an unknown one, reports Map because results are always per source maps.
		return Map.class;
	}
	
	@Override
	public Object getIndicator(String key) {
		if (KEYS.contains(key)) {
			// Result maps source key to that source's indicator, e.g. {"a": 3, "b": 5} for COUNT.
			Map<String,Object> result = new HashMap<String,Object>();
			for (Map.Entry<String,QuantityMonitor> entry : monitors.entrySet()) {
				String localKey = entry.getKey();
				Object value = entry.getValue().getIndicator(key);
				result.put(localKey, value);
			}
			return result;
		}
		else {
			return null;
		}
	}
	
	@Override
	public void reset() {
		// Reset removes all sources instead of zeroing them; sources recorded later start fresh.
		monitors.clear();
	}

}
