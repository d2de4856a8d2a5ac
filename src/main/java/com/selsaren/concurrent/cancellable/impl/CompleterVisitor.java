package com.selsaren.concurrent.cancellable.impl;

import java.util.Collection;

/**
 * Callback for a walk over completers. visitNewChild is called when a completer is reached for the
 * first time, visitSeenChild when it is reached again; each returns the children collected for
 * that completer.
 */
public interface CompleterVisitor {

	/**
	 * Visits a completer for the first time.
	 *
	 * @param completer the completer being visited
	 * @param indexInVisit if of the completer
	 * @param depth the visit depth where the completer was found
	 * @return the collected children
	 */
	Collection<CancellableCountedCompleterWithChildren<?>> visitNewChild(
			CancellableCountedCompleterWithChildren<?> completer, final int indexInVisit, final int depth);

	/**
	 * Sees a completer which has already been visited.
	 *
	 * @param completer the completer seen
	 * @param indexInVisit same as in {@link #visitNewChild(CancellableCountedCompleterWithChildren, int, int)}
	 * @param depth same as in {@link #visitNewChild(CancellableCountedCompleterWithChildren, int, int)}
	 * @return the collected children
	 */
	Collection<CancellableCountedCompleterWithChildren<?>> visitSeenChild(
			CancellableCountedCompleterWithChildren<?> completer, final int indexInVisit, final int depth);
}
