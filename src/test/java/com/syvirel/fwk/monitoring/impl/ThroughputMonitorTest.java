package com.syvirel.fwk.monitoring.impl;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Throughput of a monitor read before any reset. */
public class ThroughputMonitorTest {

	@Test
	public void throughputIsMeasuredFromCreation() {
		final ThroughputMonitor monitor = new ThroughputMonitor("loads");
		monitor.record(1_000_000);
		final Object throughput = monitor.getIndicator(ThroughputMonitor.THROUGHPUT);
		// Checks the value against the class declared for this indicator, ahead of the cast to
		// Double below.
		assertInstanceOf(monitor.getIndicatorClass(ThroughputMonitor.THROUGHPUT), throughput);
		// A million recorded well within a second
		assertTrue((Double) throughput > 1E6, String.valueOf(throughput));
	}
}
