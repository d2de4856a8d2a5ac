package com.selsaren.agg.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IMultiSourceAggregationFunction;
import com.selsaren.store.Types;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Abstract class defining an N-ary aggregation function.
 *
 * <p>An N-ary aggregation function aggregates facts grouping them along point dimensions.
 *
 * <p>A point dimension is a non-hierarchized dimension defined by a list of static values along a
 * content field. In other words, a N-tuple of values (one for each field).
 *
 */
public abstract class AMultiSourceAggregationFunction extends PluginValue
		implements IMultiSourceAggregationFunction {

	/**
	 * Generated serial UID
	 */
	private static final long serialVersionUID = 60000L;

	/**
	 * Constructor.
	 *
	 * @param pluginKey Unique java identifier of the aggregation function.
	 */
	protected AMultiSourceAggregationFunction(String pluginKey) {
		super(pluginKey);
	}

	@Override
	public String description() {
		return this.key() + " Aggregation Function";
	}

	@Override
	public IMultiSourceAggregationFunction withRemovalSupport() {
		// Returns itself, so subclasses that cannot disaggregate must override this.
		return this;
	}

	/**
	 * Creates an exception to express an unsupported source type combination.
	 * 
	 * @param sourceTypes The unsupported type combination.
	 * @return A runtime exception ready to be thrown.
	 */
	protected IxdaRoRuntimeException unsupportedSourceTypeCombination(int[] sourceTypes) {
		// Uses the runtime subclass name, so the message names the concrete function. For example,
		// types {int, double} give "X does not support the following combination of source types:
		// " followed by both type names joined with ", ".
		return unsupportedSourceTypeCombination(this.getClass().getSimpleName(), sourceTypes);
	}

	/**
	 * Creates an exception to express an unsupported source type combination.
	 * 
	 * @param className The name of the class raising the exception.
	 * @param sourceTypes The unsupported type combination.
	 * @return A runtime exception ready to be thrown.
	 */
	protected static IxdaRoRuntimeException unsupportedSourceTypeCombination(
			String className,
			int[] sourceTypes) {
		return new IxdaRoRuntimeException(
				className
						+ " does not support the following combination of source types: "
						+ Arrays.stream(sourceTypes)
								.mapToObj(Types::getDetailTypeString)
								.collect(Collectors.joining(", ")));
	}
}
