package com.syvirel.fwk.util.impl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A log {@link Handler} that only counts the published records.
 * <p>
 * {@link #getMessageCount(Level)} gives the number of records published per {@link Level}.
 * 
 */
public class CountingLogHandler extends Handler {

	/** Number of flush requests */
	protected final AtomicLong flushCount = new AtomicLong(0);

	/** Map from log levels to encountered message counts */
	protected final ConcurrentMap<Level, AtomicLong> messageCounts = new ConcurrentHashMap<Level, AtomicLong>();

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.logging.Handler#close()
	 */
	@Override
	public void close() throws SecurityException {
		// Nothing to do, in-memory, no outside resources
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.logging.Handler#flush()
	 */
	@Override
	public void flush() {
		flushCount.incrementAndGet();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
	 */
	@Override
	public void publish(LogRecord record) {
		// Null records are ignored, not counted.
		if (record == null) {
			return;
		}

		// A plain get first avoids allocating a counter on every record once the level is known.
		AtomicLong levelCount = messageCounts.get(record.getLevel());

		if (levelCount == null) {
			levelCount = new AtomicLong(0);
			// putIfAbsent settles the race between threads that see no counter. The loser adopts
			// the winner's counter, so no increment is lost.
			AtomicLong existingCount = messageCounts.putIfAbsent(
					record.getLevel(), levelCount);
			if (existingCount != null) {
				levelCount = existingCount;
			}
		}

		levelCount.incrementAndGet();
	}

	/**
	 * Retrieve the number of occurrences of a given log level.
	 * 
	 * @param logLevel target log level
	 * 
	 * @return number of occurrences
	 */
	public long getMessageCount(Level logLevel) {
		AtomicLong logCount = messageCounts.get(logLevel);

		// Levels never published report 0.
		return logCount == null ? 0 : logCount.get();
	}
}
