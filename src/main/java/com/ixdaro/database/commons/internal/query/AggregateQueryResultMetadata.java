package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.ICoordinatesFormat;
import com.selsaren.dic.IDictionary;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Describes a query result: the aggregated measures, the coordinates format and one dictionary per
 * coordinate field.
 */
public class AggregateQueryResultMetadata {

	/** All the aggregated elements out of the query input that have been aggregated in the result*/
	private final Collection<? extends IAggregatedElement> aggregatedElements;

	/**
	 * The dictionaries for each point field.
	 */
	private final Map<String, IDictionary<Object>> dictionaries;

	/**
	 * The format of the point to get
	 */
	private final ICoordinatesFormat coordinatesFormat;


	/**
	 * Constructor.
	 *
	 * @param aggregatedElements The aggregated measures
	 * @param dictionaries The mapping from the input coordinate field to the associated dictionary
	 *                     in the result.
	 * @param coordinatesFormat The coordinates format of the result's point DTO
	 */
	public AggregateQueryResultMetadata(
			final Collection<? extends IAggregatedElement> aggregatedElements,
			final Map<String, IDictionary<Object>> dictionaries,
			final ICoordinatesFormat coordinatesFormat) {
		this.aggregatedElements = aggregatedElements;
		this.dictionaries = dictionaries;
		this.coordinatesFormat = coordinatesFormat;
		// Validation runs after the fields are assigned, so a failure here leaves no usable
		// instance.
		validateDictionaries(dictionaries, coordinatesFormat);
	}

	private static void validateDictionaries(
			final Map<String, ? extends IDictionary<?>> dictionaries,
			final ICoordinatesFormat coordinatesFormat) {
		final Predicate<String> isFieldWithoutDictionary = field -> !dictionaries.containsKey(field);

		// Extra dictionaries for fields outside the format are allowed; only missing ones are
		// rejected.
		if (coordinatesFormat.getFieldNames().stream().anyMatch(isFieldWithoutDictionary)) {
			throw new IllegalArgumentException("Each coordinate field "
					+ coordinatesFormat.getFieldNames()
					+ " should be part of "
					+ dictionaries.keySet());
		}
	}

	public Collection<? extends IAggregatedElement> getAggregatedElements() {
		return this.aggregatedElements;
	}

	public Map<String, IDictionary<Object>> getDictionaries() {
		return this.dictionaries;
	}

	public ICoordinatesFormat getCoordinatesFormat() {
		return this.coordinatesFormat;
	}
}
