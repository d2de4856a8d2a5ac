package com.ixdaro.agg.impl;

import com.selsaren.agg.impl.AVectorAggregationBinding;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;

/**
 * Base of the bindings aggregating several source columns into a vector aggregate. The vectors come from the last
 * source; the other sources hold the values combined with them.
 */
public abstract class AMultiSourceVectorAggregationBinding extends AVectorAggregationBinding {

	/** The source columns. */
	private final IArrayReader[] sources;

	/**
	 * @param sources the source columns, the vectors in the last one
	 * @param aggregates the column of the aggregates
	 */
	protected AMultiSourceVectorAggregationBinding(final IArrayReader[] sources, final IArrayWriter aggregates) {
		// The superclass sees only the last source, the vectors; an empty array throws
		// ArrayIndexOutOfBoundsException here.
		super(sources[sources.length - 1], aggregates);
		this.sources = sources;
	}

	/**
	 * @return the number of source columns
	 */
	protected final int getSourceCount() {
		return this.sources.length;
	}

	/**
	 * @param index the index of a source column
	 * @return the source column
	 */
	protected final IArrayReader getSource(final int index) {
		// Index 0 to getSourceCount() - 1; the last one is the vector column given to the
		// superclass.
		return this.sources[index];
	}

}
