package com.selsaren.agg;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;

import java.util.Collections;
import java.util.List;

/**
 * Represents an aggregation operation creating a single aggregate value from a list of values
 *
 *
 */
public interface IAggregation extends IGenericAggregation {

	/**
	 * Return the field name (on the fact table) to which this aggregation should be applied.
	 *
	 * @return the target field name (on the fact table)
	 */
	String getFieldName();

	/**
	 * The single source identifier is the field name, so a single-source aggregation always
	 * reports a list of exactly one element.
	 */
	@Override
	default List<String> getSourceIdentifiers() {
		return Collections.singletonList(getFieldName());
	}

	/**
	 * Returns the Java Base type of the input values of this {@link IAggregation}.
	 *
	 * @return Java Base type of the input of this {@link IAggregation}
	 */
	int getInputDataType();

	@Override
	default int[] getSourceTypes() {
		// One-element array, kept in step with getSourceIdentifiers so both describe the same
		// single source.
		return new int[] { getInputDataType() };
	}

	/**
	 * Binds this aggregation to a storage layer.
	 *
	 * @param input  The storage layer from which values will be read.
	 * @param output The storage layer to which aggregates will be written.
	 * @return An aggregation binding
	 */
	IAggregationBinding bindSource(IArrayReader input, IArrayWriter output);

	@Override
	default IAggregationBinding bindSources(IArrayReader[] sources, IArrayWriter aggregates) {
		// Single-source aggregations accept exactly one reader; with assertions disabled any extra
		// readers are silently ignored.
		assert sources.length == 1;
		return bindSource(sources[0], aggregates);
	}

	@Override
	IAggregationFunction getAggregationFunction();
}
