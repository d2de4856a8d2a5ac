package com.syvirel.fwk.monitoring.impl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>
 * A {@link CounterMonitor} is a set of atomic long counters, identified by a name.<br/>
 * </p>
 * <p> 
 *  This monitor can be useful for monitoring multiple parts of a related activity.<br/>
 *  When a major event occurs it is important to reset the counters so the metrics can be gathered simultaneously.
 * </p>
 *
 */
public class CounterMonitor extends AbstractMonitor {

	public static final String MAP = "MAP";
	public static final String ARRAY = "ARRAY";

	/**
	 * Shared by all instances and mutable; adding to it changes every counter monitor's supported
	 * keys.
	 */
	protected final static Set<String> KEYS = new HashSet<String>();

	static {
		KEYS.add(MAP);
		KEYS.add(ARRAY);
	}

	/**
	 * Counters are created lazily and never removed; reset only sets them back to zero.
	 */
	protected final ConcurrentMap<String,AtomicLong> map = new ConcurrentHashMap<String,AtomicLong>();

	/**
	 * Creates a new {@link CounterMonitor} with the given name and a set of counters.<br/>
	 * The counters can be enriched by calling method {@link #increment(String, long)} with any counter name.
	 * @param name the monitor name
	 * @param counterNames the initial list of counter names
	 */
	public CounterMonitor(String name, String ... counterNames) {
		super(name);
		// A null varargs array is accepted and yields a monitor with no initial counters.
		if (counterNames != null) {
			for (String counterName : counterNames) {
				map.put(counterName, new AtomicLong(0));
			}
		}
	}

	@Override
	public Set<String> getSupportedKeys() {
		return KEYS;
	}

	/**
	 * Increment a counter identified by a name.<br/>
	 * If no such counter exists, it will be created.
	 * @param counterName the counter name
	 * @param added the value to add
	 */
	public void increment(String counterName, long added) {
		AtomicLong counter = map.get(counterName);
		if( counter == null) {
			counter = new AtomicLong();
			// putIfAbsent keeps the counter of whichever thread inserted first, so concurrent
			// first increments are never lost.
			AtomicLong previous = map.putIfAbsent(counterName, counter);
			counter = ( previous == null ? counter : previous);
		}
		counter.addAndGet(added);
	}

	@Override
	public void reset() {
		for(AtomicLong counter : map.values()) {
			counter.set(0);
		}
	}

	@Override
	public Class<?> getIndicatorClass(String key) {
		if (MAP.equals(key)) {
			return Map.class;
		}
		else if(ARRAY.equals(key)){
			return String[].class;
		}
		else {
			return Object.class;
		}
	}

	@Override
	public Object getIndicator(String key) {
		if (MAP.equals(key)) {
			// The live concurrent map is returned, so its values keep changing after the call.
			return map;
		}
		else if (ARRAY.equals(key)) {
			return convertResults(map);
		}
		else {
			return null;
		}
	}
}
