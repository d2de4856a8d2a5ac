package com.selsaren.util.impl;

/**
 * Hash of the points (arrays of dictionary positions), spread over all the bits of the hash.
 */
public class PointHashing {

	private PointHashing() {}

	/**
	 * @param point a point
	 * @return its hash code
	 */
	public static int hashCode(final int[] point) {
		// Seeding with the length makes {0} and {0, 0} hash differently.
		int h = point.length;
		// Order matters: swapping two coordinates changes the hash.
		for (final int coordinate : point) {
			// MurmurHash3 mixing of each coordinate
			int k = coordinate * 0xcc9e2d51;
			k = Integer.rotateLeft(k, 15);
			k *= 0x1b873593;
			h ^= k;
			h = Integer.rotateLeft(h, 13);
			h = h * 5 + 0xe6546b64;
		}
		// Final avalanche
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		h ^= h >>> 16;
		return h;
	}

}
