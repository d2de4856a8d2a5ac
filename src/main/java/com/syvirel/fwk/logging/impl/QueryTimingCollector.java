/*
 * Gates query timing collection by one process-wide setting and passes each collected timing to a
 * shared list of handlers. The setting is read once at class load from a property, upper-cased and
 * mapped to the enum. It falls back to NONE when the property is absent or unrecognized, and the
 * logger handler is registered at the same time. Callers pass a supplier, so a timing is built
 * only when its category is collected.
 */
package com.syvirel.fwk.logging.impl;

import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.syvirel.fwk.logging.IQueryTiming;
import com.syvirel.fwk.logging.IQueryTimingHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Collect query timing information and pass it to the registered handlers.
 *
 */
public class QueryTimingCollector {

	/**
	 * Handlers to decide how the information is handled (logged, etc)
	 */
	protected static final List<IQueryTimingHandler> HANDLERS = new CopyOnWriteArrayList<>();

	public static final CollectibleQueryType DEFAULT_COLLECTIBLE_QUERY_TYPE = CollectibleQueryType.NONE;

	/**
	 * Starts unset and is always assigned by the static block below; it is volatile so that a
	 * later setCollectibleQueryType call is seen by other threads.
	 */
	protected static volatile CollectibleQueryType COLLECTIBLE_QUERY_TYPE;


	static {
		String queryTypeString = PropertyRegistry.getString(IxdaRoProperty.COLLECTIBLE_QUERY_TYPE_OPTION_PROPERTY);
		if (queryTypeString != null) {
			try {
				// The match ignores case, e.g. "pivot" becomes PIVOT; an unknown name throws and
				// is caught below.
				COLLECTIBLE_QUERY_TYPE = CollectibleQueryType.valueOf(queryTypeString.toUpperCase());
			} catch (IllegalArgumentException e) {
				COLLECTIBLE_QUERY_TYPE = DEFAULT_COLLECTIBLE_QUERY_TYPE;
			}

		} else {
			COLLECTIBLE_QUERY_TYPE = DEFAULT_COLLECTIBLE_QUERY_TYPE;
		}

		// This registration happens on first use of the class, so a later clear() removes this
		// default logger too.
		addHandler(QueryTimingLogger.INSTANCE);
	}

	public enum CollectibleQueryType {
		ALL,
		DATASTORE,
		PIVOT,
		PIVOT_AD_HOC,
		PIVOT_CONTINUOUS,
		NONE
	}

	public enum QueryCategory {
		DATASTORE,
		PIVOT_AD_HOC,
		PIVOT_CONTINUOUS
	}

	private QueryTimingCollector() {
	}

	public static void addHandler(IQueryTimingHandler handler) {
		HANDLERS.add(handler);
	}

	public static void clear() {
		HANDLERS.clear();
	}

	/**
	 * Collect timings if collecting and give to handlers.
	 *
	 * @param timingSupplier Method generating the timing.
	 */
	public static void collectTiming(QueryCategory queryCategory, Supplier<IQueryTiming> timingSupplier) {
		if (canCollectTiming(queryCategory)) {
			// The supplier runs only after the check passes, and the one timing it builds is
			// shared by every handler.
			IQueryTiming timing = timingSupplier.get();

			// Iterating a CopyOnWriteArrayList walks a snapshot, so handlers added or cleared
			// during dispatch do not change this loop.
			for (IQueryTimingHandler handler : HANDLERS) {
				handler.handleTiming(timing);
			}
		}
	}

	/**
	 * @return whether timings of the given query category are collected
	 */
	public static boolean canCollectTiming(QueryCategory queryCategory) {
		switch (COLLECTIBLE_QUERY_TYPE) {
			case NONE:
				return false;
			case DATASTORE:
				return queryCategory == QueryCategory.DATASTORE;
			case PIVOT:
				return queryCategory == QueryCategory.PIVOT_CONTINUOUS || queryCategory == QueryCategory.PIVOT_AD_HOC;
			case PIVOT_AD_HOC:
				return queryCategory == QueryCategory.PIVOT_AD_HOC;
			case PIVOT_CONTINUOUS:
				return queryCategory == QueryCategory.PIVOT_CONTINUOUS;
			// Only ALL reaches this branch, since every other constant has its own case; it
			// accepts any category.
			default:
				return true;
		}
	}

	public static boolean isQueryTimingCollectingEnabled() {
		return COLLECTIBLE_QUERY_TYPE != CollectibleQueryType.NONE;
	}

	public static void setCollectibleQueryType(CollectibleQueryType collectible) {
		COLLECTIBLE_QUERY_TYPE = collectible;
	}
}
