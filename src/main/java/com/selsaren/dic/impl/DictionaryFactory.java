package com.selsaren.dic.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.dic.IDictionaryFactory;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.Types;

/**
 * Creates the concurrent dictionaries of the fields, and wraps dictionaries of points into another field space.
 */
public class DictionaryFactory implements IDictionaryFactory {

	@Override
	public IWritableDictionary<?> createSingle(final int type, final IAllocationSettings settings) {
		// The type only decides whether null is accepted. Every type gets a dictionary of objects.
		final IWritableDictionary<Object> dictionary = new ChristmasDictionary<>();
		return Types.isNullable(type) ? NullableDictionary.wrap(dictionary) : dictionary;
	}

	/**
	 * Reads a dictionary of points through a permutation of their coordinates. Wrapping a wrapper composes both
	 * permutations instead of stacking them.
	 *
	 * @param dictionary a dictionary of points of a fixed length, or a wrapper of one
	 * @param mapping coordinate i of the wrapper is coordinate mapping[i] of the dictionary
	 * @return the wrapper
	 */
	public static IWritableDictionary<int[]> wrapDicRecursively(final IWritableDictionary<int[]> dictionary, final int[] mapping) {
		// A wrapper is tested first, so its permutation is composed with mapping instead of being
		// wrapped again.
		if (dictionary instanceof IntegerArrayPermutationDictionary) {
			return new IntegerArrayPermutationDictionary((IntegerArrayPermutationDictionary) dictionary, mapping);
		} else if (dictionary instanceof AFixedLengthIntegerArrayDictionary) {
			return new IntegerArrayPermutationDictionary((AFixedLengthIntegerArrayDictionary) dictionary, mapping);
		} else {
			// Only dictionaries of fixed-length points can be read by coordinate.
			throw new IllegalArgumentException("Cannot permute the coordinates of " + dictionary);
		}
	}

}
