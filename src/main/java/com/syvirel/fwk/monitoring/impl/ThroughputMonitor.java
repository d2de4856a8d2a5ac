package com.syvirel.fwk.monitoring.impl;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 
 * <p>
 * {@link ThroughputMonitor} calculates the rate and total of a particular quantity over time.<br/>
 * The {@link ThroughputMonitor#record(long)} method allows for a delta parameter to be used to increment the monitors total indicator.<br/>
 * This delta value is then used together with the internal time measurement to derive the {@link #THROUGHPUT} value.
 * </p>
 *
 */
public class ThroughputMonitor extends AbstractMonitor {

	public static final String THROUGHPUT = "THROUGHPUT";
	public static final String TOTAL = "TOTAL";

	final static Set<String> KEYS = new HashSet<String>();
	
	static {
		KEYS.add(THROUGHPUT);
		KEYS.add(TOTAL);
	}
	
	/**
	 * startTime is set to the current nanoTime at construction and again at each reset.
	 */
	protected AtomicLong startTime;
	protected AtomicLong total;
	
	/**
	 * Creates a new {@link ThroughputMonitor}.
	 * @param name the name of the monitor
	 */
	public ThroughputMonitor(String name) {
		super(name);
		startTime = new AtomicLong(System.nanoTime());
		total = new AtomicLong();
	}


	
	@Override
	public Set<String> getSupportedKeys() {
		return KEYS;
	}

	/**
	 * Record a delta to the internal total and increase the throughput.
	 * @param delta the value to add to the total
	 */
	public void record(long delta) {
		total.addAndGet(delta);
	}
	
	@Override
	public Class<?> getIndicatorClass(String key) {
		if (TOTAL.equals(key)) {
			return Long.class;
		}
		else if (THROUGHPUT.equals(key)) {
			return Double.class;
		}
		else {
			return Object.class;
		}
	}


	@Override
	public Object getIndicator(String key) {
		if (TOTAL.equals(key)) {
			return total.get();
		}
		else if (THROUGHPUT.equals(key)) {
			long delta = System.nanoTime() - startTime.get();
			// Nanoseconds are scaled to a per second rate, e.g. total 500 after 2E9 ns gives
			// 250.0. The value is a Double, matching the indicator class.
			return 1E09 * total.get() / delta;
		}
		else {
			return null;
		}
		
	}
	
	
	@Override
	public void reset() {
		total.set(0);
		startTime.set(System.nanoTime());
	}

}
