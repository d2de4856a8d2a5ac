package com.selsaren.agg;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.IChunkFactory;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;

/**
 * Represents an aggregation operation creating a single aggregate value from a list of values
 *
 *
 */
public interface IGenericAggregation extends Serializable {
	/**
	 * @return the id of the fields involved in the aggregation.
	 */
	List<String> getSourceIdentifiers();

	/**
	 * @return the types of the fields involved in the aggregation.
	 */
	int[] getSourceTypes();

	/**
	 * Returns the Java Base type of the result of this {@link IGenericAggregation}.
	 * <p>
	 * The results of this operation is the result of calling the {@link IAggregationBinding#aggregate(int, int)}
	 *
	 * @return Java Base type of the result of this {@link IGenericAggregation}
	 */
	int getAggregatedDataType();

	/**
	 * Binds this aggregation to a storage layer.
	 *
	 * @param sources    The storage layers from which values will be read.
	 * @param aggregates The storage layer to which aggregates will be written.
	 * @return An aggregation binding
	 */
	IAggregationBinding bindSources(IArrayReader[] sources, IArrayWriter aggregates);

	/**
	 * Binds this aggregation to a storage layer.
	 *
	 * @param source     The storage layer from which existing aggregates will be read.
	 * @param aggregates The storage layer to which aggregates will be written.
	 * @return An aggregation binding
	 */
	IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter aggregates);

	/**
	 * Create the chunk factory enabling to create the needed storage layer.
	 *
	 * @param isTransient        Should the chunk be allocated as a transient data (on-heap) or not (off-heap).
	 * @param allocationSettings The allocation settings used for the creation of the chunks.
	 * @return IChunkFactory A factory that instantiate the underlying storage implementation of this aggregation
	 */
	IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings);

	/**
	 * @return the aggregation function used to produce this aggregation
	 */
	IGenericAggregationFunction getAggregationFunction();

	/**
	 * Replaces this aggregation instance with a serializable one.
	 *
	 * @return The replacement object in case required.
	 */
	Object writeReplace() throws ObjectStreamException;
}
