package com.syvirel.fwk.util;

import java.io.Serializable;
import java.util.List;

/**
 * A mapped tuple enricher is a tool to create {@link IMappedTuple} by enriching existing ones.
 * <p>
 * The enricher is bound to a {@link IMappedTupleFactory} in order to be able to produce the
 * enriched resulting tuples and other associated {@link IMappedTuple} with the basic operations of
 * the {@link IMappedTuple} interfaces.
 * <p>
 * Thus the enriched tuples can interoperate with tuples of the same resulting factory.
 */
public interface IMappedTupleEnricher extends Serializable {

	/**
	 * @return the list of additional keys to enrich the original tuple
	 */
	List<String> getEnrichmentKeys();

	/**
	 * Creates an enriched mapped tuple from an original tuple and the data to add.
	 * 
	 * @param original the tuple to enrich
	 * @param enrichment the additional data
	 * @return a new {@link IMappedTuple} from the given coordinates
	 * 
	 * @throws IllegalArgumentException if the size of the enrichment doesn't match
	 */
	IMappedTuple enrich(IMappedTuple original, Object... enrichment);

	/**
	 * Creates an enriched mapped tuple from an original tuple and the data to add.
	 * 
	 * @param original the tuple to enrich
	 * @param enrichment the additional data
	 * @return a new {@link IMappedTuple} from the given coordinates
	 * 
	 * @throws IllegalArgumentException if the size of the enrichment doesn't match
	 */
	IMappedTuple enrich(IMappedTuple original, List<?> enrichment);

	/**
	 * Creates a new tuple shell that is ready to be filled.
	 * 
	 * @param original the tuple to enrich
	 * @return the tuple to fill
	 */
	IMappedTuple prepare(IMappedTuple original);

}
