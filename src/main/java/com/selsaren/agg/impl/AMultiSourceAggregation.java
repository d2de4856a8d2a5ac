package com.selsaren.agg.impl;

import com.selsaren.agg.IMultiSourceAggregation;
import com.selsaren.agg.IMultiSourceAggregationFunction;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Abstract class for classes that parameter the aggregation of facts stored in several content
 * fields. This class is entirely abstracted from the data scheme or store structure (i.e.
 * constellation and stores) to keep independence.
 *
 */
@Data
@EqualsAndHashCode
@ToString
public abstract class AMultiSourceAggregation implements IMultiSourceAggregation {

	/** Serial UID */
	private static final long serialVersionUID = 60000L;

	/** The name of the content fields being aggregated */
	private final List<String> sourceIdentifiers;

	/** The types of the content fields being aggregated (see {@link IMultiSourceAggregation}) */
	private final int[] sourceTypes;

	/** The type of the aggregated data */
	private final int aggregatedDataType;

	/** The aggregation function used for this aggregation. */
	private final IMultiSourceAggregationFunction aggregationFunction;

	/**
	 * Constructor
	 *
	 * @param sourceIdentifiers The name of the content fields from which facts will be aggregated.
	 * @param sourceTypes The types of the content fields being aggregated.
	 * @param aggregatedDataType The type of the aggregated data.
	 * @param aggregationFunction The aggregation function used for this aggregation.
	 */
	public AMultiSourceAggregation(
			List<String> sourceIdentifiers,
			int[] sourceTypes,
			int aggregatedDataType,
			IMultiSourceAggregationFunction aggregationFunction) {
		// The list and array are kept as given, not copied, so later changes by the caller show
		// through this aggregation and its equals and hashCode.
		this.sourceIdentifiers = sourceIdentifiers;
		this.sourceTypes = sourceTypes;
		this.aggregatedDataType = aggregatedDataType;
		this.aggregationFunction = aggregationFunction;
	}

	/** Serializes this aggregation through a {@link GenericAggregationSerializer}. */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Serialization always goes through the serializer object, never through these fields
		// directly.
		return new GenericAggregationSerializer(this);
	}
}
