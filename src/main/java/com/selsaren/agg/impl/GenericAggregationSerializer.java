/*
 * Serializes an aggregation as three things: its function's plugin key, its source identifiers and
 * its source types. Reading rebuilds the aggregation through the function registered under that
 * key. writeExternal and readExternal must keep the same field order, and readResolve replaces
 * this wrapper with the rebuilt aggregation.
 */
package com.selsaren.agg.impl;

import com.selsaren.agg.IGenericAggregation;
import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.util.impl.SerializationUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializer class for implementations of {@link IGenericAggregation}.
 */
public class GenericAggregationSerializer implements Externalizable {

	/** Wrapped aggregation function. */
	protected IGenericAggregation aggregation;

	/**
	 * Empty constructor.
	 */
	public GenericAggregationSerializer() {

	}

	/**
	 * Constructor.
	 *
	 * @param aggregation The aggregation to serialize.
	 */
	public GenericAggregationSerializer(IGenericAggregation aggregation) {
		this.aggregation = aggregation;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Write order is key, identifiers, then types; readExternal reads them back in exactly
		// this order and casts each one, so reordering either side breaks the stream.
		out.writeObject(aggregation.getAggregationFunction().key());
		SerializationUtil.writeExternalCollection(out, aggregation.getSourceIdentifiers());
		out.writeObject(aggregation.getSourceTypes());
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		final String pluginKey = (String) in.readObject();
		// The function is looked up by key while reading, so the stream holds no function object,
		// only a key that must still be registered when the stream is read.
		final IGenericAggregationFunction function = IGenericAggregationFunction.getFunction(pluginKey);
		final List<String> sourceIdentifiers = SerializationUtil.readExternalCollection(in, new ArrayList<String>());
		final int[] sourceTypes = (int[]) in.readObject();
		this.aggregation = function.createAggregation(sourceIdentifiers, sourceTypes);
	}

	/**
	 * Returns the rebuilt aggregation instead of this wrapper, so whoever reads the stream
	 * receives the aggregation itself.
	 */
	protected Object readResolve() throws ObjectStreamException {
		return this.aggregation;
	}

}
