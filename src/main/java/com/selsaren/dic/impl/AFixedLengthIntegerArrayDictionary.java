package com.selsaren.dic.impl;

import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;

/**
 * Base of the dictionaries of integer arrays of a fixed length, that can also be read and written through a
 * permutation of their coordinates: with a mapping m, the permuted key v stands for the key k where
 * <code>v[i] = k[m[i]]</code>.
 */
public abstract class AFixedLengthIntegerArrayDictionary implements IFixedLengthIntegerArrayDictionary {

	private static final long serialVersionUID = 1L;

	/**
	 * @param permutedKey a permuted key
	 * @param mapping the mapping of the permutation
	 * @return the key it stands for
	 */
	protected int[] unpermute(final int[] permutedKey, final int[] mapping) {
		// The key has getPointLength() coordinates. Coordinates that no mapping entry points to
		// stay 0: with length 3, mapping {2, 0} and permuted key {7, 9}, the key is {9, 0, 7}.
		final int[] key = new int[getPointLength()];
		for (int i = 0; i < mapping.length; i++) {
			key[mapping[i]] = permutedKey[i];
		}
		return key;
	}

	/**
	 * @param permutedKey a permuted key
	 * @param mapping the mapping of the permutation
	 * @return the position of the key it stands for, added if needed
	 */
	public int map(final int[] permutedKey, final int[] mapping) {
		return map(unpermute(permutedKey, mapping));
	}

	/**
	 * @param permutedKey a permuted key
	 * @param mapping the mapping of the permutation
	 * @return the position of the key it stands for, -1 if it is not in the dictionary
	 */
	public int getPosition(final int[] permutedKey, final int[] mapping) {
		return getPosition(unpermute(permutedKey, mapping));
	}

	/**
	 * @param position the position of a key
	 * @param mapping the mapping of a permutation
	 * @return the permuted key
	 */
	public int[] readKey(final int position, final int[] mapping) {
		// This is the reverse of unpermute: coordinate i of the result is coordinate mapping[i] of
		// the stored key.
		final int[] permutedKey = new int[mapping.length];
		for (int i = 0; i < mapping.length; i++) {
			permutedKey[i] = readCoordinate(position, mapping[i]);
		}
		return permutedKey;
	}

	@Override
	public abstract AFixedLengthIntegerArrayDictionary clone();

}
