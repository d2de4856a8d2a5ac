package com.syvirel.fwk.monitoring.impl;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>
 * QuantityMonitor is a simple {@link AbstractMonitor} to be used to monitor
 * single element values.<br/>
 * This monitor is especially useful for monitoring integers like durations, customer incomes, etc.<br/>
 * As such {@link #record(long)} allow one parameter who's value will be added to the total sum<br/>
 * </p>
 * <p>
 * This monitor is also not suitable for monitoring structures, as its measures are not adapted or consistent
 * with these type of data, rather check out {@link MultiSourcesQuantityMonitor}.
 * </p>
 * 
 */
public class QuantityMonitor extends AbstractMonitor {

	public final static String COUNT = "COUNT";
	public final static String TOTAL = "TOTAL";
	public final static String AVG = "AVG";
	public final static String LATEST = "LATEST";
	public final static String MIN = "MIN";
	public final static String MAX = "MAX";
	public final static String STD = "STD";

	final static Set<String> KEYS = new HashSet<String>();

	static {
		KEYS.add(COUNT);
		KEYS.add(TOTAL);
		KEYS.add(AVG);
		KEYS.add(LATEST);
		KEYS.add(MIN);
		KEYS.add(MAX);
		// STD is advertised but getIndicatorClass and getIndicator return null for it.
		KEYS.add(STD); // Unsupported for the moment
	}

	/**
	 * All fields are kept in one immutable Holder swapped atomically, so readers always see a
	 * consistent count, total, min and max.
	 */
	protected final AtomicReference<Holder> holder;

	/**
	 * Creates a {@link QuantityMonitor}
	 * @param name the monitor name
	 */
	public QuantityMonitor(String name) {
		super(name);
		holder = new AtomicReference<Holder>( new Holder());
	}


	/**
	 * Records a new value
	 * @param quantity the value added to this monitor's total value
	 */
	public void record(long quantity) {
		Holder newData;
		Holder oldData;
		do {
			oldData = holder.get();
			// Retried until no other thread changed the holder in between; e.g. from total 10,
			// count 2, recording 5 gives total 15, count 3, latest 5. The total can overflow
			// silently.
			newData = new Holder(oldData.total + quantity, oldData.count + 1, quantity, Math.min(oldData.min, quantity), Math.max(oldData.max, quantity));
		} while(! holder.compareAndSet(oldData, newData));
	}

	@Override
	public void reset() {
		Holder newData;
		Holder oldData;
		do {
			oldData = holder.get();
			newData = new Holder();
		} while(! holder.compareAndSet(oldData, newData));
	}


	@Override
	public Set<String> getSupportedKeys() {
		return KEYS;
	}

	@Override
	public Class<?> getIndicatorClass(String key) {
		if (COUNT.equals(key)) {
			return Long.class;
		}
		else if (TOTAL.equals(key)) {
			return Long.class;
		}
		else if (AVG.equals(key)) {
			return Double.class;
		}
		else if (LATEST.equals(key)) {
			return Long.class;
		}
		else if (MIN.equals(key)) {
			return Long.class;
		}
		else if (MAX.equals(key)) {
			return Long.class;
		}
		else {
			return null;
		}
	}

	@Override
	public Object getIndicator(String key) {
		Holder holder = this.holder.get();
		
		if (COUNT.equals(key)) {
			// COUNT is the only indicator returned when nothing was recorded, as 0.
			return holder.count;
		}
		else if (TOTAL.equals(key)) {
			// With count 0 the holder still has the Long.MAX_VALUE and Long.MIN_VALUE sentinels
			// for min and max, hence null instead of those values.
			return holder.count > 0 ? Long.valueOf(holder.total) : null;
		}
		else if (AVG.equals(key)) {
			return getAverage();
		}
		else if (LATEST.equals(key)) {
			return holder.count > 0 ? Long.valueOf(holder.latest) : null;
		}
		else if (MIN.equals(key)) {
			return holder.count > 0 ? Long.valueOf(holder.min) : null;
		}
		else if (MAX.equals(key)) {
			return holder.count > 0 ? Long.valueOf(holder.max) : null;
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the average of recorded values
	 * @return the average of the recorded values.
	 */
	public Double getAverage() {
		// Reads its own holder snapshot, so an AVG read within getIndicator may reflect a later
		// record than the other values.
		final Holder h = holder.get();
		if (h.count == 0) {
			return null;
		}
		else {
			// E.g. total 15 over count 3 gives 5.0.
			return ((double) h.total) / h.count;
		}
	}
	
	private static class Holder {
		final long total;
		final long count;
		final long latest;
		final long min;
		final long max;
		
		Holder() {
			// min starts at Long.MAX_VALUE and max at Long.MIN_VALUE so the first recorded value
			// replaces both.
			this(0L, 0L, 0L, Long.MAX_VALUE, Long.MIN_VALUE);
		}
		
		Holder(long total, long count, long latest, long min, long max) {
			this.total = total;
			this.count = count;
			this.latest = latest;
			this.min = min;
			this.max = max;
		}
	}
}
