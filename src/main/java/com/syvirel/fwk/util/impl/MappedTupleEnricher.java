package com.syvirel.fwk.util.impl;

import com.syvirel.fwk.util.IMappedTuple;
import com.syvirel.fwk.util.IMappedTupleEnricher;
import com.syvirel.fwk.util.IMappedTupleFactory;

import java.util.Arrays;
import java.util.List;

/**
 * An enricher of {@link MappedTupleFactory}.
 * 
 * <p>
 * Beware that the {@link EnrichedMappedTuple resulting tuples} have the concatenation of their
 * enrichment listed in the same order at the end of the enriched tuples.
 * <p>
 * Enrichment keys already defined by the base factory are skipped.
 * 
 */
public class MappedTupleEnricher implements IMappedTupleEnricher {

	/** -262981259673743691 */
	private static final long serialVersionUID = -262981259673743691L;

	/** The factory aimed by the enricher */
	protected final MappedTupleFactory factory;

	/** The configured additional keys to add to the base */
	protected final List<String> configuredEnrichmentKeys;

	/** The real enrichment keys actually added to the base */
	protected final List<String> enrichmentKeys;

	/** The number of enrichment keys */
	protected final int enrichmentKeyCount;

	/**
	 * 
	 * Constructor.
	 *
	 * @param base the base to extend
	 * @param enrichmentKeys the enrichment keys to add
	 */
	protected MappedTupleEnricher(IMappedTupleFactory base, List<String> enrichmentKeys) {
		// The array is sized for every configured key and trimmed below if some are already in the
		// base.
		final int baseSize = base.getKeyCount();
		int enrichmentKeyCount = enrichmentKeys.size();

		// Creating the merged base (the enriched object)
		String[] baseKeys = new String[baseSize + enrichmentKeyCount];
		for (int p = 0; p < baseSize; p++) {
			baseKeys[p] = base.getKey(p);
		}

		// Appending non trivial enrichment, removing trivially enriched coordinates
		List<String> mergedEnrichedKeys;
		{
			int relevantEnrichKeyCount = 0;

			// Detecting keys trivially covered by the base
			for (String key : enrichmentKeys) {
				// Keys are checked only against the base, so a key listed twice in the enrichment
				// is appended twice.
				if (base.getKeyPosition(key) < 0) {
					baseKeys[baseSize + relevantEnrichKeyCount++] = key;
				}
			}

			// Example: base [a, b] enriched with [b, c] gives keys [a, b, c], enrichment keys [c]
			// and a count of 1.
			if (relevantEnrichKeyCount != enrichmentKeyCount) {
				// Extracting keys out of the base
				baseKeys = Arrays.copyOf(baseKeys, baseSize + relevantEnrichKeyCount);
				mergedEnrichedKeys = Arrays.asList(Arrays.copyOfRange(baseKeys, baseSize, baseKeys.length));
			} else {
				// When nothing is skipped, the caller's list is kept by reference.
				mergedEnrichedKeys = enrichmentKeys;
			}

			enrichmentKeyCount = relevantEnrichKeyCount;
		}

		// Producing the global factory
		this.factory = new MappedTupleFactory(baseKeys);

		// Completing the information by the way
		this.configuredEnrichmentKeys = enrichmentKeys;
		this.enrichmentKeys = mergedEnrichedKeys;
		this.enrichmentKeyCount = enrichmentKeyCount;
	}

	@Override
	public List<String> getEnrichmentKeys() {
		return enrichmentKeys;
	}

	@Override
	public IMappedTuple enrich(IMappedTuple override, Object... overriding) {
		// The value count must match the kept keys, not the configured ones; in the example above,
		// enrich takes one value.
		if (enrichmentKeyCount != overriding.length) {
			throw new IllegalArgumentException("The size fo the enrichment data ("
					+ overriding.length + ") must be equal to " + enrichmentKeyCount);
		}

		// The varargs array is stored without a copy, so later changes to it show in the tuple.
		return new EnrichedMappedTuple(factory, override, overriding);
	}

	@Override
	public IMappedTuple enrich(IMappedTuple override, List<?> overriding) {
		if (enrichmentKeyCount != overriding.size()) {
			throw new IllegalArgumentException("The size fo the enrichment data ("
					+ overriding.size() + ") must be equal to " + enrichmentKeyCount);
		}

		// toArray gives a fresh array, so the caller's list stays separate from the tuple.
		return new EnrichedMappedTuple(factory, override, overriding.toArray());
	}

	@Override
	public IMappedTuple prepare(IMappedTuple override) {
		// Every enrichment slot starts null, while the base tuple is shared.
		return new EnrichedMappedTuple(factory, override, new Object[enrichmentKeyCount]);
	}
}
