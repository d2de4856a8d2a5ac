/*
 * Receives each query timing that the collector chooses to pass on.
 */
package com.syvirel.fwk.logging;

public interface IQueryTimingHandler {
	void handleTiming(IQueryTiming timing);
}
