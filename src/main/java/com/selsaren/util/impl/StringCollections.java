package com.selsaren.util.impl;

import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class StringCollections {
	/** Create a list of {@link IPair} from the list of pairs key-value given in content */
	public static List<IPair<String, String>> createPairList(String... content) {
		// Checked explicitly rather than asserted, so an odd count fails even with assertions off.
		if (content.length % 2 != 0) {
			throw new IllegalArgumentException("The content must have an even number of strings, of the form {key1, value1, key2, value2}");
		}

		final List<IPair<String, String>> result = new LinkedList<IPair<String, String>>();
		for (int i = 0; i < content.length - 1; i += 2) {
			result.add(new Pair<>(content[i], content[i + 1]));
		}
		return result;

	}

	/** Create a list of String containing the string elements given in the array */
	public static List<String> createList(String... array) {
		// The list is fixed-size and backed by the given array; writes go through to it.
		return Arrays.asList(array);
	}

	/** Returns true if <code>includer</code> contains all elements of <code>included</code> */
	public static boolean includes(final Collection<String> includer, final Collection<String> included) {
		if (includer == null || included == null) {
			throw new IllegalArgumentException("None of the arguments can be null");
		}

		// An empty included collection always gives true.
		for (final String s : included) {
			if (!includer.contains(s)) {
				return false;
			}
		}

		return true;
	}
}
