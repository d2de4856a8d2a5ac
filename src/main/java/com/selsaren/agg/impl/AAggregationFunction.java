/*
 * Checks that every request has exactly one source type and one source identifier, then passes
 * that single element to abstract per-type methods that subclasses implement. The public list and
 * array entry points are final, so this check cannot be skipped.
 */
package com.selsaren.agg.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.store.Types;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.Arrays;
import java.util.List;

/**
 * Base class for single-source aggregation function plugins.
 *
 */
public abstract class AAggregationFunction extends PluginValue implements IAggregationFunction {

	/** serialVersionUID */
	private static final long serialVersionUID = 60000L;

	/**
	 * Constructor.
	 *
	 * @param key Unique key identifying this plugin
	 */
	protected AAggregationFunction(final String key) {
		super(key);
	}

	@Override
	public String description() {
		return key() + " Aggregation Function";
	}

	/**
	 * Subclasses map one source type to their result type, and may throw the exception built by
	 * unsupportedSourceType.
	 */
	protected abstract int getAggregatedType(int sourceType);

	@Override
	public final int getAggregatedType(final int[] sourceTypes) {
		// The check runs before indexing: {t} yields getAggregatedType(t), while {} or {a, b}
		// throws IllegalArgumentException instead of ArrayIndexOutOfBounds.
		throwIfArrayIsNotSingleton(sourceTypes);
		return getAggregatedType(sourceTypes[0]);
	}

	/**
	 * A utility method to tell that the given {@code sourceType} is not supported by this aggregation function.
	 *
	 * @param type The unsupported type.
	 * @return An exception to <code>throw</code>.
	 */
	protected IxdaRoRuntimeException unsupportedSourceType(int type) {
		// The exception is returned rather than thrown, so callers write "throw
		// unsupportedSourceType(type)".
		return new IxdaRoRuntimeException(
				this.getClass().getSimpleName()
						+ " does not support the following source type: "
						+ Types.toString(type));
	}

	private void throwIfArrayIsNotSingleton(final int[] sourceTypes) {
		if (sourceTypes.length != 1) {
			throw new IllegalArgumentException("Trying to create a " + this.getClass().getSimpleName()
					+ " aggregation function, but passed " + Arrays.toString(sourceTypes));
		}
	}

	protected abstract IAggregation createAggregation(String sourceIdentifier, int sourceType);

	@Override
	public final IAggregation createAggregation(final List<String> sourceIdentifiers, final int[] sourceTypes) {
		throwIfArrayIsNotSingleton(sourceTypes);
		// Types are checked first, so one type paired with two identifiers still fails here.
		if (sourceIdentifiers.size() != 1) {
			throw new IllegalArgumentException(
					"Trying to create a " + this.getClass().getSimpleName()
							+ " aggregation function, but passed multiple source identifiers: " + sourceIdentifiers);
		}

		return createAggregation(
				sourceIdentifiers.get(0),
				sourceTypes[0]);
	}

	@Override
	public IAggregationFunction withRemovalSupport() {
		// Removal support is reported by returning this same instance.
		return this;
	}
}
